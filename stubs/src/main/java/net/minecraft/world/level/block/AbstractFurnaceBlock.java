// Stand-in for Minecraft's AbstractFurnaceBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public abstract class AbstractFurnaceBlock {
}
