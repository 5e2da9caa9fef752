// Stand-in for Minecraft's BlockEntityRenderer: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
}
