// Stand-in for NeoForge's ModContainer: only the members the mod calls, written from its callers.
package net.neoforged.fml;

public class ModContainer {
}
