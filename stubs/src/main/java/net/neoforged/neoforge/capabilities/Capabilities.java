// Stand-in for NeoForge's Capabilities: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
