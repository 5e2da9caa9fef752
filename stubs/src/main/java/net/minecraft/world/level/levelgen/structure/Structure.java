// Stand-in for Minecraft's Structure: only the members the mod calls, written from its callers.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
