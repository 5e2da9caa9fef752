/*
 * Previews, inside a logging house, a small block chosen from the item in the first input slot: a
 * mushroom block for a red or brown mushroom, otherwise the first drop listed in that item's tree
 * data. The block is drawn in its default state, turned with the house's FACING about the block
 * centre, under its own pushed pose. A camouflaged house draws only the camouflage; otherwise the
 * preview comes first and the parent renderer runs afterwards with the pose stack restored.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.LoggingHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.production.TreeAnalyzer;
import com.oblelix.production.TreeData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 伐木工作屋 BER。
 *
 * <h2>渲染策略</h2>
 * <p>伐木屋：
 * <ul>
 *   <li>槽位 10 中的输入物品对应的产物方块（树的第一个掉落物，或蘑菇方块）在伐木屋内预览渲染出来</li>
 *   <li>使用该方块的默认 BlockState，并按伐木屋本身的 FACING 方向水平旋转</li>
 * </ul>
 *
 * @see WorkHouseBlockEntityRenderer
 */
public class LoggingHouseBlockEntityRenderer extends WorkHouseBlockEntityRenderer<LoggingHouseBlockEntity> {
    // ===== 木头方块位置常量 =====
    // 这些值需要根据实际模型效果进行微调

    // 木头方块位置（方块内部坐标 0~1）
    // X = 0.3125（≈5 像素）
    // Z = 0.125（≈2 像素）
    // Y = 0.125（≈2 像素），贴近地面
    private static final float LOG_BLOCK_X = 0.3125F;
    /**
     * With scale 0.375, an x start of 0.3125 centres the preview (0.3125 to 0.6875); z runs 0.125
     * to 0.5 before rotation.
     */
    private static final float LOG_BLOCK_Y = 0.125F;
    private static final float LOG_BLOCK_Z = 0.125F;

    // 木头方块缩放比例（0.375 = 约 6 像素大小）
    private static final float LOG_BLOCK_SCALE = 0.375F;

    private final Minecraft minecraft = Minecraft.getInstance();

    public LoggingHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * 渲染伐木屋内容。
     *
     * <p>当槽位 10 的输入有可预览的方块时渲染该方块。
     *
     * @param blockEntity 伐木屋方块实体
     * @param partialTick  帧间插值
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     * @param packedOverlay 覆盖层 UV
     */
    @Override
    public void render(LoggingHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // True means the camouflage replaced everything, including the preview and the parent
        // drawing.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderLogBlock(blockEntity, poseStack, bufferSource, packedLight, packedOverlay);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /**
     * 根据工作屋槽位 10 的输入渲染预览方块。
     *
     * <p>没有可预览的方块时不渲染；否则按其默认状态正常渲染。
     *
     * @param blockEntity 伐木屋方块实体
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     * @param packedOverlay 覆盖层 UV
     */
    private void renderLogBlock(LoggingHouseBlockEntity blockEntity, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // 检查槽位 10（伐木输入槽）
        ItemStack inputStack = blockEntity.getItem(WorkHouseBlockEntity.INPUT_SLOT_START);
        ItemStack previewStack = getPreviewStack(inputStack);
        // A preview whose item is not a BlockItem draws nothing here; the parent render still runs
        // afterwards.
        if (!(previewStack.getItem() instanceof BlockItem blockItem)) {
            return; // 无可预览方块，不渲染
        }

        Direction facing = blockEntity.getBlockState().getValue(WorkHouseBlock.FACING);
        // Only the default state is used, so every property of the dropped block keeps its default
        // value.
        BlockState logState = blockItem.getBlock().defaultBlockState();
        poseStack.pushPose();

        // 移动到方块中心进行旋转
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // 根据工作屋朝向旋转竖立木头的水平朝向，树干本身保持竖立
        poseStack.mulPose(Axis.YP.rotationDegrees(getModelRotation(facing)));
        // Translating back after the rotation makes the turn pivot on the block centre; for
        // example, SOUTH's 180 degrees moves z 0.125–0.5 to 0.5–0.875.
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        // 移动到木头放置位置
        poseStack.translate(LOG_BLOCK_X, LOG_BLOCK_Y, LOG_BLOCK_Z);
        poseStack.scale(LOG_BLOCK_SCALE, LOG_BLOCK_SCALE, LOG_BLOCK_SCALE);

        // 渲染木头方块
        minecraft.getBlockRenderer().renderSingleBlock(
                logState,
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay);

        poseStack.popPose();
    }

    /** 将输入物品映射为预览方块物品：蘑菇对应蘑菇方块，其余取树数据的第一个掉落物。 */
    private ItemStack getPreviewStack(ItemStack inputStack) {
        // Mushrooms are checked before the tree lookup, so they map straight to their block forms.
        if (inputStack.is(Items.RED_MUSHROOM)) {
            return new ItemStack(Items.RED_MUSHROOM_BLOCK);
        }
        if (inputStack.is(Items.BROWN_MUSHROOM)) {
            return new ItemStack(Items.BROWN_MUSHROOM_BLOCK);
        }
        // A missing tree entry, or one with no drops, yields ItemStack.EMPTY; otherwise the first
        // drop builds the preview stack.
        return TreeAnalyzer.getTreeData(inputStack)
                .filter(data -> !data.drops().isEmpty())
                .map(TreeData::drops)
                .map(drops -> drops.get(0).createPreviewStack())
                .orElse(ItemStack.EMPTY);
    }

    /**
     * 根据工作屋朝向获取模型旋转角度。
     *
     * @param facing 工作屋朝向
     * @return Y 轴旋转角度（度）
     */
    private float getModelRotation(Direction facing) {
        // NORTH and any non-horizontal value keep 0 degrees; the other sides turn the preview to
        // match the house.
        return switch (facing) {
            case SOUTH -> 180F;
            case WEST -> 90F;
            case EAST -> 270F;
            default -> 0F;
        };
    }
}
