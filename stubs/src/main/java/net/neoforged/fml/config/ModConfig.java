// Stand-in for NeoForge's ModConfig: only the members the mod calls, written from its callers.
package net.neoforged.fml.config;

public class ModConfig {
}
