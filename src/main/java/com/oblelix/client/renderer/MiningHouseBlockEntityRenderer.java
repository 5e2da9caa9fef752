/*
 * Renders a mining house's contents: the block of the product from whichever mining recipe the
 * current input matches, and the first packed villager found in the villager slots, shown as a
 * small entity. Unlike the other house renderers it implements BlockEntityRenderer directly, so no
 * parent draws anything more. A camouflage or a missing level stops everything; otherwise the
 * product is drawn first, then the slot scan renders at most one villager. Each drawing step wraps
 * its transforms in its own push/pop pair, so the next step starts from the untouched stack.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MiningHouseBlock;
import com.oblelix.blockentity.MiningHouseBlockEntity;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.production.ProductionExtensionRegistry;
import com.oblelix.recipe.MiningHouseRecipe;
import com.oblelix.registry.ModRecipes;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 采矿工作屋 BER。
 *
 * <h2>渲染策略</h2>
 * <p>按当前匹配的采矿配方产物渲染矿物方块；
 * 槽位 0~4 中第一个能创建渲染实体的打包村民物品会被渲染为村民，
 * 否则就不渲染村民。
 */
public class MiningHouseBlockEntityRenderer implements BlockEntityRenderer<MiningHouseBlockEntity> {
    // ===== 村民位置偏移量 =====
    // 根据 facing 方向调整村民在方块内的位置
    // X = 水平方向（基础值 0.5 居中，修改值可向左/右偏移）
    // Z = 深度方向（基础值 0.4/0.6，修改值可向前/后偏移）
    // Y = 高度

    // 面朝北时村民位置
    private static final float NORTH_X = 0.5F;
    private static final float NORTH_Y = 0.1F;
    /**
     * In every facing the villager stands on the opposite side of the centre from the product:
     * facing NORTH, the product centre is at z 0.3125 and the villager at z 0.6; facing WEST,
     * after the 90-degree product turn, the product centre lands at x 0.3125 and the villager at x
     * 0.6.
     */
    private static final float NORTH_Z = 0.6F;

    // 面朝南时村民位置
    private static final float SOUTH_X = 0.5F;
    private static final float SOUTH_Y = 0.1F;
    private static final float SOUTH_Z = 0.4F;

    // 面朝西时村民位置
    private static final float WEST_X = 0.6F;
    private static final float WEST_Y = 0.1F;
    private static final float WEST_Z = 0.5F;

    // 面朝东时村民位置
    private static final float EAST_X = 0.4F;
    private static final float EAST_Y = 0.1F;
    private static final float EAST_Z = 0.5F;

    // ===== 村民旋转和缩放常量 =====

    // 村民缩放比例
    private static final float VILLAGER_SCALE = 0.44F;

    // 矿物方块位置与缩放
    private static final float PRODUCT_BLOCK_X = 0.3125F;
    private static final float PRODUCT_BLOCK_Y = 0.125F;
    private static final float PRODUCT_BLOCK_Z = 0.125F;
    /**
     * Translate then scale puts the product box at x 0.3125 to 0.6875, which is centred, and at y
     * and z 0.125 to 0.5 before rotation.
     */
    private static final float PRODUCT_BLOCK_SCALE = 0.375F;

    // 村民旋转角度（面朝北）
    private static final float VILLAGER_NORTH_ROTATION = 180.0F;
    // 村民旋转角度（面朝南）
    private static final float VILLAGER_SOUTH_ROTATION = 0.0F;
    // 村民旋转角度（面朝西）
    private static final float VILLAGER_WEST_ROTATION = 270.0F;
    // 村民旋转角度（面朝东）
    private static final float VILLAGER_EAST_ROTATION = 90.0F;

    private final Minecraft minecraft = Minecraft.getInstance();

    /**
     * The context is ignored; no field depends on it.
     */
    public MiningHouseBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * 渲染采矿屋内容——产物方块和第一个有效村民。
     *
     * @param blockEntity 采矿工作屋方块实体
     * @param partialTick  帧间插值
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     * @param packedOverlay 覆盖层 UV
     */
    @Override
    public void render(MiningHouseBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        if (HouseCamouflageRenderer.render(blockEntity, poseStack, bufferSource, packedLight)) {
            return;
        }
        Level level = blockEntity.getLevel();
        // Recipe lookup and entity creation both need the level, so a block entity without one
        // draws nothing.
        if (level == null) {
            return;
        }
        // The product is drawn before the villager search, so it still appears when no slot holds
        // a usable villager.
        renderProductBlock(blockEntity, level, poseStack, bufferSource, packedLight, packedOverlay);

        // 遍历槽位 0~4，寻找第一个打包村民物品并渲染对应村民
        for (int i = 0; i < MiningHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
            ItemStack stack = blockEntity.getItem(i);
            // Slots holding other items are skipped, as are packed villagers whose
            // createRenderEntity returns null, so a later slot can still supply the villager.
            if (!(stack.getItem() instanceof PackedVillagerItem packedVillagerItem)) {
                continue;
            }
            // 通过 createRenderEntity 创建村民实体
            AbstractVillager villager = packedVillagerItem.createRenderEntity(level, stack);
            if (villager == null) {
                continue;
            }
            // 获取方块朝向，用于计算村民位置和旋转
            Direction facing = blockEntity.getBlockState().getValue(MiningHouseBlock.FACING);
            renderVillager(villager, facing, partialTick, poseStack, bufferSource, packedLight);
            // Returning after the first successful render limits the house to one visible
            // villager.
            return;
        }
    }

