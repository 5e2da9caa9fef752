// Stand-in for NeoForge's ModConfigSpec: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
}
