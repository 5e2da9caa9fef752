// Stand-in for Minecraft's StemBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public abstract class StemBlock {
}
