// Stand-in for Minecraft's BuiltinStructures: only the members the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

public class BuiltinStructures {
}
