/*
 * Drives a multi block's area work on each server tick. tick reads the multi's configured box and
 * linked target and stops if the level is client side, either value is missing, the target's chunk
 * is not loaded, the target has no block entity or the target machine is paused by redstone.
 * Otherwise it dispatches on the multi's mode to a handler that first checks the target's block
 * entity type. Most handlers gate their work through the multi's tickWorkCooldown with a per-mode
 * interval. blockMin and blockMax turn the box into inclusive block bounds clipped to the build
 * height, and every scan uses those bounds.
 */
package com.oblelix.util;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.BreakerHouseBlockEntity;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CatHouseBlockEntity;
import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.CompactStorageHouseBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.FeedingHouseBlockEntity;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.MultiHouseMode;
import com.oblelix.blockentity.OptionalCreateIntegration;
import com.oblelix.blockentity.PlacerHouseBlockEntity;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.network.DjPlaybackControlPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class MultiHouseActions {
    /**
     * Intervals passed to multi.tickWorkCooldown by the matching mode handler; spawner and quarry
     * use no interval here.
     */
    private static final int COLLECTION_INTERVAL = 20;
    private static final int HOPPER_INTERVAL = 8;
    private static final int DISTRIBUTE_INTERVAL = 8;
    private static final int FILL_INTERVAL = 4;
    private static final int MOB_CONTROL_INTERVAL = 10;
    private static final int LIQUID_INTERVAL = 5;
    private static final int MUSIC_INTERVAL = 20;
    private static final int TELEPORT_INTERVAL = 5;
    private static final int FEEDING_INTERVAL = 20;
    /**
     * Upper bound on single items moved by one distribute pass, counted across all storage slots
     * together.
     */
    private static final int MAX_DISTRIBUTIONS_PER_TICK = 16;
    /**
     * Persistent-data key holding the game time until which the teleporter mode skips a mob.
     */
    private static final String TELEPORT_COOLDOWN_TAG = "ObleLixMultiTeleporterCooldown";

    private MultiHouseActions() {
    }

    public static void tick(Level level, BlockPos multiPos, BlockState state, CartographyHouseBlockEntity multi) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        AABB configuredBox = multi.getConfiguredBox();
        BlockPos targetPos = multi.getLinkedTarget();
        if (configuredBox == null || targetPos == null || !serverLevel.isLoaded(targetPos)) {
            return;
        }
        BlockEntity target = serverLevel.getBlockEntity(targetPos);
        if (target == null) {
            return;
        }
        // The redstone pause applies only to targets that extend AbstractMachineHouseBlockEntity;
        // any other block entity is never paused here.
        if (target instanceof AbstractMachineHouseBlockEntity machine && machine.isPausedByRedstoneSignal()) {
            return;
        }

        switch (multi.getMode()) {
            case SPAWNER -> tickSpawner(serverLevel, configuredBox, multi, target);
            case COLLECTION -> tickCollection(serverLevel, configuredBox, multi, target);
            case QUARRY -> tickQuarry(serverLevel, configuredBox, target);
            case GATHER -> tickGather(serverLevel, configuredBox, multiPos, multi, targetPos, target);
            case DISTRIBUTE -> tickDistribute(serverLevel, configuredBox, multiPos, multi, targetPos, target);
            case FILL -> tickFill(serverLevel, configuredBox, multi, target);
            case MOB_CONTROL -> tickMobControl(serverLevel, configuredBox, multi, target);
            case LIQUID_RELEASE -> tickLiquidRelease(serverLevel, configuredBox, multi, target);
            case MUSIC -> tickMusic(serverLevel, configuredBox, multi, targetPos, target);
            case TELEPORTER -> tickTeleporter(serverLevel, configuredBox, multi, target);
            case FEEDING -> tickFeeding(serverLevel, configuredBox, multi, target);
            default -> {
                // No area work for the remaining modes.
            }
        }
    }

    /**
     * Checks all six neighbours of the target. It returns true when one of them is a multi whose
     * linked target is exactly this position and whose mode is in the suppressing set. It returns
     * false on the client, when the target has no level, or when no neighbour matches.
     */
    public static boolean isControlledByAdjacentMulti(BlockEntity target) {
        Level level = target.getLevel();
        if (level == null || level.isClientSide()) {
            return false;
        }
        BlockPos targetPos = target.getBlockPos();
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(targetPos.relative(direction)) instanceof CartographyHouseBlockEntity multi
                    && targetPos.equals(multi.getLinkedTarget())
                    && suppressesSingleTick(multi.getMode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Modes mapped to true are ones where the multi's handler does the target's area work; GATHER,
     * LIQUID_RELEASE and MUSIC still return false although tick handles them. The switch
     * expression has no default, so adding a mode to MultiHouseMode stops this compiling until the
     * mode is listed.
     */
    private static boolean suppressesSingleTick(MultiHouseMode mode) {
        return switch (mode) {
            case SPAWNER, COLLECTION, QUARRY, DISTRIBUTE, FILL, MOB_CONTROL, TELEPORTER, FEEDING -> true;
            case GATHER, LIQUID_RELEASE, MUSIC, MOVING, STORAGE, NONE -> false;
        };
    }

    private static void tickSpawner(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (target instanceof SpawnerHouseBlockEntity spawner) {
            spawner.tickMultiSpawner(level, configuredBox, spawnerTypeLimit(multi));
        }
    }

    /**
     * Maps the configured volume linearly onto a limit from 3 to 10 using the SPAWNER mode's size
     * bounds. The products use long so large sizes cannot overflow int. Example: with minVolume 8,
     * maxVolume 808 and volume 408, the clamp keeps 408 and the result is 3 + 400*7/800 = 3 + 3 =
     * 6. A volume below the minimum gives 3 and one above the maximum gives 10.
     */
    private static int spawnerTypeLimit(CartographyHouseBlockEntity multi) {
        MultiHouseMode mode = MultiHouseMode.SPAWNER;
        long minVolume = (long) mode.minWidth() * mode.minHeight() * mode.minDepth();
        long maxVolume = (long) mode.maxWidth() * mode.maxHeight() * mode.maxDepth();
        long volume = (long) multi.getConfiguredWidth() * multi.getConfiguredHeight() * multi.getConfiguredDepth();
        // A degenerate range would divide by zero below, so it falls back to the lowest limit.
        if (maxVolume <= minVolume) {
            return 3;
        }
        long clamped = Math.max(minVolume, Math.min(maxVolume, volume));
        return 3 + (int) ((clamped - minVolume) * 7L / (maxVolume - minVolume));
    }

    private static void tickCollection(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (target instanceof CollectionHouseBlockEntity collection && multi.tickWorkCooldown(COLLECTION_INTERVAL)) {
            collection.collectItemsInArea(level, configuredBox);
        }
    }

    /**
     * No cooldown is applied here, so any pacing of breaking is left to tickBreakArea.
     */
    private static void tickQuarry(ServerLevel level, AABB configuredBox, BlockEntity target) {
        if (target instanceof BreakerHouseBlockEntity breaker) {
            breaker.tickBreakArea(level, configuredBox);
        }
    }

    private static void tickGather(ServerLevel level, AABB configuredBox, BlockPos multiPos,
                                   CartographyHouseBlockEntity multi, BlockPos hopperPos, BlockEntity target) {
        // Gather moves from at most one source per interval: the scan stops at the first position
        // that yields anything.
        if (!(target instanceof HopperHouseBlockEntity hopper) || !multi.tickWorkCooldown(HOPPER_INTERVAL)) {
            return;
        }
        for (BlockPos source : BlockPos.betweenClosed(blockMin(level, configuredBox), blockMax(level, configuredBox))) {
            // The hopper and the multi itself are never used as sources, even when they lie inside
            // the box.
            if (source.equals(hopperPos) || source.equals(multiPos)) {
                continue;
            }
            if (pullOneFromSource(level, source, hopper)) {
                hopper.setChanged();
                return;
            }
        }
    }

    /**
     * Tries each side's item handler and each slot in order. It simulates extracting up to the
     * hopper's transfer count, then simulates buffer insertion to learn how many items fit, and
     * only then does the real extract and insert. Example: transfer count 4, a slot holding 10 and
     * room for 3 gives simulated 4, remainder 1, movable 3, so 3 are extracted. Returns true after
     * the first slot that moves anything.
     */
    private static boolean pullOneFromSource(ServerLevel level, BlockPos sourcePos, HopperHouseBlockEntity hopper) {
        for (Direction side : Direction.values()) {
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, sourcePos, side);
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack simulated = handler.extractItem(slot, hopper.getTransferCount(), true);
                if (simulated.isEmpty()) {
                    continue;
                }
                ItemStack remainder = hopper.insertBuffer(simulated, true);
                int movable = simulated.getCount() - remainder.getCount();
                if (movable <= 0) {
                    continue;
                }
                ItemStack extracted = handler.extractItem(slot, movable, false);
                ItemStack leftover = hopper.insertBuffer(extracted, false);
                // Anything the real insert refuses after a successful simulation is dropped as an
                // item at the source, so it is not deleted.
                if (!leftover.isEmpty()) {
                    Block.popResource(level, sourcePos, leftover);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Spreads storage slots 1 to 8 one item at a time across the box in round-robin order. Slot 0
     * is never read. Each item goes to the first block at or after the cursor that accepts it, and
     * the cursor then moves one past that block. Example: with 3 blocks and cursor 1, if block 1
     * accepts, the cursor becomes 2 and the next item tries 2, 0, 1. A slot is abandoned when no
     * block takes its item, and the whole pass stops at MAX_DISTRIBUTIONS_PER_TICK.
     */
    private static void tickDistribute(ServerLevel level, AABB configuredBox, BlockPos multiPos,
                                       CartographyHouseBlockEntity multi, BlockPos storagePos, BlockEntity target) {
        if (!(target instanceof CompactStorageHouseBlockEntity storage) || !multi.tickWorkCooldown(DISTRIBUTE_INTERVAL)) {
            return;
        }
        int moved = 0;
        List<BlockPos> blocks = blockPositionsIn(configuredBox, level);
        // The destination count is published on every pass that gets past the cooldown, even when
        // nothing is moved.
        storage.setMultiOutputTargetCount(countItemDestinations(level, blocks, multiPos, storagePos));
        // An empty box gives cursor 0 and an inner loop with no attempts, so each slot breaks at
        // once without a modulo by zero.
        int cursor = blocks.isEmpty() ? 0 : multi.consumeWorkCursor() % blocks.size();
        for (int slot = 1; slot < 9; slot++) {
            ItemStack source = storage.getItem(slot);
            while (!source.isEmpty() && moved < MAX_DISTRIBUTIONS_PER_TICK) {
                boolean inserted = false;
                for (int attempt = 0; attempt < blocks.size(); attempt++) {
                    int targetIndex = (cursor + attempt) % blocks.size();
                    BlockPos destination = blocks.get(targetIndex);
                    if (destination.equals(storagePos) || destination.equals(multiPos)) {
                        continue;
                    }
                    if (insertOneIntoBlock(level, destination, source)) {
                        // The stack returned by getItem is shrunk in place, and only after
                        // insertOneIntoBlock reports success.
                        source.shrink(1);
                        moved++;
                        cursor = (targetIndex + 1) % blocks.size();
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    break;
                }
            }
            if (moved >= MAX_DISTRIBUTIONS_PER_TICK) {
                break;
            }
        }
        // The cursor is stored and the storage marked changed only when at least one item moved.
        if (moved > 0) {
            multi.setWorkCursor(cursor);
            storage.setChanged();
        }
    }

    /**
     * Counts positions, other than the multi and the storage, that expose an item handler on any
     * side. Each position is counted at most once, and the walk returns 64 early as soon as the
     * count reaches that cap.
     */
    private static int countItemDestinations(ServerLevel level, List<BlockPos> positions,
                                             BlockPos multiPos, BlockPos storagePos) {
        int count = 0;
        for (BlockPos position : positions) {
            if (position.equals(multiPos) || position.equals(storagePos)) {
                continue;
            }
            for (Direction side : Direction.values()) {
                if (level.getCapability(Capabilities.ItemHandler.BLOCK, position, side) != null) {
                    count++;
                    break;
                }
            }
            if (count >= 64) {
                return 64;
            }
        }
        return count;
    }

    /**
     * Offers a one-item copy to each side's handler and slot and commits the insert into the first
     * slot that takes it whole after simulation. If no handler accepts it, it falls back to the
     * optional Create blaze burner feed, again simulated before the real call. The source stack
     * itself is not changed here.
     */
    private static boolean insertOneIntoBlock(ServerLevel level, BlockPos destination, ItemStack source) {
        if (source.isEmpty()) {
            return false;
        }
        ItemStack single = source.copyWithCount(1);
        for (Direction side : Direction.values()) {
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, destination, side);
            if (handler == null) {
                continue;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack remainder = handler.insertItem(slot, single, true);
                if (!remainder.isEmpty()) {
                    continue;
                }
                handler.insertItem(slot, single, false);
                return true;
            }
        }
        if (OptionalCreateIntegration.feedBlazeBurner(level, destination, single, true)) {
            return OptionalCreateIntegration.feedBlazeBurner(level, destination, single, false);
        }
        return false;
    }

    /**
     * Places at most one block per interval. It uses placer slots 1 to 9 and only the first slot
     * holding a BlockItem. It returns after that slot even when placement fails, so later slots
     * are not tried on the same pass.
     */
    private static void tickFill(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (!(target instanceof PlacerHouseBlockEntity placer) || !multi.tickWorkCooldown(FILL_INTERVAL)) {
            return;
        }
        for (int slot = 1; slot < 10; slot++) {
            ItemStack stack = placer.getItem(slot);
            if (!(stack.getItem() instanceof BlockItem blockItem)) {
                continue;
            }
            BlockPos fillPos = findFillTarget(level, configuredBox);
            if (fillPos == null) {
                return;
            }
            if (placeFillBlock(level, fillPos, blockItem, stack, placer.getBlockState())) {
                stack.shrink(1);
                placer.setChanged();
            }
            return;
        }
    }

    /**
     * Scans from the lowest layer upward, x then z within each layer, so the box fills bottom
     * first.
     */
    private static BlockPos findFillTarget(ServerLevel level, AABB configuredBox) {
        BlockPos min = blockMin(level, configuredBox);
        BlockPos max = blockMax(level, configuredBox);
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (canReplaceForFill(level, pos, level.getBlockState(pos))) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the block's default state and copies FACING from the placer when both states have it.
     * It adapts the state to its neighbours and refuses placement when the block cannot survive
     * there. An existing non-air block with a non-negative destroy speed is destroyed without
     * drops before the new state is set.
     */
    private static boolean placeFillBlock(ServerLevel level, BlockPos pos, BlockItem blockItem,
                                          ItemStack stack, BlockState placerState) {
        BlockState placed = blockItem.getBlock().defaultBlockState();
        if (placed.hasProperty(MachineHouseBlock.FACING) && placerState.hasProperty(MachineHouseBlock.FACING)) {
            placed = placed.setValue(MachineHouseBlock.FACING, placerState.getValue(MachineHouseBlock.FACING));
        }
        placed = Block.updateFromNeighbourShapes(placed, level, pos);
        if (!placed.canSurvive(level, pos)) {
            return false;
        }
        BlockState current = level.getBlockState(pos);
        if (!current.isAir() && current.getDestroySpeed(level, pos) >= 0.0F) {
            level.destroyBlock(pos, false);
        }
        level.setBlock(pos, placed, Block.UPDATE_ALL);
        return true;
    }

    /**
     * Positions outside the world border are rejected. Air, anything holding fluid and replaceable
     * states are accepted. Any other state must be breakable, with destroy speed not negative, and
     * have an empty collision shape.
     */
    private static boolean canReplaceForFill(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        if (state.isAir() || !state.getFluidState().isEmpty() || state.canBeReplaced()) {
            return true;
        }
        return state.getDestroySpeed(level, pos) >= 0.0F && state.getCollisionShape(level, pos).isEmpty();
    }

    private static void tickMobControl(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (target instanceof CatHouseBlockEntity cat && multi.tickWorkCooldown(MOB_CONTROL_INTERVAL)) {
            cat.controlArea(level, configuredBox);
        }
    }

    private static void tickLiquidRelease(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (!(target instanceof FluidHouseBlockEntity fluidHouse) || !multi.tickWorkCooldown(LIQUID_INTERVAL)) {
            return;
        }
        // The target is found before the bucket is drained, so no bucket is used when the box has
        // no place for the fluid.
        Fluid fluid = fluidHouse.getProducedFluid();
        BlockPos fillPos = findLiquidTarget(level, configuredBox, fluid);
        if (fillPos != null && fluidHouse.drainBucketForMultiRelease()) {
            level.setBlock(fillPos, fluid.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    /**
     * Works layer by layer from the bottom. In each layer it first looks for a flowing, non-source
     * cell of the same fluid so it can be turned into a source, then for a dry spot. Because &&
     * binds tighter than ||, the dry test reads as air, or replaceable, or both empty-collision
     * and breakable. A layer is fully used before the layer above is tried.
     */
    private static BlockPos findLiquidTarget(ServerLevel level, AABB configuredBox, Fluid fluid) {
        BlockPos min = blockMin(level, configuredBox);
        BlockPos max = blockMax(level, configuredBox);
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.getFluidState().isEmpty() && !state.getFluidState().isSource()
                            && fluid.isSame(state.getFluidState().getType())) {
                        return pos;
                    }
                }
            }
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (state.getFluidState().isEmpty()
                            && (state.isAir() || state.canBeReplaced()
                            || state.getCollisionShape(level, pos).isEmpty()
                            && state.getDestroySpeed(level, pos) >= 0.0F)) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    private static void tickMusic(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi,
                                  BlockPos storagePos, BlockEntity target) {
        if (!multi.tickWorkCooldown(MUSIC_INTERVAL)) {
            return;
        }
        BlockPos djPos = null;
        int volume = 100;
        // Starts from the largest configured dimension clamped to 16..64: a 10x40x20 box gives 40
        // and a 5x5x5 box gives 16. The target's own hearing range can then only raise this value.
        int range = Math.max(16, Math.min(64, Math.max(multi.getConfiguredWidth(),
                Math.max(multi.getConfiguredHeight(), multi.getConfiguredDepth()))));
        if (target instanceof DjHouseBlockEntity dj) {
            // storagePos is the linked target's position, which tick passes in, so a DJ target is
            // itself the source.
            djPos = storagePos;
            volume = dj.getPlaybackVolumePercent();
            range = Math.max(range, dj.getHearingRange());
        } else if (target instanceof SpeakerHouseBlockEntity speaker) {
            // A speaker target plays for the DJ it links to; when it has no linked DJ, or the
            // target is neither kind, nothing is registered.
            djPos = speaker.getLinkedDjPos(level);
            volume = speaker.getPlaybackVolumePercent();
            range = Math.max(range, speaker.getHearingRange());
        }
        if (djPos == null) {
            return;
        }
        // A single source is registered at the block containing the centre of the box.
        DjPlaybackControlPacket.registerMultiAreaSources(level, djPos,
                List.of(BlockPos.containing((configuredBox.minX + configuredBox.maxX) * 0.5D,
                        (configuredBox.minY + configuredBox.maxY) * 0.5D,
                        (configuredBox.minZ + configuredBox.maxZ) * 0.5D)),
                volume, range);
    }

    private static void tickTeleporter(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (!(target instanceof TeleporterHouseBlockEntity teleporter) || !multi.tickWorkCooldown(TELEPORT_INTERVAL)) {
            return;
        }
        BlockPos linked = teleporter.getLinkedPos();
        if (linked == null || !level.isLoaded(linked)
                || !(level.getBlockEntity(linked) instanceof TeleporterHouseBlockEntity destination)
                || !teleporter.canTeleportTo(destination)) {
            return;
        }
        // Each teleported mob is stamped with now plus 40 game ticks. A mob carrying a later stamp
        // is skipped, so a mob is not sent again by this mode within that window. A missing tag
        // reads as 0, which never blocks.
        long cooldownUntil = level.getGameTime() + 40L;
        // Only living Mob entities are collected, so players are never moved by this mode.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, configuredBox, LivingEntity::isAlive)) {
            if (mob.getPersistentData().getLong(TELEPORT_COOLDOWN_TAG) > level.getGameTime()) {
                continue;
            }
            // The mob is dismounted before teleporting and lands centred on the linked block, one
            // block above its base.
            mob.stopRiding();
            mob.teleportTo(linked.getX() + 0.5D, linked.getY() + 1.0D, linked.getZ() + 0.5D);
            mob.getPersistentData().putLong(TELEPORT_COOLDOWN_TAG, cooldownUntil);
        }
    }

    private static void tickFeeding(ServerLevel level, AABB configuredBox, CartographyHouseBlockEntity multi, BlockEntity target) {
        if (target instanceof FeedingHouseBlockEntity feeding && multi.tickWorkCooldown(FEEDING_INTERVAL)) {
            feeding.feedAnimalsInArea(level, configuredBox);
        }
    }

    /**
     * betweenClosed yields a reused mutable position, so each entry is copied with immutable
     * before it is stored.
     */
    private static List<BlockPos> blockPositionsIn(AABB area, ServerLevel level) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(blockMin(level, area), blockMax(level, area))) {
            result.add(pos.immutable());
        }
        return result;
    }

    /**
     * Floors each minimum coordinate and raises Y to at least the level's minimum build height.
     */
    private static BlockPos blockMin(ServerLevel level, AABB area) {
        return new BlockPos((int) Math.floor(area.minX),
                Math.max(level.getMinBuildHeight(), (int) Math.floor(area.minY)),
                (int) Math.floor(area.minZ));
    }

    /**
     * Ceil minus one gives the last block the box covers, so a maxX of 10.0 gives 9 while 10.5
     * gives 10. Y is capped at the top buildable layer.
     */
    private static BlockPos blockMax(ServerLevel level, AABB area) {
        return new BlockPos((int) Math.ceil(area.maxX) - 1,
                Math.min(level.getMaxBuildHeight() - 1, (int) Math.ceil(area.maxY) - 1),
                (int) Math.ceil(area.maxZ) - 1);
    }
}
