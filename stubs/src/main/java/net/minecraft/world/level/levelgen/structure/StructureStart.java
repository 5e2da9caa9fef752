// Stand-in for Minecraft's StructureStart: only the members the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
