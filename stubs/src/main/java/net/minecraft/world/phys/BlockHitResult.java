// Stand-in for Minecraft's BlockHitResult: only the members the mod calls, written from its callers.
package net.minecraft.world.phys;

public class BlockHitResult {
}
