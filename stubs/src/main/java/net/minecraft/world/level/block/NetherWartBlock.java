// Stand-in for Minecraft's NetherWartBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class NetherWartBlock {
}
