/*
 * Block entity for a villager-run machine that places blocks from nine slots in front of it on
 * each rising redstone edge, or, in moving mode, rebuilds and later recovers a whole structure
 * carried in a moving box. The static tick drives both jobs: a moving build or recovery advances
 * one structure entry per server tick, and then the redstone edge check may place one block.
 * Moving mode is a small state machine over movingMode, structurePlaced, movingBuilding and
 * movingRecovering, with movingBuildIndex as the shared cursor. The structure is saved as
 * compressed bytes and decoded lazily once a level is available.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Slot layout: the superclass's villager slot, then place slots 1 through 9; in moving mode slot 1
 * instead holds the installed moving box.
 */
public class PlacerHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int PLACE_SLOT_START = 1;
    public static final int PLACE_SLOT_COUNT = 9;
    /**
     * Evaluates to 10, so place slots are indices 1 through 9 inclusive, which is the range
     * isPlaceSlot accepts.
     */
    public static final int SLOT_COUNT = PLACE_SLOT_START + PLACE_SLOT_COUNT;

    /**
     * Last redstone state seen by tick; placement fires only when this flips from false to true.
     */
    private boolean powered;
    /**
     * Round-robin cursor in 0..8, relative to PLACE_SLOT_START, naming the place slot tried first
     * on the next pulse.
     */
    private int nextPlaceSlot;

    private boolean movingMode;
    private boolean structurePlaced;
    private boolean movingBuilding;
    private boolean movingRecovering;
    private boolean previewVisible = true;
    /**
     * Shared cursor into the structure's block list, used by placement, recovery and rollback;
     * placement leaves it at the count of entries already placed.
     */
    private int movingBuildIndex;
    @Nullable
    private MovingStructureData movingStructure;
    @Nullable
    private byte[] pendingMovingStructure;

    public PlacerHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLACER_HOUSE.get(), MachineHouseType.PLACER, pos, state, SLOT_COUNT);
    }

    // 서버에서만 동작하며, 레드스톤 신호가 켜지는 순간에 한 번만 배치한다.
    public static void tick(Level level, BlockPos pos, BlockState state, PlacerHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Moving work runs before the redstone check, so a build or recovery keeps advancing every
        // tick whether or not the house is powered.
        if (blockEntity.movingBuilding) {
            blockEntity.tickMovingPlacement(serverLevel);
        } else if (blockEntity.movingRecovering) {
            // Recovery reads movingStructure directly, unlike placement, which goes through
            // getMovingStructure, so the pending bytes are decoded here first.
            blockEntity.resolveMovingStructure();
            blockEntity.tickMovingRecovery(serverLevel);
        }

        boolean hasSignal = serverLevel.hasNeighborSignal(pos);
        if (!hasSignal) {
            // Clearing the flag while unpowered re-arms the edge detector for the next pulse.
            blockEntity.powered = false;
            return;
        }

        if (blockEntity.powered) {
            return;
        }
        blockEntity.powered = true;

        // setChanged is only called when a block was actually placed, since the cursor moved only
        // then.
        if (blockEntity.hasVillager() && blockEntity.tryPlaceOne(serverLevel, state)) {
            blockEntity.setChanged();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        // The villager slot goes to the superclass check; any other slot must be a place slot
        // holding a block item.
        return isPlaceSlot(slot) && stack.getItem() instanceof BlockItem;
    }

     @Override
        protected boolean canAutomationPlace(int slot, ItemStack stack, @org.jetbrains.annotations.Nullable Direction direction) {
            // Automation can fill place slots with block items only; the villager slot is never
            // accepted here and the side is not considered.
            return isPlaceSlot(slot) && stack.getItem() instanceof BlockItem;
        }

    // 채우기 모드의 지도제작 집에 연결되면 64개까지 쌓을 수 있다.
    @Override
    public int getMaxStackSize() {
        // Otherwise each slot holds a single item.
        return this.isLinkedToFillMultiHouse() ? 64 : 1;
    }

    private boolean isLinkedToFillMultiHouse() {
        if (this.level == null) {
            return false;
        }

        for (Direction direction : Direction.values()) {
            // A neighbour on any of the six sides counts only if it is a cartography house in FILL
            // mode whose linked target is exactly this house's position.
            if (this.level.getBlockEntity(this.worldPosition.relative(direction)) instanceof CartographyHouseBlockEntity multi
                    && multi.getMode() == MultiHouseMode.FILL
                    && this.worldPosition.equals(multi.getLinkedTarget())) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.placer(containerId, inventory, this, this.worldPosition);
    }

    /**
     * Moving mode can start only with a villager present, mode not already active and all nine
     * place slots empty, because slot 1 will receive the box.
     */
    public boolean canActivateMovingMode() {
        if (this.movingMode || !this.hasVillager()) {
            return false;
        }
        for (int slot = PLACE_SLOT_START; slot < SLOT_COUNT; slot++) {
            if (!this.items.get(slot).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public boolean activateMovingMode(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The held item must be a moving box that already has a structure stored.
        if (!this.canActivateMovingMode()
                || !held.is(ModItems.MOVING_BOX.get())
                || !MovingBoxItem.hasStructure(held)
                || this.level == null) {
            return false;
        }

        MovingStructureData structure = MovingBoxItem.getStructure(held, this.level.registryAccess());
        // A box whose structure fails to read or has no blocks is refused without consuming
        // anything.
        if (structure == null || structure.isEmpty()) {
            return false;
        }

        // Exactly one box is taken from the hand and its copy installed in slot 1; the decoded
        // structure is kept in memory and all moving flags restart from an unbuilt state.
        ItemStack installed = held.copyWithCount(1);
        held.shrink(1);
        this.items.set(PLACE_SLOT_START, installed);
        this.movingStructure = structure;
        this.pendingMovingStructure = null;
        this.movingMode = true;
        this.structurePlaced = false;
        this.movingBuilding = false;
        this.movingRecovering = false;
        this.movingBuildIndex = 0;
        this.previewVisible = true;
        this.setChanged();
        return true;
    }

    /**
     * Refused while a build or recovery is running; a structure that is fully placed stays in the
     * world and only the box is returned.
     */
    public void deactivateMovingMode(ServerPlayer player) {
        if (!this.movingMode || this.isMovingBusy()) {
            return;
        }

        this.movingBuilding = false;

        // 건축이 끝나기 전 모드를 끄면 설치된 블록만 수거해 원복
        if (!this.structurePlaced) {
            // Only a partial build is undone; blocks of a finished build remain.
            this.rollbackUnfinishedPlacement();
        }

        ItemStack box = this.items.get(PLACE_SLOT_START);
        this.items.set(PLACE_SLOT_START, ItemStack.EMPTY);
        // The box goes back to the player's inventory, or is dropped at the player when it does
        // not fit.
        if (!box.isEmpty() && !player.getInventory().add(box)) {
            player.drop(box, false);
        }

        this.movingMode = false;
        this.structurePlaced = false;
        this.movingBuildIndex = 0;
        this.movingStructure = null;
        this.pendingMovingStructure = null;
        this.setChanged();
    }

    /**
     * Removes the first movingBuildIndex entries, the ones tickMovingPlacement already placed, at
     * their rotated positions.
     */
    private void rollbackUnfinishedPlacement() {
        if (!(this.level instanceof ServerLevel serverLevel) || this.movingStructure == null) {
            return;
        }
        BlockPos origin = this.movingTargetOrigin(this.movingStructure);
        // The block entity is removed before the block becomes air, and the flags carry
        // UPDATE_SUPPRESS_DROPS, so rolled-back blocks do not turn into item drops.
        int flags = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS;
        // Math.min keeps the loop inside the list even if the saved index is larger than the
        // structure.
        for (int i = 0; i < Math.min(this.movingBuildIndex, this.movingStructure.blocks().size()); i++) {
            var entry = this.movingStructure.blocks().get(i);
            BlockPos target = origin.offset(this.movingStructure.rotateRelative(entry.relativePos(), this.movingFacing()));
            BlockState expected = this.movingStructure.rotateState(entry.state(), this.movingFacing());
            // A position is cleared only when it still holds the expected block, so anything the
            // player changed since then is left alone.
            if (matchesRecoveryBlock(serverLevel.getBlockState(target), expected)) {
                serverLevel.removeBlockEntity(target);
                serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(), flags);
            }
        }
    }

    public boolean isMovingMode() {
        return this.movingMode;
    }

    public boolean isStructurePlaced() {
        return this.structurePlaced;
    }

    public boolean isMovingBuilding() {
        return this.movingBuilding;
    }

    public boolean isMovingRecovering() {
        return this.movingRecovering;
    }

    public boolean isMovingBusy() {
        return this.movingBuilding || this.movingRecovering;
    }

    public boolean isPreviewVisible() {
        return this.previewVisible;
    }

    public void togglePreviewVisible() {
        this.previewVisible = !this.previewVisible;
        this.setChanged();
    }

    @Nullable
    public MovingStructureData getMovingStructure() {
        // Decodes pending bytes first, so callers get the structure even right after a load.
        this.resolveMovingStructure();
        return this.movingStructure;
    }

    public Direction movingFacing() {
        BlockState state = this.getBlockState();
        // Falls back to SOUTH when the state has no FACING property.
        return state.hasProperty(MachineHouseBlock.FACING) ? state.getValue(MachineHouseBlock.FACING) : Direction.SOUTH;
    }

    /**
     * Computes the world corner the structure's relative positions are offset from, for the
     * current facing.
     */
    public BlockPos movingTargetOrigin(MovingStructureData structure) {
        // When the structure supplies a rotated house offset, the origin is simply the house
        // position plus that offset.
        BlockPos offset = structure.rotatedSourceHouseOffset(this.movingFacing());
        if (offset != null) {
            return this.worldPosition.offset(offset);
        }

        // Otherwise the structure sits directly behind the house, centred across its width.
        // Example: facing north gives rear SOUTH; with width 5 the origin is x-2 (5/2 is 2) and
        // z+1, so it covers x-2..x+2 just behind the house.
        Direction rear = this.movingFacing().getOpposite();
        int width = structure.rotatedSizeX(this.movingFacing());
        int depth = structure.rotatedSizeZ(this.movingFacing());
        return switch (rear) {
            case NORTH -> new BlockPos(this.worldPosition.getX() - width / 2, this.worldPosition.getY(), this.worldPosition.getZ() - depth);
            case SOUTH -> new BlockPos(this.worldPosition.getX() - width / 2, this.worldPosition.getY(), this.worldPosition.getZ() + 1);
            case WEST -> new BlockPos(this.worldPosition.getX() - width, this.worldPosition.getY(), this.worldPosition.getZ() - depth / 2);
            case EAST -> new BlockPos(this.worldPosition.getX() + 1, this.worldPosition.getY(), this.worldPosition.getZ() - depth / 2);
            // Vertical facings leave the origin at the house itself.
            default -> this.worldPosition;
        };
    }

    /**
     * Returns false whenever building is not possible at all, and otherwise true only if every
     * target position passes canReplaceForMovingStructure.
     */
    public boolean isMovingTargetClear() {
        MovingStructureData structure = this.getMovingStructure();
        if (this.level == null || structure == null || this.structurePlaced || this.movingBuilding) {
            return false;
        }

        BlockPos origin = this.movingTargetOrigin(structure);
        for (var entry : structure.blocks()) {
            BlockPos target = origin.offset(structure.rotateRelative(entry.relativePos(), this.movingFacing()));
            BlockState current = this.level.getBlockState(target);
            if (!canReplaceForMovingStructure(this.level, target, current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * One action serves both phases: with the structure placed it means recover, otherwise build.
     */
    public boolean canRunPrimaryAction() {
        this.resolveMovingStructure();
        if (!this.movingMode || this.isMovingBusy() || !this.hasVillager() || this.movingStructure == null) {
            return false;
        }
        if (this.structurePlaced) {
            ItemStack box = this.items.get(PLACE_SLOT_START);
            // Recovery needs the installed box emptied of both block and structure, which
            // finishMovingPlacement does via clearStructure.
            return box.is(ModItems.MOVING_BOX.get())
                    && !MovingBoxItem.hasBlock(box)
                    && !MovingBoxItem.hasStructure(box);
        }
        return this.isMovingTargetClear();
    }

    public boolean runPrimaryAction() {
        this.resolveMovingStructure();
        if (!this.canRunPrimaryAction()) {
            return false;
        }
        // Only a flag and the cursor are set here; the per-tick methods do the actual work.
        if (this.structurePlaced) {
            this.movingRecovering = true;
            this.movingBuildIndex = 0;
            this.setChanged();
            return true;
        }

        this.movingBuilding = true;
        this.movingBuildIndex = 0;
        this.setChanged();
        return true;
    }

    /**
     * Places one entry per tick, checking the target again each time because the world may change
     * during a long build.
     */
    private void tickMovingPlacement(ServerLevel serverLevel) {
        MovingStructureData structure = this.getMovingStructure();
        // Without a decodable structure the build is abandoned.
        if (structure == null) {
            this.movingBuilding = false;
            this.setChanged();
            return;
        }
        // Covers a cursor already at or past the end, such as an empty list or a larger saved
        // index.
        if (this.movingBuildIndex >= structure.blocks().size()) {
            this.finishMovingPlacement();
            return;
        }

        MovingStructureData.Entry entry = structure.blocks().get(this.movingBuildIndex);
        BlockPos target = this.movingTargetOrigin(structure).offset(structure.rotateRelative(entry.relativePos(), this.movingFacing()));
        BlockState current = serverLevel.getBlockState(target);
        if (!canReplaceForMovingStructure(serverLevel, target, current)) {
            // A blocked position pauses the build; the cursor keeps the count placed so far, so
            // rollback or a later run knows how much exists.
            this.movingBuilding = false;
            this.setChanged();
            return;
        }
        if (!current.isAir()) {
            // Replaceable non-air blocks such as fluids or plants are broken first, with their
            // drops.
            serverLevel.destroyBlock(target, true);
        }

        BlockState placed = structure.rotateState(entry.state(), this.movingFacing());
        // Flags leave out neighbour updates so partly built shapes do not react to missing
        // neighbours; finishMovingPlacement settles shapes afterwards.
        serverLevel.setBlock(target, placed, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (entry.blockEntityTag() != null) {
            BlockEntity blockEntity = serverLevel.getBlockEntity(target);
            if (blockEntity != null) {
                // Saved block entity data, such as container contents, is loaded into the new
                // block entity.
                blockEntity.loadWithComponents(entry.blockEntityTag(), serverLevel.registryAccess());
                blockEntity.setChanged();
            }
        }

        this.movingBuildIndex++;
        if (this.movingBuildIndex >= structure.blocks().size()) {
            this.finishMovingPlacement();
        } else {
            this.setChanged();
        }
    }

    /**
     * Once every block exists, each non-air target is reshaped against its neighbours and set with
     * UPDATE_ALL, so connecting blocks join correctly across the whole build.
     */
    private void finishMovingPlacement() {
        if (this.level != null && this.movingStructure != null) {
            BlockPos origin = this.movingTargetOrigin(this.movingStructure);
            for (var entry : this.movingStructure.blocks()) {
                BlockPos target = origin.offset(this.movingStructure.rotateRelative(entry.relativePos(), this.movingFacing()));
                BlockState current = this.level.getBlockState(target);
                if (!current.isAir()) {
                    this.level.setBlock(target, Block.updateFromNeighbourShapes(current, this.level, target), Block.UPDATE_ALL);
                }
            }
        }

        this.movingBuilding = false;
        this.structurePlaced = true;
        this.movingBuildIndex = 0;
        // The structure leaves the box, which marks the box as empty, the condition
        // canRunPrimaryAction needs before recovery.
        MovingBoxItem.clearStructure(this.items.get(PLACE_SLOT_START));
        this.setChanged();
    }

    /**
     * Takes one entry per tick back into the structure, recording the block as it is now rather
     * than as first stored.
     */
    private void tickMovingRecovery(ServerLevel serverLevel) {
        if (this.movingStructure == null) {
            this.movingRecovering = false;
            this.setChanged();
            return;
        }
        if (this.movingBuildIndex >= this.movingStructure.blocks().size()) {
            this.finishMovingRecovery(serverLevel);
            return;
        }

        MovingStructureData.Entry entry = this.movingStructure.blocks().get(this.movingBuildIndex);
        BlockPos target = this.movingTargetOrigin(this.movingStructure).offset(this.movingStructure.rotateRelative(entry.relativePos(), this.movingFacing()));
        BlockState expected = this.movingStructure.rotateState(entry.state(), this.movingFacing());
        BlockState current = serverLevel.getBlockState(target);
        // A missing or different block drops its entry from the structure; the cursor is not
        // advanced because the next entry has shifted into this index. Example: with three entries
        // and entry 1 gone, the list becomes two entries and index 1 is checked next tick.
        if (!matchesRecoveryBlock(current, expected)) {
            java.util.ArrayList<MovingStructureData.Entry> remaining = new java.util.ArrayList<>(this.movingStructure.blocks());
            remaining.remove(this.movingBuildIndex);
            this.movingStructure = this.movingStructure.withBlocks(remaining);
            this.pendingMovingStructure = null;
            this.setChanged();
            return;
        }

        CompoundTag currentBlockEntityTag = null;
        BlockEntity currentBlockEntity = serverLevel.getBlockEntity(target);
        if (currentBlockEntity != null) {
            // The live block entity data is captured so changes made while the structure stood,
            // such as chest contents, travel with it.
            currentBlockEntityTag = currentBlockEntity.saveWithoutMetadata(serverLevel.registryAccess());
        }
        java.util.ArrayList<MovingStructureData.Entry> updated = new java.util.ArrayList<>(this.movingStructure.blocks());
        updated.set(
                this.movingBuildIndex,
                new MovingStructureData.Entry(
                        entry.relativePos(),
                        this.movingStructure.unrotateState(current, this.movingFacing()),
                        currentBlockEntityTag
                )
        );
        this.movingStructure = this.movingStructure.withBlocks(updated);
        this.pendingMovingStructure = null;
        // Removing the block entity before setting air, with drops suppressed, keeps the captured
        // contents from also spilling into the world.
        serverLevel.removeBlockEntity(target);
        serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
        this.movingBuildIndex++;
        this.setChanged();
    }

    /**
     * Air always passes; blocks with negative destroy speed never pass; otherwise a block passes
     * if it is replaceable, holds a fluid or has no collision shape.
     */
    private static boolean canReplaceForMovingStructure(Level level, BlockPos pos, BlockState state) {
        if (state.isAir()) {
            return true;
        }
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        return state.canBeReplaced()
                || !state.getFluidState().isEmpty()
                || state.getCollisionShape(level, pos).isEmpty();
    }

    private static boolean matchesRecoveryBlock(BlockState current, BlockState expected) {
        // Only the block type is compared, not its properties, so state changes such as rotations
        // or open doors still count.
        if (current.is(expected.getBlock())) {
            return true;
        }
        // Grass and dirt match each other, since either may turn into the other while the
        // structure stands.
        return current.is(Blocks.GRASS_BLOCK) && expected.is(Blocks.DIRT)
                || current.is(Blocks.DIRT) && expected.is(Blocks.GRASS_BLOCK);
    }

    private void finishMovingRecovery(ServerLevel serverLevel) {
        ItemStack box = this.items.get(PLACE_SLOT_START);
        // If every entry was dropped the structure is not stored, leaving the box empty.
        if (!this.movingStructure.isEmpty()) {
            MovingBoxItem.storeStructure(box, this.movingStructure, serverLevel.registryAccess());
        }

        this.movingRecovering = false;
        this.structurePlaced = false;
        this.movingBuildIndex = 0;
        this.pendingMovingStructure = null;
        this.setChanged();
    }

    /**
     * Decodes at most once: the bytes are cleared whether decoding succeeds or fails, so a failed
     * decode leaves both fields null.
     */
    private void resolveMovingStructure() {
        if (this.movingStructure == null && this.pendingMovingStructure != null && this.level != null) {
            try {
                this.movingStructure = MovingStructureData.fromCompressedBytes(
                        this.pendingMovingStructure,
                        this.level.registryAccess(),
                        false
                );
            } catch (IOException | RuntimeException ignored) {
                this.movingStructure = null;
            }
            this.pendingMovingStructure = null;
        }
    }

    /**
     * Tries each place slot once, starting at the cursor, and stops at the first that places.
     */
    private boolean tryPlaceOne(ServerLevel serverLevel, BlockState state) {
        Direction facing = state.getValue(MachineHouseBlock.FACING);
        BlockPos targetPos = this.worldPosition.relative(facing);
        // Positions outside the world border are never placed into.
        if (!serverLevel.getWorldBorder().isWithinBounds(targetPos)) {
            return false;
        }

        // 하나 실패했을 때 다음 슬롯도 시도
        for (int offset = 0; offset < PLACE_SLOT_COUNT; offset++) {
            // floorMod wraps the scan. Example: with cursor 7 the order is place indices 7, 8, 0,
            // 1 … 6, which are slots 8, 9, 1 … 7.
            int placeIndex = Math.floorMod(this.nextPlaceSlot + offset, PLACE_SLOT_COUNT);
            int slot = PLACE_SLOT_START + placeIndex;
            ItemStack stack = this.items.get(slot);
            if (!(stack.getItem() instanceof BlockItem blockItem)) {
                continue;
            }

            // Plain placement is tried first; replacing the block in front comes only after it
            // fails.
            if (this.tryPlaceStack(serverLevel, blockItem, stack, facing)
                    || this.tryReplaceAndPlace(serverLevel, blockItem, stack, slot, facing, targetPos)) {
                // The cursor moves past the slot that succeeded, so successive pulses rotate
                // through the stacks.
                this.nextPlaceSlot = (placeIndex + 1) % PLACE_SLOT_COUNT;
                return true;
            }
        }
        return false;
    }

    private boolean tryPlaceStack(ServerLevel serverLevel, BlockItem blockItem, ItemStack stack, Direction facing) {
        // The simulated click is on the centre of the house's front face, so the placement context
        // aims at the block in front.
        Vec3 clickLocation = Vec3.atCenterOf(this.worldPosition).add(
                facing.getStepX() * 0.5,
                facing.getStepY() * 0.5,
                facing.getStepZ() * 0.5
        );
        BlockHitResult hitResult = new BlockHitResult(clickLocation, facing, this.worldPosition, false);
        // No player is given, so placement does not depend on any player's position or abilities.
        BlockPlaceContext context = new BlockPlaceContext(serverLevel, null, InteractionHand.MAIN_HAND, stack, hitResult);
        // consumesAction reports whether the item actually placed a block.
        return blockItem.place(context).consumesAction();
    }

    /**
     * Breaks the block in front, collects its drops into the place slots and places the new block
     * there, or restores everything on failure.
     */
    private boolean tryReplaceAndPlace(ServerLevel serverLevel, BlockItem blockItem, ItemStack stack,
                                       int sourceSlot, Direction facing, BlockPos targetPos) {
        BlockState oldState = serverLevel.getBlockState(targetPos);
        // Air is left to plain placement, and unbreakable blocks are never replaced.
        if (oldState.isAir() || oldState.getDestroySpeed(serverLevel, targetPos) < 0.0F) {
            return false;
        }
        // Swapping a block for the same block is skipped.
        if (oldState.is(blockItem.getBlock())) {
            return false;
        }

        BlockEntity oldBlockEntity = serverLevel.getBlockEntity(targetPos);
        // The old block entity data is saved so a failed placement can restore it exactly.
        CompoundTag oldBlockEntityTag = oldBlockEntity == null ? null : oldBlockEntity.saveWithoutMetadata(serverLevel.registryAccess());
        List<ItemStack> drops = new ArrayList<>(Block.getDrops(
                oldState,
                serverLevel,
                targetPos,
                oldBlockEntity,
                null,
                silkTouchTool(serverLevel)
        ));

        BlockPos pairedPos = null;
        BlockState pairedState = null;
        CompoundTag pairedBlockEntityTag = null;

        // 침대는 연결된 나머지 반쪽도 함께 처리한다.
        if (oldState.getBlock() instanceof BedBlock) {
            BlockPos candidatePos = targetPos.relative(BedBlock.getConnectedDirection(oldState));
            BlockState candidateState = serverLevel.getBlockState(candidatePos);
            // The other half is only taken if the neighbour really is the same bed block.
            if (candidateState.is(oldState.getBlock())) {
                pairedPos = candidatePos;
                pairedState = candidateState;
                BlockEntity pairedBlockEntity = serverLevel.getBlockEntity(candidatePos);
                pairedBlockEntityTag = pairedBlockEntity == null
                        ? null
                        : pairedBlockEntity.saveWithoutMetadata(serverLevel.registryAccess());
                drops.addAll(Block.getDrops(
                        candidateState,
                        serverLevel,
                        candidatePos,
                        pairedBlockEntity,
                        null,
                        silkTouchTool(serverLevel)
                ));
            }
        }

        // Nothing is removed unless all drops would fit into the place slots after this placement.
        if (!this.canFitDropsAfterPlacement(drops, sourceSlot)) {
            return false;
        }

        if (pairedPos != null) {
            // The paired bed half goes first so removing the target half does not break it on its
            // own.
            serverLevel.removeBlock(pairedPos, false);
        }
        serverLevel.removeBlock(targetPos, false);

        boolean placed = this.tryPlaceStack(serverLevel, blockItem, stack, facing);
        if (!placed) {
            if (pairedPos != null && pairedState != null) {
                // Bed halves are restored with client updates only, so neither half sees the other
                // missing before both are back; neighbours are notified afterwards.
                serverLevel.setBlock(targetPos, oldState, Block.UPDATE_CLIENTS);
                serverLevel.setBlock(pairedPos, pairedState, Block.UPDATE_CLIENTS);
                restoreBlockEntity(serverLevel, targetPos, oldBlockEntityTag);
                restoreBlockEntity(serverLevel, pairedPos, pairedBlockEntityTag);
                serverLevel.updateNeighborsAt(targetPos, oldState.getBlock());
                serverLevel.updateNeighborsAt(pairedPos, pairedState.getBlock());
            } else {
                serverLevel.setBlock(targetPos, oldState, Block.UPDATE_ALL);
                restoreBlockEntity(serverLevel, targetPos, oldBlockEntityTag);
            }
            return false;
        }

        // Break side effects run only after the new block is placed, with an empty tool.
        oldState.spawnAfterBreak(serverLevel, targetPos, ItemStack.EMPTY, false);
        if (pairedPos != null && pairedState != null) {
            pairedState.spawnAfterBreak(serverLevel, pairedPos, ItemStack.EMPTY, false);
        }
        for (ItemStack drop : drops) {
            // Copies are inserted because the stacks in the drop list came from the simulation
            // input.
            this.insertDrop(drop.copy());
        }
        return true;
    }

    /**
     * Does nothing when there is no saved tag or the restored block has no block entity.
     */
    private static void restoreBlockEntity(ServerLevel level, BlockPos pos, @Nullable CompoundTag tag) {
        BlockEntity restoredBlockEntity = level.getBlockEntity(pos);
        if (tag != null && restoredBlockEntity != null) {
            restoredBlockEntity.loadWithComponents(tag, level.registryAccess());
            restoredBlockEntity.setChanged();
        }
    }

    /**
     * Simulates insertion on copies of the place slots without touching the real inventory; limits
     * come from each item's own max stack size.
     */
    private boolean canFitDropsAfterPlacement(List<ItemStack> drops, int sourceSlot) {
        ItemStack[] simulation = new ItemStack[PLACE_SLOT_COUNT];
        for (int i = 0; i < PLACE_SLOT_COUNT; i++) {
            simulation[i] = this.items.get(PLACE_SLOT_START + i).copy();
        }

        int sourceIndex = sourceSlot - PLACE_SLOT_START;
        // One item is removed from the source slot first, since the placement consumes it.
        // Example: a slot holding one stone becomes empty, so a single dirt drop can go there.
        if (sourceIndex >= 0 && sourceIndex < simulation.length) {
            simulation[sourceIndex].shrink(1);
        }

        for (ItemStack drop : drops) {
            ItemStack remaining = drop.copy();
            // First pass tops up existing matching stacks; the second uses empty slots, mirroring
            // insertDrop.
            for (ItemStack simulatedStack : simulation) {
                if (remaining.isEmpty()) {
                    break;
                }
                if (simulatedStack.isEmpty() || !ItemStack.isSameItemSameComponents(simulatedStack, remaining)) {
                    continue;
                }
                int move = Math.min(remaining.getCount(), simulatedStack.getMaxStackSize() - simulatedStack.getCount());
                if (move > 0) {
                    simulatedStack.grow(move);
                    remaining.shrink(move);
                }
            }
            for (int i = 0; i < simulation.length && !remaining.isEmpty(); i++) {
                if (simulation[i].isEmpty()) {
                    int move = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    simulation[i] = remaining.copyWithCount(move);
                    remaining.shrink(move);
                }
            }
            // Any remainder means the whole replacement is refused.
            if (!remaining.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Real insertion in the same order as the simulation: matching stacks first, then empty slots;
     * anything left over is discarded.
     */
    private void insertDrop(ItemStack drop) {
        for (int i = PLACE_SLOT_START; i < SLOT_COUNT && !drop.isEmpty(); i++) {
            ItemStack existing = this.items.get(i);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, drop)) {
                continue;
            }
            int move = Math.min(drop.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (move > 0) {
                existing.grow(move);
                drop.shrink(move);
            }
        }
        for (int i = PLACE_SLOT_START; i < SLOT_COUNT && !drop.isEmpty(); i++) {
            if (this.items.get(i).isEmpty()) {
                int move = Math.min(drop.getCount(), drop.getMaxStackSize());
                this.items.set(i, drop.copyWithCount(move));
                drop.shrink(move);
            }
        }
    }

    private static ItemStack silkTouchTool(ServerLevel level) {
        // A fresh tool is built on every call; the Silk Touch holder is looked up in the level's
        // registries.
        ItemStack tool = new ItemStack(Items.DIAMOND_PICKAXE);
        tool.enchant(ModEnchantments.holder(level.registryAccess(), Enchantments.SILK_TOUCH), 1);
        return tool;
    }

    private static boolean isPlaceSlot(int slot) {
        return slot >= PLACE_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean("Powered", this.powered);
        tag.putInt("NextPlaceSlot", this.nextPlaceSlot);
        tag.putBoolean("MovingMode", this.movingMode);
        tag.putBoolean("StructurePlaced", this.structurePlaced);
        tag.putBoolean("MovingBuilding", this.movingBuilding);
        tag.putBoolean("MovingRecovering", this.movingRecovering);
        tag.putBoolean("PreviewVisible", this.previewVisible);
        tag.putInt("MovingBuildIndex", this.movingBuildIndex);
        // Pending bytes are written back unchanged, so a structure never decoded is still saved.
        if (this.pendingMovingStructure != null) {
            tag.putByteArray("MovingStructure", this.pendingMovingStructure);
        } else if (this.movingStructure != null && this.level != null) {
            try {
                // If encoding throws, the structure key is left out of the tag.
                tag.putByteArray("MovingStructure", this.movingStructure.toCompressedBytes(this.level.registryAccess()));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        this.powered = tag.getBoolean("Powered");
        // floorMod keeps the cursor in 0..8 even for negative or oversized saved values.
        this.nextPlaceSlot = Math.floorMod(tag.getInt("NextPlaceSlot"), PLACE_SLOT_COUNT);
        this.movingMode = tag.getBoolean("MovingMode");
        this.structurePlaced = tag.getBoolean("StructurePlaced");
        this.movingBuilding = tag.getBoolean("MovingBuilding");
        this.movingRecovering = tag.getBoolean("MovingRecovering");
        // A missing key defaults the preview to visible, matching the field's initial value.
        this.previewVisible = !tag.contains("PreviewVisible") || tag.getBoolean("PreviewVisible");
        // The cursor is clamped so it is never negative.
        this.movingBuildIndex = Math.max(0, tag.getInt("MovingBuildIndex"));
        this.pendingMovingStructure = tag.contains("MovingStructure", Tag.TAG_BYTE_ARRAY) ? tag.getByteArray("MovingStructure") : null;
        this.movingStructure = null;
        // Decoding only happens here if a level is already set; otherwise it waits for the first
        // getMovingStructure or tick.
        this.resolveMovingStructure();
    }
}
