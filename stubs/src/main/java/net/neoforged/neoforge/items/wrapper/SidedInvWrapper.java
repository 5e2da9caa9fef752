// Stand-in for NeoForge's SidedInvWrapper: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.items.wrapper;

public class SidedInvWrapper {
}