    /** 按当前匹配配方的产物渲染矿物方块；非方块产物取扩展注册的展示状态。 */
    private void renderProductBlock(MiningHouseBlockEntity blockEntity, Level level, PoseStack poseStack,
                                    MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The lookup runs every frame on the house's current recipe input; when no recipe matches,
        // no product block is drawn.
        MiningHouseRecipe recipe = level.getRecipeManager()
                .getRecipeFor(ModRecipes.MINING_HOUSE_TYPE.get(), blockEntity.createRecipeInput(), level)
                .map(RecipeHolder::value)
                .orElse(null);
        if (recipe == null) {
            return;
        }

        ItemStack result = recipe.getResultItem(level.registryAccess());
        Direction facing = blockEntity.getBlockState().getValue(MiningHouseBlock.FACING);
        BlockState productState;
        // Block items show their default state; other results ask the extension registry for a
        // display state and draw nothing if it has none.
        if (result.getItem() instanceof BlockItem blockItem) {
            productState = blockItem.getBlock().defaultBlockState();
        } else {
            productState = ProductionExtensionRegistry.getMiningDisplayState(result).orElse(null);
            if (productState == null) {
                return;
            }
        }
        poseStack.pushPose();
        // The translate-rotate-translate sequence pivots the turn on the block centre before the
        // product offset and scale apply.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(getProductBlockRotation(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        poseStack.translate(PRODUCT_BLOCK_X, PRODUCT_BLOCK_Y, PRODUCT_BLOCK_Z);
        poseStack.scale(PRODUCT_BLOCK_SCALE, PRODUCT_BLOCK_SCALE, PRODUCT_BLOCK_SCALE);

        minecraft.getBlockRenderer().renderSingleBlock(
                productState,
                poseStack,
                bufferSource,
                packedLight,
                packedOverlay);
        poseStack.popPose();
    }

    /**
     * 渲染村民实体。
     *
     * @param villager    要渲染的村民实体
     * @param facing      工作屋方块朝向
     * @param partialTick  帧间插值
     * @param poseStack    渲染矩阵
     * @param bufferSource 渲染缓冲源
     * @param packedLight  光照值
     */
    private void renderVillager(AbstractVillager villager, Direction facing, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();

        // 移动到方块内特定位置
        float x = getVillagerX(facing);
        float y = getVillagerY(facing);
        float z = getVillagerZ(facing);
        // The height adds whatever extra offset VillagerRenderPosition gives for this villager to
        // the facing's base Y.
        poseStack.translate(x, y + VillagerRenderPosition.playerSkinYOffset(villager), z);
        // 根据朝向旋转村民
        poseStack.mulPose(Axis.YP.rotationDegrees(getVillagerRotation(facing)));
        // 缩小村民
        poseStack.scale(VILLAGER_SCALE, VILLAGER_SCALE, VILLAGER_SCALE);

        // Zeroing yaw, pitch and the current and previous head and body angles leaves no turn for
        // the entity renderer to interpolate, so the orientation comes only from the pose stack
        // rotation.
        villager.setYRot(0.0F);
        villager.setXRot(0.0F);
        villager.yHeadRot = 0.0F;
        villager.yHeadRotO = 0.0F;
        villager.yBodyRot = 0.0F;
        villager.yBodyRotO = 0.0F;
        // The tick count follows the local player's, or is 0 when there is no player, so the
        // animation time advances with the client.
        villager.tickCount = minecraft.player == null ? 0 : minecraft.player.tickCount;
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are off for this one dispatch and switched back on afterwards; runAsFancy runs
        // the draw under fancy graphics whatever the user's setting.
        dispatcher.setRenderShadow(false);
        // The entity is drawn at zero offset and zero yaw because the pose stack already holds its
        // position, turn and 0.44 scale.
        RenderSystem.runAsFancy(() -> dispatcher.render(villager, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight));
        dispatcher.setRenderShadow(true);
        poseStack.popPose();
    }

    /**
     * 根据朝向获取村民 X 坐标。
     *
     * @param facing 朝向
     * @return X 坐标偏移量（0~1 范围，实际应在方块内）
     */
    private float getVillagerX(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_X;
            case SOUTH -> SOUTH_X;
            case WEST -> WEST_X;
            case EAST -> EAST_X;
            default -> NORTH_X;
        };
    }

    /**
     * 根据朝向获取村民 Y 坐标。
     *
     * @param facing 朝向
     * @return Y 坐标偏移量
     */
    private float getVillagerY(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Y;
            case SOUTH -> SOUTH_Y;
            case WEST -> WEST_Y;
            case EAST -> EAST_Y;
            default -> NORTH_Y;
        };
    }

    /**
     * 根据朝向获取村民 Z 坐标。
     *
     * @param facing 朝向
     * @return Z 坐标偏移量
     */
    private float getVillagerZ(Direction facing) {
        return switch (facing) {
            case NORTH -> NORTH_Z;
            case SOUTH -> SOUTH_Z;
            case WEST -> WEST_Z;
            case EAST -> EAST_Z;
            default -> SOUTH_Z;
        };
    }

    /**
     * 根据朝向获取村民旋转角度。
     *
     * @param facing 朝向
     * @return Y 轴旋转角度（度）
     */
    private float getVillagerRotation(Direction facing) {
        // These angles are applied after the move to the villager's spot, so they turn the
        // villager about its own position, not about the block centre.
        return switch (facing) {
            case NORTH -> VILLAGER_NORTH_ROTATION;
            case SOUTH -> VILLAGER_SOUTH_ROTATION;
            case WEST -> VILLAGER_WEST_ROTATION;
            case EAST -> VILLAGER_EAST_ROTATION;
            default -> VILLAGER_SOUTH_ROTATION;
        };
    }

    private float getProductBlockRotation(Direction facing) {
        // The mapping matches the logging and grindstone previews: NORTH or any other value gives
        // 0, SOUTH 180, WEST 90 and EAST 270, applied about the block centre.
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }
}
