/*
 * Draws small scenes inside machine house blocks on the client. Each scene is a stored packed
 * villager plus, depending on the block entity's type, a companion mob, a small block such as a
 * hopper, brewing stand or profession block, or a zombie and patient pair. The entry point render
 * picks one branch by instanceof checks, then calls shared helpers that place each piece in
 * block-local coordinates chosen from the block's FACING. Entities flow through the renderEntity
 * overloads into renderEntityAt, and blocks flow into renderFarmPositionBlock; both push and pop
 * the pose, so the caller's PoseStack is left as it was. Several mobs are kept in static fields
 * and rebuilt when the level changes, while the others are created fresh on every call.
 */
package com.oblelix.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.BlazeHouseBlockEntity;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.CatHouseBlockEntity;
import com.oblelix.blockentity.ChickenHouseBlockEntity;
import com.oblelix.blockentity.CreeperHouseBlockEntity;
import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.blockentity.FrogHouseBlockEntity;
import com.oblelix.blockentity.GhastHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.ObserverHouseBlockEntity;
import com.oblelix.blockentity.PiglinHouseBlockEntity;
import com.oblelix.blockentity.PillagerHouseBlockEntity;
import com.oblelix.blockentity.SkeletonHouseBlockEntity;
import com.oblelix.blockentity.SnifferHouseBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.blockentity.WitchHouseBlockEntity;
import com.oblelix.blockentity.WoolHouseBlockEntity;
import com.oblelix.item.PackedVillagerItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.HopperBlock;

/**
 * Holds no state apart from the static entity caches, and callers reach it only through render,
 * which takes the house's block entity together with the frame's partial tick, pose, buffers and
 * light.
 */
final class MachineHouseVillagerRenderer {
    /**
     * These entities are shared by every house of the matching kind and reused between frames.
     * Each getter rebuilds its field when the field is null or belongs to a different Level, so
     * after a world change no entity tied to the old level is drawn.
     */
    private static Piglin cachedPiglin;
    private static Creeper cachedCreeper;
    private static Chicken cachedChicken;
    private static EnderMan cachedEnderman;
    private static Witch cachedWitch;
    private static Zombie cachedCureBaseZombie;

    /**
     * Villager spot for RenderPosition.BASE for each facing, in block units. It sits 0.1 behind
     * the centre, away from the facing side: NORTH puts it at z 0.6 rather than 0.5, and every
     * facing uses height 0.1.
     */
    private static final float NORTH_X = 0.5F;
    private static final float NORTH_Y = 0.1F;
    private static final float NORTH_Z = 0.6F;
    private static final float SOUTH_X = 0.5F;
    private static final float SOUTH_Y = 0.1F;
    private static final float SOUTH_Z = 0.4F;
    private static final float WEST_X = 0.6F;
    private static final float WEST_Y = 0.1F;
    private static final float WEST_Z = 0.5F;
    private static final float EAST_X = 0.4F;
    private static final float EAST_Y = 0.1F;
    private static final float EAST_Z = 0.5F;

    /**
     * Horizontal coordinate of the CURE_PATIENT_FRONT spot, which lies on the facing side of the
     * block. The other horizontal axis stays at 0.5, and the height still comes from the BASE Y
     * values.
     */
    private static final float CURE_PATIENT_NORTH_Z = 0.28F;
    private static final float CURE_PATIENT_SOUTH_Z = 0.78F;
    private static final float CURE_PATIENT_WEST_X = 0.28F;
    private static final float CURE_PATIENT_EAST_X = 0.78F;

    /**
     * Uniform model scales. VILLAGER_SCALE is the default for every renderEntity overload that
     * takes no explicit scale, so stored villagers, the cure zombie, zombie villagers, frogs,
     * sheep and pillagers all share it.
     */
    private static final float VILLAGER_SCALE = 0.44F;
    private static final float PIGLIN_SCALE = 0.300F;
    private static final float SKELETON_SCALE = 0.38F;
    private static final float GHAST_SCALE = 0.08F;

    /**
     * Ghast spot: the same 0.28 and 0.78 horizontal offsets as the front spot, but raised to 0.35,
     * and drawn at GHAST_SCALE.
     */
    private static final float GHAST_NORTH_X = 0.5F;
    private static final float GHAST_NORTH_Y = 0.35F;
    private static final float GHAST_NORTH_Z = 0.28F;
    private static final float GHAST_SOUTH_X = 0.5F;
    private static final float GHAST_SOUTH_Y = 0.35F;
    private static final float GHAST_SOUTH_Z = 0.78F;
    private static final float GHAST_WEST_X = 0.28F;
    private static final float GHAST_WEST_Y = 0.35F;
    private static final float GHAST_WEST_Z = 0.5F;
    private static final float GHAST_EAST_X = 0.78F;
    private static final float GHAST_EAST_Y = 0.35F;
    private static final float GHAST_EAST_Z = 0.5F;
    /**
     * Extra yaw in degrees added to the facing rotation. Zero keeps the ghast turned the same way
     * as the villager; the sniffer offset below works the same way.
     */
    private static final float GHAST_ROTATION_OFFSET = 0.0F;

