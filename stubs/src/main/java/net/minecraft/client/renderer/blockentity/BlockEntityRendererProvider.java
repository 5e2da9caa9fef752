// Stand-in for Minecraft's BlockEntityRendererProvider: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity> {
}
