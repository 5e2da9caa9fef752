// Stand-in for Minecraft's LiquidBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class LiquidBlock {
}
