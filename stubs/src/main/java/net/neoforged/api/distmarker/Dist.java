// Stand-in for NeoForge's Dist: only the members the mod calls, written from its callers.
package net.neoforged.api.distmarker;

public enum Dist {
}
