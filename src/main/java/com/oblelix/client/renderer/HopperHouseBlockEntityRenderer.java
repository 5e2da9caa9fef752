/*
 * Adds no drawing of its own: the constructor only forwards the context, and everything shown
 * comes from the inherited machine-house renderer.
 */
package com.oblelix.client.renderer;

import com.oblelix.blockentity.HopperHouseBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * 漏斗工作屋 BER。
 *
 * <h2>渲染策略</h2>
 * <p>漏斗当前只使用完整模型，此渲染器不额外绘制漏斗方块本身，
 * 只沿用父类的渲染。
 */
public class HopperHouseBlockEntityRenderer extends MachineHouseBlockEntityRenderer<HopperHouseBlockEntity> {
    public HopperHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }
}
