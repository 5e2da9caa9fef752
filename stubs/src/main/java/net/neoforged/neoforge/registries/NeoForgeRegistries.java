// Stand-in for NeoForge's NeoForgeRegistries: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.registries;

public class NeoForgeRegistries {
}
