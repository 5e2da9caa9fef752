// Stand-in for Minecraft's SectionPos: only the members the mod calls, written from its callers.
package net.minecraft.core;

public class SectionPos {
}
