package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.IronHouseBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.Level;

/**
 * 铁人工作屋 BER。
 *
 * <h2>渲染策略</h2>
 * <p>在屋内渲染铁傀儡实体：
 * <p>此 BER 直接调用 {@link EntityRenderDispatcher#render} 渲染真实实体，
 * 而不是手写 ModelPart，并包在 RenderSystem.runAsFancy 中执行。
 * <p>铁傀儡实例被缓存并复用（见 {@link #getCachedIronGolem}），避免每帧新建实体对象。
 *
 * @see WorkHouseBlockEntityRenderer
 */
public class IronHouseBlockEntityRenderer extends WorkHouseBlockEntityRenderer<IronHouseBlockEntity> {
    // ===== 铁傀儡位置偏移量 =====
    // 根据 facing 方向调整铁傀儡在方块内的位置
    // X/Z 为方块内部坐标（0~1），Y 为高度

    // 朝北时铁傀儡位置
    private static final float NORTH_X = 0.5F;
    private static final float NORTH_Y = 0.1F;
    private static final float NORTH_Z = 0.28F;

    // 朝南时铁傀儡位置
    private static final float SOUTH_X = 0.5F;
    private static final float SOUTH_Y = 0.1F;
    private static final float SOUTH_Z = 0.78F;

    // 朝西时铁傀儡位置
    private static final float WEST_X = 0.28F;
    private static final float WEST_Y = 0.1F;
    private static final float WEST_Z = 0.5F;

    // 朝东时铁傀儡位置
    private static final float EAST_X = 0.78F;
    private static final float EAST_Y = 0.1F;
    private static final float EAST_Z = 0.5F;

    // ===== 铁傀儡缩放和旋转常量 =====

    // 铁傀儡缩放比例（铁傀儡实际模型很大，需要缩小到方块级别）
    private static final float GOLEM_SCALE = 0.2F;

    // 铁傀儡旋转偏移量
    private static final float GOLEM_ROTATION_OFFSET = 0.0F;

    private final Minecraft minecraft = Minecraft.getInstance();
    /** 缓存的铁傀儡实体实例，用于渲染，避免每帧创建新实体。 */
    private IronGolem cachedIronGolem;

    public IronHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * 渲染铁傀儡实体。
     *
     * @param blockEntity 工作屋方块实体
     * @param partialTick  帧间插值
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     * @param packedOverlay 覆盖层 UV
     */
    @Override
    public void render(IronHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A drawn camouflage replaces both the golem and the parent rendering.
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        renderIronGolem(blockEntity, partialTick, poseStack, bufferSource, packedLight);
        super.render(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    /**
     * 渲染铁傀儡实体模型。
     *
     * <p>直接使用 Minecraft 的 EntityRenderDispatcher 渲染实体。
     * 铁傀儡模型较大，通过 GOLEM_SCALE 缩放以适合工作屋内。
     *
     * @param blockEntity 工作屋方块实体（用于获取位置和方向）
     * @param partialTick  帧间插值
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     */
    private void renderIronGolem(IronHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        // A null entity from create skips the golem, but the parent still renders.
        IronGolem ironGolem = getCachedIronGolem(level);
        if (ironGolem == null) {
            return;
        }

        // 获取方块朝向，用于计算铁傀儡位置和旋转
        Direction facing = blockEntity.getBlockState().getValue(WorkHouseBlock.FACING);

        // Order matters: translate in block units, rotate about the golem's own origin, then
        // scale, so GOLEM_SCALE does not shrink the offsets.
        poseStack.pushPose();

        // 移动到方块内特定位置（根据朝向不同）
        poseStack.translate(getGolemX(facing), getGolemY(facing), getGolemZ(facing));
        // 根据朝向旋转铁傀儡
        poseStack.mulPose(Axis.YP.rotationDegrees(getGolemRotation(facing) + GOLEM_ROTATION_OFFSET));
        // 缩小铁傀儡以适合工作屋尺寸
        poseStack.scale(GOLEM_SCALE, GOLEM_SCALE, GOLEM_SCALE);

        // 重置实体旋转，确保不受世界环境影响
        ironGolem.setYRot(0.0F);
        ironGolem.setXRot(0.0F);
        // Both current and previous (O) values are set because the renderer interpolates between
        // them with partialTick. The cached golem is shared by every iron house, so any leftover
        // values would carry between houses. tickCount follows the local player's because this
        // entity is never ticked; with no player it is 0.
        ironGolem.yHeadRot = 0.0F;
        ironGolem.yHeadRotO = 0.0F;
        ironGolem.yBodyRot = 0.0F;
        ironGolem.yBodyRotO = 0.0F;
        // 同步 tickCount，让动画与游戏时间对齐
        ironGolem.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;

        // 通过 EntityRenderDispatcher 渲染实体
        // setRenderShadow(false) 关闭阴影，runAsFancy 确保使用 fancy 渲染模式
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are switched off only for this call and are always set back to true afterwards,
        // whatever they were before.
        dispatcher.setRenderShadow(false);
        // Position and yaw are passed as zero because the pose stack already carries them.
        RenderSystem.runAsFancy(() -> dispatcher.render(ironGolem, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight));
        dispatcher.setRenderShadow(true);
        poseStack.popPose();
    }

    /**
     * 获取缓存的铁傀儡实体实例。
     * <p>如果缓存失效（世界变化），重新创建实例。
     *
     * @param level 客户端世界
     * @return 缓存的铁傀儡实例
     */
    private IronGolem getCachedIronGolem(Level level) {
        // One cache per renderer instance. The golem is rebuilt when the client level changes, so
        // it is not kept across a level change.
        if (cachedIronGolem == null || cachedIronGolem.level() != level) {
            // create may return null; the next frame then tries again.
            cachedIronGolem = EntityType.IRON_GOLEM.create(level);
        }
        return cachedIronGolem;
    }

    /**
     * 根据朝向获取铁傀儡 X 坐标。
     *
     * @param facing 朝向
     * @return X 坐标偏移量
     */
    private float getGolemX(Direction facing) {
        // NORTH and SOUTH differ only in Z (0.28 vs 0.78), and WEST and EAST only in X; Y is 0.1
        // for all.
        return switch (facing) {
            case NORTH -> NORTH_X;
            case SOUTH -> SOUTH_X;
            case WEST -> WEST_X;
            case EAST -> EAST_X;
            default -> NORTH_X;
        };
    }

    /**
     * 根据朝向获取铁傀儡 Y 坐标。
     *
     * @param facing 朝向
     * @return Y 坐标偏移量
     */
    private float getGolemY(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Y;
            case SOUTH -> SOUTH_Y;
            case WEST -> WEST_Y;
            case EAST -> EAST_Y;
            default -> NORTH_Y;
        };
    }

    /**
     * 根据朝向获取铁傀儡 Z 坐标。
     *
     * @param facing 朝向
     * @return Z 坐标偏移量
     */
    private float getGolemZ(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Z;
            case SOUTH -> SOUTH_Z;
            case WEST -> WEST_Z;
            case EAST -> EAST_Z;
            default -> SOUTH_Z;
        };
    }

    /**
     * 根据朝向获取铁傀儡旋转角度。
     *
     * @param facing 朝向
     * @return Y 轴旋转角度（度）
     */
    private float getGolemRotation(Direction facing) {
        // With yaw 0 an entity faces south, so this rotation turns the golem toward FACING: NORTH
        // adds 180 degrees.
        return switch (facing) {
            case NORTH -> 180f;
            case SOUTH -> 0f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
    }
}
