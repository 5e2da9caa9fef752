// Stand-in for Minecraft's DoublePlantBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class DoublePlantBlock {
}