    /**
     * Sniffer scale and spot, using the front-side offsets at height 0.125.
     */
    private static final float SNIFFER_SCALE = 0.14F;
    private static final float SNIFFER_NORTH_X = 0.5F;
    private static final float SNIFFER_NORTH_Y = 0.125F;
    private static final float SNIFFER_NORTH_Z = 0.28F;
    private static final float SNIFFER_SOUTH_X = 0.5F;
    private static final float SNIFFER_SOUTH_Y = 0.125F;
    private static final float SNIFFER_SOUTH_Z = 0.78F;
    private static final float SNIFFER_WEST_X = 0.28F;
    private static final float SNIFFER_WEST_Y = 0.125F;
    private static final float SNIFFER_WEST_Z = 0.5F;
    private static final float SNIFFER_EAST_X = 0.78F;
    private static final float SNIFFER_EAST_Y = 0.125F;
    private static final float SNIFFER_EAST_Z = 0.5F;
    private static final float SNIFFER_ROTATION_OFFSET = 0.0F;

    /**
     * CAT_SCALE is also used for the chicken, which borrows the cat's spot as well.
     */
    private static final float CREEPER_SCALE = 0.38F;
    private static final float CAT_SCALE = 0.52F;
    private static final float BLAZE_SCALE = 0.300F;
    /**
     * Cat spot on the facing side at height 0.1. The chicken branch reuses these values through
     * the getCat getters.
     */
    private static final float CAT_NORTH_X = 0.5F;
    private static final float CAT_NORTH_Y = 0.1F;
    private static final float CAT_NORTH_Z = 0.28F;
    private static final float CAT_SOUTH_X = 0.5F;
    private static final float CAT_SOUTH_Y = 0.1F;
    private static final float CAT_SOUTH_Z = 0.78F;
    private static final float CAT_WEST_X = 0.28F;
    private static final float CAT_WEST_Y = 0.1F;
    private static final float CAT_WEST_Z = 0.5F;
    private static final float CAT_EAST_X = 0.78F;
    private static final float CAT_EAST_Y = 0.1F;
    private static final float CAT_EAST_Z = 0.5F;
    /**
     * Blaze spot, raised to 0.4. The breeze branch reuses it through the getBlaze getters.
     */
    private static final float BLAZE_NORTH_X = 0.5F;
    private static final float BLAZE_NORTH_Y = 0.4F;
    private static final float BLAZE_NORTH_Z = 0.28F;
    private static final float BLAZE_SOUTH_X = 0.5F;
    private static final float BLAZE_SOUTH_Y = 0.4F;
    private static final float BLAZE_SOUTH_Z = 0.78F;
    private static final float BLAZE_WEST_X = 0.28F;
    private static final float BLAZE_WEST_Y = 0.4F;
    private static final float BLAZE_WEST_Z = 0.5F;
    private static final float BLAZE_EAST_X = 0.78F;
    private static final float BLAZE_EAST_Y = 0.4F;
    private static final float BLAZE_EAST_Z = 0.5F;
    /**
     * Enderman spot on the facing side at height 0.1, drawn at the small ENDERMAN_SCALE of 0.2.
     */
    private static final float ENDERMAN_NORTH_X = 0.5F;
    private static final float ENDERMAN_NORTH_Y = 0.1F;
    private static final float ENDERMAN_NORTH_Z = 0.28F;
    private static final float ENDERMAN_SOUTH_X = 0.5F;
    private static final float ENDERMAN_SOUTH_Y = 0.1F;
    private static final float ENDERMAN_SOUTH_Z = 0.78F;
    private static final float ENDERMAN_WEST_X = 0.28F;
    private static final float ENDERMAN_WEST_Y = 0.1F;
    private static final float ENDERMAN_WEST_Z = 0.5F;
    private static final float ENDERMAN_EAST_X = 0.78F;
    private static final float ENDERMAN_EAST_Y = 0.1F;
    private static final float ENDERMAN_EAST_Z = 0.5F;
    private static final float ENDERMAN_SCALE = 0.2F;
    private static final float WITCH_SCALE = 0.34F;
    /**
     * Offset and scale for the reduced block drawn when fullSize is false. The scaled cube spans x
     * 0.3125 to 0.6875, y 0.125 to 0.5 and z 0.125 to 0.5 in the house's rotated frame.
     */
    private static final float FARM_BLOCK_X = 0.3125F;
    private static final float FARM_BLOCK_Y = 0.125F;
    private static final float FARM_BLOCK_Z = 0.125F;
    private static final float FARM_BLOCK_SCALE = 0.375F;

    private MachineHouseVillagerRenderer() {
    }

