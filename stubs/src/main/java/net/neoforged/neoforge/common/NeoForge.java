// Stand-in for NeoForge's NeoForge: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.common;

public class NeoForge {
}
