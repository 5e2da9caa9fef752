// Stand-in for NeoForge's Mod: only the members the mod calls, written from its callers.
package net.neoforged.fml.common;

public @interface Mod {
}