    /**
     * Called for each block entity on each frame. It returns early without a Level, because every
     * entity built here needs one. The branches are tested in order and each one returns, so a
     * block entity matching several types uses the first match; anything unmatched shows only its
     * stored villager.
     */
    static void render(
        final AbstractMachineHouseBlockEntity blockEntity,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var level = blockEntity.getLevel();
        if (level == null) {
            return;
        }

        // The facing read here drives every position and rotation below.
        final var facing = blockEntity.getBlockState().getValue(MachineHouseBlock.FACING);
        // The cure house shows the cached zombie at the base spot and the villager, or its
        // zombified form, at the front spot. It never calls renderStoredVillager.
        if (blockEntity instanceof CureHouseBlockEntity cureHouse) {
            renderCureBaseZombie(level, facing, partialTick, poseStack, bufferSource, packedLight);
            renderCurePatient(cureHouse, level, facing, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // Frog and sheep are built fresh on each call so they pick up the house's current variant
        // or wool colour. renderHouseMob skips them when creation fails.
        if (blockEntity instanceof FrogHouseBlockEntity frogHouse) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderHouseMob(createFrog(level, frogHouse), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        if (blockEntity instanceof WoolHouseBlockEntity woolHouse) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderHouseMob(createSheep(level, woolHouse), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // Piglin, skeleton and pillager each stand at the front spot with their own scale. Only
        // the piglin comes from the cache.
        if (blockEntity instanceof PiglinHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntity(getCachedPiglin(level), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight, 0.0F, PIGLIN_SCALE);
            return;
        }

        // Skeleton and pillager are rebuilt on each call so the item in hand always matches the
        // house's current slot contents.
        if (blockEntity instanceof SkeletonHouseBlockEntity skeletonHouse) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntity(createSkeleton(level, skeletonHouse), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight, 0.0F, SKELETON_SCALE);
            return;
        }

        if (blockEntity instanceof PillagerHouseBlockEntity pillagerHouse) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntity(createPillager(level, pillagerHouse), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight, 0.0F, VILLAGER_SCALE);
            return;
        }

        // Ghast and sniffer have dedicated helpers with their own spots and scales. Both are
        // created fresh on each call.
        if (blockEntity instanceof GhastHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderGhast(level, facing, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        if (blockEntity instanceof SnifferHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderSniffer(level, facing, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // The lightning-rod check runs on every frame, and its result is written onto the shared
        // creeper before drawing, so the charged look tracks this house's current state.
        if (blockEntity instanceof CreeperHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntity(
                getCachedCreeper(level, CreeperHouseBlockEntity.isChargedByLightningRod(level, blockEntity.getBlockPos())),
                facing,
                RenderPosition.CURE_PATIENT_FRONT,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                CREEPER_SCALE
            );
            return;
        }

        // An observer house shows only its villager.
        if (blockEntity instanceof ObserverHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // The cat is built with the house's variant index and placed at the fixed cat spot, not
        // the front spot.
        if (blockEntity instanceof CatHouseBlockEntity catHouse) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntityAt(
                createCat(level, catHouse.getVariant()),
                getCatX(facing),
                getCatY(facing),
                getCatZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                CAT_SCALE
            );
            return;
        }

        // The chicken reuses the cat's coordinates and scale, but comes from the cache rather than
        // being rebuilt.
        if (blockEntity instanceof ChickenHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntityAt(
                getCachedChicken(level),
                getCatX(facing),
                getCatY(facing),
                getCatZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                CAT_SCALE
            );
            return;
        }

        // A hopper-only house draws a full-size hopper with no villager. Otherwise the villager is
        // drawn together with a reduced hopper.
        if (blockEntity instanceof HopperHouseBlockEntity hopperHouse) {
            if (hopperHouse.isHopperOnly()) {
                renderHopperBlock(hopperHouse.hopperPattern(), facing, true, poseStack, bufferSource, packedLight);
                return;
            }
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderHopperBlock(hopperHouse.hopperPattern(), facing, false, poseStack, bufferSource, packedLight);
            return;
        }

        // Draw order is brewing stand, then blaze, then villager. The stand's bottle flags mirror
        // the house's potion slots.
        if (blockEntity instanceof BlazeHouseBlockEntity blazeHouse) {
            renderFarmPositionBlock(createBrewingStandState(blazeHouse), facing, poseStack, bufferSource, packedLight);
            renderEntityAt(
                createBlaze(level),
                getBlazeX(facing),
                getBlazeY(facing),
                getBlazeZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                BLAZE_SCALE
            );
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // The breeze uses the blaze spot and scale but draws no block.
        if (blockEntity instanceof BreezeHouseBlockEntity) {
            renderEntityAt(
                createBreeze(level),
                getBlazeX(facing),
                getBlazeY(facing),
                getBlazeZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                BLAZE_SCALE
            );
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        if (blockEntity instanceof WitchHouseBlockEntity) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            renderEntity(getCachedWitch(level), facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight, 0.0F, WITCH_SCALE);
            return;
        }

        // The profession block comes from the house's PROFESSION_BLOCK_SLOT and is drawn before
        // the villager.
        if (blockEntity instanceof TradingHouseBlockEntity tradingHouse) {
            renderProfessionBlock(tradingHouse.getItem(TradingHouseBlockEntity.PROFESSION_BLOCK_SLOT), facing, poseStack, bufferSource, packedLight);
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        if (blockEntity instanceof TradingTableBlockEntity tradingTable) {
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // The enderman is created once per level and drawn at 0.2 scale beside the villager.
        if (blockEntity instanceof TeleporterHouseBlockEntity) {
            renderEntityAt(
                getCachedEnderman(level),
                getEndermanX(facing),
                getEndermanY(facing),
                getEndermanZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                0.0F,
                ENDERMAN_SCALE
            );
            renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // Fallback for any other house type.
        renderStoredVillager(blockEntity, level, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Reads the villager slot and passes along a yaw offset that MultiHouseVillagerRotation
     * computes from this block entity and facing.
     */
    private static void renderStoredVillager(
        final AbstractMachineHouseBlockEntity blockEntity,
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var stack = blockEntity.getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT);
        renderStoredVillagerStack(
            stack,
            level,
            facing,
            position,
            partialTick,
            poseStack,
            bufferSource,
            packedLight,
            MultiHouseVillagerRotation.offset(blockEntity, facing)
        );
    }

    /**
     * Only PackedVillagerItem stacks draw anything. Empty stacks, other items, or a null render
     * entity draw nothing. The entity is drawn at VILLAGER_SCALE.
     */
    private static void renderStoredVillagerStack(
        final ItemStack stack,
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final float rotationOffset
    ) {
        if (stack.getItem() instanceof PackedVillagerItem packedVillagerItem) {
            final var villager = packedVillagerItem.createRenderEntity(level, stack);
            if (villager == null) {
                return;
            }
            renderEntity(villager, facing, position, partialTick, poseStack, bufferSource, packedLight, rotationOffset);
        }
    }

    /**
     * EntityType.create may return null, so the variant is set only when creation succeeded, and
     * null is passed on to callers that skip it.
     */
    private static Frog createFrog(final net.minecraft.world.level.Level level, final FrogHouseBlockEntity blockEntity) {
        final var frog = EntityType.FROG.create(level);
        if (frog != null) {
            frog.setVariant(blockEntity.getFrogVariant());
        }
        return frog;
    }

    /**
     * Same pattern as the frog, copying the house's wool colour onto a new sheep.
     */
    private static Sheep createSheep(final net.minecraft.world.level.Level level, final WoolHouseBlockEntity blockEntity) {
        final var sheep = EntityType.SHEEP.create(level);
        if (sheep != null) {
            sheep.setColor(blockEntity.getWoolColor());
        }
        return sheep;
    }

    /**
     * The piglin is flagged immune to zombification before it is stored in the cache.
     */
    private static Piglin createPiglin(final net.minecraft.world.level.Level level) {
        final var piglin = EntityType.PIGLIN.create(level);
        if (piglin != null) {
            piglin.setImmuneToZombification(true);
        }
        return piglin;
    }

    /**
     * The comparison is by identity, so only a different Level object triggers a rebuild. A null
     * result is retried on the next call.
     */
    private static Piglin getCachedPiglin(final net.minecraft.world.level.Level level) {
        if (cachedPiglin == null || cachedPiglin.level() != level) {
            cachedPiglin = createPiglin(level);
        }
        return cachedPiglin;
    }

    /**
     * An enchanted bow is copied, so the display entity holds its own stack and not the slot's.
     * Any other slot content is replaced by a plain bow, so the skeleton always holds one.
     */
    private static Skeleton createSkeleton(final net.minecraft.world.level.Level level, final SkeletonHouseBlockEntity blockEntity) {
        final var skeleton = EntityType.SKELETON.create(level);
        if (skeleton != null) {
            final var bow = blockEntity.getItem(SkeletonHouseBlockEntity.BOW_SLOT);
            skeleton.setItemInHand(
                InteractionHand.MAIN_HAND,
                SkeletonHouseBlockEntity.isEnchantedBow(bow) ? bow.copy() : new ItemStack(Items.BOW)
            );
        }
        return skeleton;
    }

    /**
     * Only an item passing isAttackWeapon is shown, as a copy. Otherwise the pillager is drawn
     * empty-handed.
     */
    private static Pillager createPillager(final net.minecraft.world.level.Level level, final PillagerHouseBlockEntity blockEntity) {
        final var pillager = EntityType.PILLAGER.create(level);
        if (pillager != null) {
            final var weapon = blockEntity.getItem(PillagerHouseBlockEntity.WEAPON_SLOT);
            pillager.setItemInHand(
                InteractionHand.MAIN_HAND,
                PillagerHouseBlockEntity.isAttackWeapon(weapon) ? weapon.copy() : ItemStack.EMPTY
            );
        }
        return pillager;
    }

    /**
     * Not cached, so a new ghast is built on every frame it is drawn.
     */
    private static Ghast createGhast(final net.minecraft.world.level.Level level) {
        return EntityType.GHAST.create(level);
    }

    private static Sniffer createSniffer(final net.minecraft.world.level.Level level) {
        return EntityType.SNIFFER.create(level);
    }

    /**
     * Places the ghast at its raised spot with GHAST_SCALE 0.08. A failed creation draws nothing.
     */
    private static void renderGhast(
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var ghast = createGhast(level);
        if (ghast != null) {
            renderEntityAt(
                ghast,
                getGhastX(facing),
                getGhastY(facing),
                getGhastZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                GHAST_ROTATION_OFFSET,
                GHAST_SCALE
            );
        }
    }

    /**
     * Same flow as renderGhast, using the sniffer spot and scale 0.14.
     */
    private static void renderSniffer(
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var sniffer = createSniffer(level);
        if (sniffer != null) {
            renderEntityAt(
                sniffer,
                getSnifferX(facing),
                getSnifferY(facing),
                getSnifferZ(facing),
                facing,
                partialTick,
                poseStack,
                bufferSource,
                packedLight,
                SNIFFER_ROTATION_OFFSET,
                SNIFFER_SCALE
            );
        }
    }

    private static Creeper createCreeper(final net.minecraft.world.level.Level level) {
        return EntityType.CREEPER.create(level);
    }

    /**
     * Convenience overload that always shows an uncharged creeper.
     */
    private static Creeper getCachedCreeper(final net.minecraft.world.level.Level level) {
        return getCachedCreeper(level, false);
    }

    /**
     * The powered flag is written on every call, not only on creation. Because one creeper serves
     * every creeper house, this stops a charged house from leaving the flag on for an uncharged
     * one drawn later.
     */
    private static Creeper getCachedCreeper(final net.minecraft.world.level.Level level, final boolean charged) {
        if (cachedCreeper == null || cachedCreeper.level() != level) {
            cachedCreeper = createCreeper(level);
        }
        if (cachedCreeper != null) {
            cachedCreeper.getEntityData().set(Creeper.DATA_IS_POWERED, charged);
        }
        return cachedCreeper;
    }

    /**
     * The index wraps with floorMod. With n registered variants, index -1 picks the last one and
     * index n picks the first. If the registry is empty, the cat keeps its default variant.
     */
    private static Cat createCat(final net.minecraft.world.level.Level level, final int variantIndex) {
        final var cat = EntityType.CAT.create(level);
        if (cat != null) {
            final var variants = BuiltInRegistries.CAT_VARIANT.holders().toList();
            if (!variants.isEmpty()) {
                cat.setVariant(variants.get(Math.floorMod(variantIndex, variants.size())));
            }
            // The cat is posed sitting in every case.
            cat.setInSittingPose(true);
        }
        return cat;
    }

    private static Chicken createChicken(final net.minecraft.world.level.Level level) {
        return EntityType.CHICKEN.create(level);
    }

    /**
     * Same cache pattern as the piglin, and shared by every chicken house.
     */
    private static Chicken getCachedChicken(final net.minecraft.world.level.Level level) {
        if (cachedChicken == null || cachedChicken.level() != level) {
            cachedChicken = createChicken(level);
        }
        return cachedChicken;
    }

    /**
     * The hopper's FACING property has no UP value, so both vertical outputs map to DOWN.
     * renderHopperBlock then flips the model for an UP output.
     */
    private static net.minecraft.world.level.block.state.BlockState hopperState(final Direction output) {
        final Direction facing = output == Direction.UP || output == Direction.DOWN ? Direction.DOWN : output;
        return net.minecraft.world.level.block.Blocks.HOPPER.defaultBlockState()
            .setValue(HopperBlock.FACING, facing);
    }

    private static Blaze createBlaze(final net.minecraft.world.level.Level level) {
        return EntityType.BLAZE.create(level);
    }

    private static Breeze createBreeze(final net.minecraft.world.level.Level level) {
        return EntityType.BREEZE.create(level);
    }

    private static EnderMan createEnderman(final net.minecraft.world.level.Level level) {
        return EntityType.ENDERMAN.create(level);
    }

    private static EnderMan getCachedEnderman(final net.minecraft.world.level.Level level) {
        if (cachedEnderman == null || cachedEnderman.level() != level) {
            cachedEnderman = createEnderman(level);
        }
        return cachedEnderman;
    }

    private static Witch createWitch(final net.minecraft.world.level.Level level) {
        return EntityType.WITCH.create(level);
    }

    private static Witch getCachedWitch(final net.minecraft.world.level.Level level) {
        if (cachedWitch == null || cachedWitch.level() != level) {
            cachedWitch = createWitch(level);
        }
        return cachedWitch;
    }

    /**
     * Sets one HAS_BOTTLE flag per potion slot, true when slot POTION_SLOT_START + i is not empty.
     * POTION_SLOT_COUNT must not exceed the length of HAS_BOTTLE, or the array index throws.
     */
    private static net.minecraft.world.level.block.state.BlockState createBrewingStandState(final BlazeHouseBlockEntity blockEntity) {
        var state = net.minecraft.world.level.block.Blocks.BREWING_STAND.defaultBlockState();
        for (int i = 0; i < BlazeHouseBlockEntity.POTION_SLOT_COUNT; i++) {
            state = state.setValue(BrewingStandBlock.HAS_BOTTLE[i], !blockEntity.getItem(BlazeHouseBlockEntity.POTION_SLOT_START + i).isEmpty());
        }
        return state;
    }

    /**
     * Only a stack holding a BlockItem is drawn, using its block's default state. Any other stack
     * draws nothing.
     */
    private static void renderProfessionBlock(
        final ItemStack stack,
        final Direction facing,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        if (stack.getItem() instanceof BlockItem blockItem) {
            renderFarmPositionBlock(blockItem.getBlock().defaultBlockState(), facing, poseStack, bufferSource, packedLight);
        }
    }

    /**
     * Shorthand for a reduced, unflipped block.
     */
    private static void renderFarmPositionBlock(
        final net.minecraft.world.level.block.state.BlockState state,
        final Direction facing,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        renderFarmPositionBlock(state, facing, null, false, poseStack, bufferSource, packedLight);
    }

    /**
     * Maps the pattern's world output into the rotated house frame, then decides on a flip. An UP
     * output, or a horizontal output fed from DOWN, draws the hopper upside down. For example,
     * output UP becomes a DOWN-facing state flipped about X, so its spout points up.
     */
    private static void renderHopperBlock(
        final HopperHouseBlockEntity.HopperPattern pattern,
        final Direction facing,
        final boolean fullSize,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        // The local output is used both for the block state and as the flip axis, so the two
        // always agree.
        final Direction output = pattern.output();
        final Direction localOutput = toFarmBlockLocalDirection(output, facing);
        final boolean upsideDown = output == Direction.UP
            || (output.getAxis().isHorizontal() && pattern.input() == Direction.DOWN);
        renderFarmPositionBlock(
            hopperState(localOutput),
            facing,
            upsideDown ? localOutput : null,
            fullSize,
            poseStack,
            bufferSource,
            packedLight
        );
    }

    /**
     * Places a block state in the house frame. It rotates the unit cube about the block centre to
     * the facing, shrinks it into the farm spot unless fullSize is set, optionally flips it, then
     * renders it with no overlay.
     */
    private static void renderFarmPositionBlock(
        final net.minecraft.world.level.block.state.BlockState state,
        final Direction facing,
        final Direction flipAxis,
        final boolean fullSize,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        poseStack.pushPose();
        // Translating to the centre and back makes the Y rotation spin the cube in place, not
        // around the block's corner.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(getFarmBlockRotation(facing)));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // The shrink happens after the rotation, so the farm spot offsets are measured in the
        // house's own frame for every facing.
        if (!fullSize) {
            poseStack.translate(FARM_BLOCK_X, FARM_BLOCK_Y, FARM_BLOCK_Z);
            poseStack.scale(FARM_BLOCK_SCALE, FARM_BLOCK_SCALE, FARM_BLOCK_SCALE);
        }
        // The flip is a 180-degree turn about the cube's centre. A Z-axis output turns about Z and
        // any other output turns about X, so the hopper turns upside down while its spout stays on
        // the same axis.
        if (flipAxis != null) {
            poseStack.translate(0.5F, 0.5F, 0.5F);
            if (flipAxis.getAxis() == Direction.Axis.Z) {
                poseStack.mulPose(Axis.ZP.rotationDegrees(180.0F));
            } else {
                poseStack.mulPose(Axis.XP.rotationDegrees(180.0F));
            }
            poseStack.translate(-0.5F, -0.5F, -0.5F);
        }
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(
            state,
            poseStack,
            bufferSource,
            packedLight,
            OverlayTexture.NO_OVERLAY
        );
        // Pops the pose, so the next piece starts from the caller's unchanged pose.
        poseStack.popPose();
    }

    /**
     * Yaw in degrees for blocks: NORTH and any vertical facing give 0, SOUTH 180, WEST 90 and EAST
     * 270. The stored villager uses separate values in getVillagerRotation.
     */
    private static float getFarmBlockRotation(final Direction facing) {
        return switch (facing) {
            case SOUTH -> 180.0F;
            case WEST -> 90.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Inverse of the yaw from getFarmBlockRotation, so a world direction survives the pose
     * rotation. For a WEST house, world NORTH becomes local EAST, and the 90-degree turn carries
     * local EAST back to world NORTH. Vertical directions are unchanged.
     */
    private static Direction toFarmBlockLocalDirection(final Direction direction, final Direction houseFacing) {
        if (direction.getAxis().isVertical()) {
            return direction;
        }
        return switch (houseFacing) {
            case SOUTH -> direction.getOpposite();
            case WEST -> direction.getClockWise();
            case EAST -> direction.getCounterClockWise();
            default -> direction;
        };
    }

    /**
     * Shorthand with no extra yaw.
     */
    private static void renderHouseMob(
        final LivingEntity entity,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        renderHouseMob(entity, facing, position, partialTick, poseStack, bufferSource, packedLight, 0.0F);
    }

    /**
     * Skips a null entity, which happens when an entity factory above fails to create one.
     */
    private static void renderHouseMob(
        final LivingEntity entity,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final float rotationOffset
    ) {
        if (entity != null) {
            renderEntity(entity, facing, position, partialTick, poseStack, bufferSource, packedLight, rotationOffset);
        }
    }

    /**
     * Draws the cached plain zombie at the base spot at villager scale.
     */
    private static void renderCureBaseZombie(
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var zombie = getCachedCureBaseZombie(level);
        if (zombie != null) {
            renderEntity(zombie, facing, RenderPosition.BASE, partialTick, poseStack, bufferSource, packedLight);
        }
    }

    /**
     * Same cache rule as the other getters: rebuilt when null or when the level differs.
     */
    private static Zombie getCachedCureBaseZombie(final net.minecraft.world.level.Level level) {
        if (cachedCureBaseZombie == null || cachedCureBaseZombie.level() != level) {
            cachedCureBaseZombie = EntityType.ZOMBIE.create(level);
        }
        return cachedCureBaseZombie;
    }

    /**
     * Shows the stored villager at the front spot. When the house reports zombified, a zombie
     * villager is drawn there instead.
     */
    private static void renderCurePatient(
        final CureHouseBlockEntity blockEntity,
        final net.minecraft.world.level.Level level,
        final Direction facing,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        final var stack = blockEntity.getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT);
        if (!(stack.getItem() instanceof PackedVillagerItem packedVillagerItem)) {
            return;
        }

        final var villager = packedVillagerItem.createRenderEntity(level, stack);
        if (villager == null) {
            return;
        }
        // Not zombified: the villager's own render entity is drawn as it is.
        if (!blockEntity.isZombified()) {
            renderEntity(villager, facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // A new zombie villager is built on each frame. A failed creation draws nothing.
        final var zombieVillager = EntityType.ZOMBIE_VILLAGER.create(level);
        if (zombieVillager == null) {
            return;
        }
        // VillagerData is copied only when the render entity really is a Villager. Otherwise the
        // zombie villager keeps its default data.
        if (villager instanceof Villager actualVillager) {
            zombieVillager.setVillagerData(actualVillager.getVillagerData());
        }
        renderEntity(zombieVillager, facing, RenderPosition.CURE_PATIENT_FRONT, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Shorthand with no extra yaw.
     */
    private static void renderEntity(
        final LivingEntity entity,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight
    ) {
        renderEntity(entity, facing, position, partialTick, poseStack, bufferSource, packedLight, 0.0F);
    }

    /**
     * Shorthand that fills in VILLAGER_SCALE.
     */
    private static void renderEntity(
        final LivingEntity entity,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final float rotationOffset
    ) {
        renderEntity(entity, facing, position, partialTick, poseStack, bufferSource, packedLight, rotationOffset, VILLAGER_SCALE);
    }

    /**
     * Looks up the spot for the given RenderPosition and facing, then delegates. A null entity
     * draws nothing.
     */
    private static void renderEntity(
        final LivingEntity entity,
        final Direction facing,
        final RenderPosition position,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final float rotationOffset,
        final float scale
    ) {
        if (entity == null) {
            return;
        }
        renderEntityAt(
            entity,
            getRenderX(facing, position),
            getRenderY(facing),
            getRenderZ(facing, position),
            facing,
            partialTick,
            poseStack,
            bufferSource,
            packedLight,
            rotationOffset,
            scale
        );
    }

    /**
     * Draws one living entity at a block-local point. It translates to the point, turns the pose
     * to the facing plus rotationOffset, scales uniformly, resets the entity's own rotations, and
     * renders through the entity dispatcher.
     */
    private static void renderEntityAt(
        final LivingEntity entity,
        final float x,
        final float y,
        final float z,
        final Direction facing,
        final float partialTick,
        final PoseStack poseStack,
        final MultiBufferSource bufferSource,
        final int packedLight,
        final float rotationOffset,
        final float scale
    ) {
        if (entity == null) {
            return;
        }

        final var minecraft = Minecraft.getInstance();
        poseStack.pushPose();
        // The height also includes an entity-dependent offset from
        // VillagerRenderPosition.playerSkinYOffset.
        poseStack.translate(x, y + VillagerRenderPosition.playerSkinYOffset(entity), z);
        poseStack.mulPose(Axis.YP.rotationDegrees(getVillagerRotation(facing) + rotationOffset));
        poseStack.scale(scale, scale, scale);

        // Both current and previous rotation values are zeroed. Without this, an entity's own yaw,
        // or interpolation with partialTick, would add to the pose rotation and skew it away from
        // the facing.
        entity.setYRot(0.0F);
        entity.setXRot(0.0F);
        entity.yHeadRot = 0.0F;
        entity.yHeadRotO = 0.0F;
        entity.yBodyRot = 0.0F;
        entity.yBodyRotO = 0.0F;
        // Borrowing the player's tick count makes animated models move over time. A witch, or a
        // frame with no player, is pinned to tick 0.
        entity.tickCount = entity instanceof Witch || minecraft.player == null ? 0 : minecraft.player.tickCount;

        final var dispatcher = minecraft.getEntityRenderDispatcher();
        // Shadows are turned off only for this draw and switched back on afterwards. The restore
        // always sets true, whatever the value was before.
        dispatcher.setRenderShadow(false);
        // runAsFancy renders this draw in fancy graphics mode whatever the current setting is, and
        // the entity is drawn at the translated origin.
        RenderSystem.runAsFancy(() -> dispatcher.render(entity, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight));
        dispatcher.setRenderShadow(true);
        poseStack.popPose();
    }

    /**
     * For any facing not matched, X and Y fall back to the north value and Z to the south value.
     * North and south share X and Y, so only Z differs between them. The blaze, enderman, ghast
     * and sniffer getters follow the same rule.
     */
    private static float getCatX(final Direction facing) {
        return switch (facing) {
            case WEST -> CAT_WEST_X;
            case EAST -> CAT_EAST_X;
            case SOUTH -> CAT_SOUTH_X;
            default -> CAT_NORTH_X;
        };
    }

    private static float getCatY(final Direction facing) {
        return switch (facing) {
            case WEST -> CAT_WEST_Y;
            case EAST -> CAT_EAST_Y;
            case SOUTH -> CAT_SOUTH_Y;
            default -> CAT_NORTH_Y;
        };
    }

    private static float getCatZ(final Direction facing) {
        return switch (facing) {
            case WEST -> CAT_WEST_Z;
            case EAST -> CAT_EAST_Z;
            case NORTH -> CAT_NORTH_Z;
            default -> CAT_SOUTH_Z;
        };
    }

    private static float getBlazeX(final Direction facing) {
        return switch (facing) {
            case WEST -> BLAZE_WEST_X;
            case EAST -> BLAZE_EAST_X;
            case SOUTH -> BLAZE_SOUTH_X;
            default -> BLAZE_NORTH_X;
        };
    }

    private static float getBlazeY(final Direction facing) {
        return switch (facing) {
            case WEST -> BLAZE_WEST_Y;
            case EAST -> BLAZE_EAST_Y;
            case SOUTH -> BLAZE_SOUTH_Y;
            default -> BLAZE_NORTH_Y;
        };
    }

    private static float getBlazeZ(final Direction facing) {
        return switch (facing) {
            case WEST -> BLAZE_WEST_Z;
            case EAST -> BLAZE_EAST_Z;
            case NORTH -> BLAZE_NORTH_Z;
            default -> BLAZE_SOUTH_Z;
        };
    }

    private static float getEndermanX(final Direction facing) {
        return switch (facing) {
            case WEST -> ENDERMAN_WEST_X;
            case EAST -> ENDERMAN_EAST_X;
            case SOUTH -> ENDERMAN_SOUTH_X;
            default -> ENDERMAN_NORTH_X;
        };
    }

    private static float getEndermanY(final Direction facing) {
        return switch (facing) {
            case WEST -> ENDERMAN_WEST_Y;
            case EAST -> ENDERMAN_EAST_Y;
            case SOUTH -> ENDERMAN_SOUTH_Y;
            default -> ENDERMAN_NORTH_Y;
        };
    }

    private static float getEndermanZ(final Direction facing) {
        return switch (facing) {
            case WEST -> ENDERMAN_WEST_Z;
            case EAST -> ENDERMAN_EAST_Z;
            case NORTH -> ENDERMAN_NORTH_Z;
            default -> ENDERMAN_SOUTH_Z;
        };
    }

    private static float getGhastX(final Direction facing) {
        return switch (facing) {
            case WEST -> GHAST_WEST_X;
            case EAST -> GHAST_EAST_X;
            case SOUTH -> GHAST_SOUTH_X;
            default -> GHAST_NORTH_X;
        };
    }

    private static float getGhastY(final Direction facing) {
        return switch (facing) {
            case WEST -> GHAST_WEST_Y;
            case EAST -> GHAST_EAST_Y;
            case SOUTH -> GHAST_SOUTH_Y;
            default -> GHAST_NORTH_Y;
        };
    }

    private static float getGhastZ(final Direction facing) {
        return switch (facing) {
            case WEST -> GHAST_WEST_Z;
            case EAST -> GHAST_EAST_Z;
            case NORTH -> GHAST_NORTH_Z;
            default -> GHAST_SOUTH_Z;
        };
    }

    private static float getSnifferX(final Direction facing) {
        return switch (facing) {
            case WEST -> SNIFFER_WEST_X;
            case EAST -> SNIFFER_EAST_X;
            case SOUTH -> SNIFFER_SOUTH_X;
            default -> SNIFFER_NORTH_X;
        };
    }

    private static float getSnifferY(final Direction facing) {
        return switch (facing) {
            case WEST -> SNIFFER_WEST_Y;
            case EAST -> SNIFFER_EAST_Y;
            case SOUTH -> SNIFFER_SOUTH_Y;
            default -> SNIFFER_NORTH_Y;
        };
    }

    private static float getSnifferZ(final Direction facing) {
        return switch (facing) {
            case WEST -> SNIFFER_WEST_Z;
            case EAST -> SNIFFER_EAST_Z;
            case NORTH -> SNIFFER_NORTH_Z;
            default -> SNIFFER_SOUTH_Z;
        };
    }

    /**
     * The front spot uses the CURE_PATIENT X values for WEST and EAST and 0.5 otherwise. The base
     * spot uses the per-facing BASE X values.
     */
    private static float getRenderX(final Direction facing, final RenderPosition position) {
        if (position == RenderPosition.CURE_PATIENT_FRONT) {
            return switch (facing) {
                case WEST -> CURE_PATIENT_WEST_X;
                case EAST -> CURE_PATIENT_EAST_X;
                default -> 0.5F;
            };
        }

        return switch (facing) {
            case WEST -> WEST_X;
            case EAST -> EAST_X;
            case SOUTH -> SOUTH_X;
            default -> NORTH_X;
        };
    }

    /**
     * Height does not depend on RenderPosition, so front-spot entities also stand at 0.1.
     */
    private static float getRenderY(final Direction facing) {
        return switch (facing) {
            case WEST -> WEST_Y;
            case EAST -> EAST_Y;
            case SOUTH -> SOUTH_Y;
            default -> NORTH_Y;
        };
    }

    /**
     * Mirrors getRenderX on the Z axis. Facings not matched fall back to the south values.
     */
    private static float getRenderZ(final Direction facing, final RenderPosition position) {
        if (position == RenderPosition.CURE_PATIENT_FRONT) {
            return switch (facing) {
                case SOUTH -> CURE_PATIENT_SOUTH_Z;
                case NORTH -> CURE_PATIENT_NORTH_Z;
                default -> 0.5F;
            };
        }

        return switch (facing) {
            case WEST -> WEST_Z;
            case EAST -> EAST_Z;
            case NORTH -> NORTH_Z;
            default -> SOUTH_Z;
        };
    }

    /**
     * Yaw in degrees for entities: NORTH 180, EAST 90, WEST 270, and SOUTH or any other facing 0.
     */
    private static float getVillagerRotation(final Direction facing) {
        return switch (facing) {
            case WEST -> 270.0F;
            case EAST -> 90.0F;
            case NORTH -> 180.0F;
            default -> 0.0F;
        };
    }

    /**
     * BASE is the villager spot behind the centre. CURE_PATIENT_FRONT is the spot on the facing
     * side, used for companion mobs and the cure patient.
     */
    private enum RenderPosition {
        BASE,
        CURE_PATIENT_FRONT
    }
}
