/*
 * Links a villager-staffed house to a block entity directly to its left or right, using a mode
 * chosen from that target. It also defines a work box behind the house from five side ranges. On
 * the server it revalidates the link every 10 ticks (and when the menu reads slot 0 or opens) and
 * clamps the ranges. While linked to a moving house, it pushes the box corners to that house as
 * its capture bounds. While any link is valid, the per-tick work is handed to
 * `MultiHouseActions.tick`. Changes are sent to clients by block updates, and a client repaints
 * both the old and new targets.
 */
package com.oblelix.blockentity;

import com.oblelix.block.HouseConnection;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.MultiHouseActions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class CartographyHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;
    public static final int DATA_COUNT = 11;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int UP = 2;
    public static final int DOWN = 3;
    public static final int BACK = 4;

    /**
     * The tag names are in the same order as the `LEFT`..`BACK` indices, so `ranges[i]` saves
     * under `RANGE_TAGS[i]`.
     */
    private static final String[] RANGE_TAGS = {"RangeLeft", "RangeRight", "RangeUp", "RangeDown", "RangeBack"};

    @Nullable
    private BlockPos linkedTarget;
    private MultiHouseMode mode = MultiHouseMode.NONE;
    private boolean previewVisible;
    private final int[] ranges = new int[5];
    /**
     * Starts at -10 so that at game time 0 the gap 0 - (-10) = 10 already triggers the first scan.
     */
    private long lastScan = -10L;
    /**
     * Neither `workCooldown` nor `lastScan` is saved, so after a load both start from their
     * initial values.
     */
    private int workCooldown;
    private int workCursor;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            // Reading slot 0 on the server first revalidates the link, at most once per game tick
            // because `refreshLink` records the tick in `lastScan`.
            if (index == 0 && level != null && !level.isClientSide && level.getGameTime() != lastScan) {
                refreshLink();
            }
            return switch (index) {
                case 0 -> hasLinkedHouse() ? 1 : 0;
                case 1 -> previewVisible && hasLinkedHouse() ? 1 : 0;
                // Slots 2–6 map to the `LEFT`..`BACK` ranges. Slots 8–10 are the derived box
                // sizes.
                case 2, 3, 4, 5, 6 -> ranges[index - 2];
                case 7 -> getMode().serializedOrdinal();
                case 8 -> getConfiguredWidth();
                case 9 -> getConfiguredHeight();
                case 10 -> getConfiguredDepth();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Menu writes clamp ranges at zero but do not normalize them or reapply the area. That
            // happens on the next `refreshLink`.
            if (index == 1) {
                previewVisible = value != 0;
            } else if (index >= 2 && index <= 6) {
                ranges[index - 2] = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return DATA_COUNT;
        }
    };

    public CartographyHouseBlockEntity(BlockPos blockPos, BlockState state) {
        super(ModBlockEntities.MULTI_HOUSE.get(), MachineHouseType.MULTI, blockPos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean hasLinkedHouse() {
        // A link counts only while a villager is present and the mode has a link target. Without a
        // villager, every getter below reports no link even if a target is stored.
        return hasVillager() && linkedTarget != null && mode.hasLinkTarget();
    }

    public boolean hasLinkedMovingHouse() {
        return hasVillager() && mode == MultiHouseMode.MOVING && linkedTarget != null;
    }

    public boolean isPreviewVisible() {
        return hasLinkedHouse() && previewVisible;
    }

    public int getRange(int side) {
        return side >= 0 && side < ranges.length ? ranges[side] : 0;
    }

    public MultiHouseMode getMode() {
        return hasVillager() ? mode : MultiHouseMode.NONE;
    }

    @Nullable
    public BlockPos getLinkedTarget() {
        return hasLinkedHouse() ? linkedTarget : null;
    }

    @Nullable
    public BlockPos getLinkedTargetForAppearance() {
        // Unlike the other getters, this one ignores the villager, so a target's appearance
        // follows a stored link even while the house is empty.
        return mode == MultiHouseMode.NONE ? null : linkedTarget;
    }

    public void setRange(int side, int value) {
        if (!hasLinkedHouse() || side < 0 || side >= ranges.length) {
            return;
        }
        ranges[side] = Math.max(0, value);
        // Passes the edited side so the mode's normalization knows which range the player just
        // changed.
        normalizeRanges(side);
        applyAreaToLinkedHouses();
        setChanged();
        syncClient();
    }

    public void togglePreview() {
        if (!hasLinkedHouse()) {
            return;
        }
        previewVisible = !previewVisible;
        setChanged();
        syncClient();
    }

    public void clearLink() {
        // Already unlinked, so there is nothing to clear or sync.
        if (linkedTarget == null && mode == MultiHouseMode.NONE) {
            return;
        }
        // Must run before `linkedTarget` and `mode` are reset, because it uses both to find and
        // clear the target.
        clearLinkedAreas();
        linkedTarget = null;
        mode = MultiHouseMode.NONE;
        previewVisible = false;
        workCooldown = 0;
        workCursor = 0;
        setChanged();
        syncClient();
    }

    @Nullable
    public BlockPos getLinkedMovingHouse() {
        return hasLinkedMovingHouse() ? linkedTarget : null;
    }

    @Nullable
    public BlockPos getLinkedTradingTable() {
        return hasVillager() && mode == MultiHouseMode.STORAGE ? linkedTarget : null;
    }

    @Nullable
    public AABB getConfiguredBox() {
        if (!hasLinkedHouse()) {
            return null;
        }
        // The area starts directly behind the house and extends sideways, vertically and further back.
        Direction front = facing();
        // Example: facing north, right is east and the anchor is one block south. With left 2,
        // right 1, up 3, down 0 and back 4, corner a is 2 west and 4 further south of the anchor,
        // and b is 1 east and 3 up. That gives a box 4 wide, 4 high and 5 deep, matching the
        // `getConfigured*` sizes.
        Direction right = front.getClockWise();
        BlockPos anchor = worldPosition.relative(front.getOpposite());
        BlockPos a = anchor.relative(right.getOpposite(), ranges[LEFT])
                .below(ranges[DOWN])
                .relative(front.getOpposite(), ranges[BACK]);
        BlockPos b = anchor.relative(right, ranges[RIGHT]).above(ranges[UP]);
        return new AABB(
                Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1.0D, Math.max(a.getY(), b.getY()) + 1.0D, Math.max(a.getZ(), b.getZ()) + 1.0D
        );
    }

    public int getConfiguredWidth() {
        return ranges[LEFT] + ranges[RIGHT] + 1;
    }

    public int getConfiguredHeight() {
        return ranges[UP] + ranges[DOWN] + 1;
    }

    public int getConfiguredDepth() {
        return ranges[BACK] + 1;
    }

    public boolean isInsideConfiguredVolume(BlockPos pos) {
        AABB box = getConfiguredBox();
        if (box == null) {
            return false;
        }
        // The box maximums are exclusive block edges, so integer coordinates are compared
        // half-open.
        return pos.getX() >= box.minX && pos.getX() < box.maxX
                && pos.getY() >= box.minY && pos.getY() < box.maxY
                && pos.getZ() >= box.minZ && pos.getZ() < box.maxZ;
    }

    /**
     * Returns the cursor without changing it. Callers advance it through `setWorkCursor`, which
     * clamps at zero.
     */
    public int consumeWorkCursor() {
        return workCursor;
    }

    public void setWorkCursor(int value) {
        workCursor = Math.max(0, value);
    }

    /**
     * Example: interval 4 returns true, sets the cooldown to 3, then returns false on the next
     * three calls. So every fourth call returns true. An interval of 1 or less returns true on
     * every call.
     */
    public boolean tickWorkCooldown(int interval) {
        if (interval <= 1) {
            return true;
        }
        if (workCooldown > 0) {
            workCooldown--;
            return false;
        }
        workCooldown = interval - 1;
        return true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CartographyHouseBlockEntity house) {
        if (level.isClientSide) {
            return;
        }
        // Revalidation runs when at least 10 ticks have passed since the last scan, whether that
        // scan came from here, the menu data or `createMenu`.
        if (level.getGameTime() - house.lastScan >= 10L) {
            house.refreshLink();
        }
        if (!house.hasLinkedHouse()) {
            return;
        }
        MultiHouseActions.tick(level, pos, state, house);
    }

    private void refreshLink() {
        if (level == null || level.isClientSide) {
            return;
        }
        lastScan = level.getGameTime();
        // Losing the villager drops the link. This path does not reset `workCooldown`,
        // `workCursor` or send a client update.
        if (!hasVillager()) {
            if (linkedTarget != null || mode != MultiHouseMode.NONE) {
                clearLinkedAreas();
                linkedTarget = null;
                mode = MultiHouseMode.NONE;
                previewVisible = false;
                setChanged();
            }
            return;
        }
        if (linkedTarget == null || mode == MultiHouseMode.NONE) {
            return;
        }
        // The link breaks if the target is no longer beside the house, is not loaded, or its block
        // entity no longer suits the stored mode.
        if (!isHorizontalNeighbour(linkedTarget) || !level.isLoaded(linkedTarget)
                || !mode.isTarget(level.getBlockEntity(linkedTarget))) {
            clearLinkedAreas();
            linkedTarget = null;
            mode = MultiHouseMode.NONE;
            workCooldown = 0;
            workCursor = 0;
            previewVisible = false;
            setChanged();
        } else {
            // Passes -1, which matches no side index 0–4, as the changed side.
            normalizeRanges(-1);
            applyAreaToLinkedHouses();
            refreshLinkedTargetAppearance();
        }
    }

    public boolean connectWithWrench(BlockPos targetPos) {
        if (level == null || level.isClientSide || !hasVillager() || !isHorizontalNeighbour(targetPos) || !level.isLoaded(targetPos)) {
            return false;
        }
        // The target's block entity decides the mode. Targets that map to `NONE` are rejected and
        // any existing link is kept.
        MultiHouseMode newMode = MultiHouseMode.forTarget(level.getBlockEntity(targetPos));
        if (newMode == MultiHouseMode.NONE) {
            return false;
        }
        // The previous target's areas are cleared first, while `linkedTarget` still points at it.
        clearLinkedAreas();
        // Stores an immutable copy, since the caller's position may be a mutable one that changes
        // later.
        linkedTarget = targetPos.immutable();
        mode = newMode;
        workCooldown = 0;
        workCursor = 0;
        normalizeRanges(-1);
        applyAreaToLinkedHouses();
        refreshLinkedTargetAppearance();
        setChanged();
        syncClient();
        return true;
    }

    public boolean isHorizontalNeighbour(BlockPos targetPos) {
        if (targetPos == null) {
            return false;
        }
        // Only the two blocks directly left and right of the facing direction, at the same height,
        // count as neighbours.
        Direction side = facing().getClockWise();
        return targetPos.equals(worldPosition.relative(side))
                || targetPos.equals(worldPosition.relative(side.getOpposite()));
    }

    private void clearLinkedAreas() {
        if (level == null || linkedTarget == null) {
            return;
        }
        // A moving house keeps its own capture configuration, so it is cleared here before the
        // general connection clear.
        if (mode == MultiHouseMode.MOVING && level.getBlockEntity(linkedTarget) instanceof MovingHouseBlockEntity moving) {
            moving.clearCaptureConfiguration();
        }
        HouseConnection.clear(level, linkedTarget, level.getBlockState(linkedTarget));
    }

    private void refreshLinkedTargetAppearance() {
        if (level == null || linkedTarget == null) {
            return;
        }
        HouseConnection.refresh(level, linkedTarget, level.getBlockState(linkedTarget));
    }

    private void applyAreaToLinkedHouses() {
        AABB box = getConfiguredBox();
        if (box == null || level == null) {
            return;
        }
        // Converts the box back to inclusive block corners. The max edges are exclusive, hence the
        // -1.
        BlockPos first = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
        BlockPos second = new BlockPos((int) box.maxX - 1, (int) box.maxY - 1, (int) box.maxZ - 1);
        // The moving house is reconfigured only when its corners differ or it is not in capture
        // mode, so the 10-tick refresh does not reconfigure it every time.
        if (mode == MultiHouseMode.MOVING && linkedTarget != null
                && level.getBlockEntity(linkedTarget) instanceof MovingHouseBlockEntity moving
                && (!first.equals(moving.getSourceFirst()) || !second.equals(moving.getSourceSecond()) || !moving.isCaptureMode())) {
            moving.configureCapture(first, second);
        }
    }

    private void normalizeRanges(int changedSide) {
        // The vertical cap is the level's height (at least 1), or 384 when there is no level yet.
        int verticalCap = level == null ? 384 : Math.max(1, level.getHeight());
        getMode().normalizeRanges(ranges, changedSide, verticalCap);
    }

    private void syncClient() {
        if (level != null && !level.isClientSide) {
            // The same state is passed as old and new, so only the block entity data is resent to
            // clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private Direction facing() {
        return getBlockState().hasProperty(MachineHouseBlock.FACING)
                ? getBlockState().getValue(MachineHouseBlock.FACING)
                : Direction.SOUTH;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        if (linkedTarget != null) {
            // With no target the key is omitted, so loading falls through to the `NONE` branch.
            tag.putLong("LinkedTarget", linkedTarget.asLong());
        }
        tag.putInt("LinkedMode", mode.serializedOrdinal());
        tag.putBoolean("AreaPreview", previewVisible);
        for (int i = 0; i < ranges.length; i++) {
            tag.putInt(RANGE_TAGS[i], ranges[i]);
        }
        tag.putInt("WorkCursor", workCursor);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Besides the generic link tag, mode-specific link tags are also accepted.
        if (tag.contains("LinkedTarget")) {
            // `LinkedTarget` takes priority when several link tags are present.
            linkedTarget = BlockPos.of(tag.getLong("LinkedTarget"));
            mode = MultiHouseMode.fromOrdinal(tag.getInt("LinkedMode"));
        } else if (tag.contains("LinkedMovingHouse")) {
            linkedTarget = BlockPos.of(tag.getLong("LinkedMovingHouse"));
            mode = MultiHouseMode.MOVING;
        } else if (tag.contains("LinkedTradingTable")) {
            linkedTarget = BlockPos.of(tag.getLong("LinkedTradingTable"));
            mode = MultiHouseMode.STORAGE;
        } else {
            linkedTarget = null;
            mode = MultiHouseMode.NONE;
        }
        previewVisible = tag.getBoolean("AreaPreview");
        for (int i = 0; i < ranges.length; i++) {
            ranges[i] = Math.max(0, tag.getInt(RANGE_TAGS[i]));
        }
        workCursor = Math.max(0, tag.getInt("WorkCursor"));
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
                             HolderLookup.Provider registries) {
        // The target is captured before `super` replaces this entity's fields with the packet
        // data.
        BlockPos previousTarget = linkedTarget;
        super.onDataPacket(connection, packet, registries);
        if (level == null || !level.isClientSide) {
            return;
        }
        // The old target is always repainted so it drops any linked look. The new one is repainted
        // only when it differs.
        refreshClientModel(previousTarget);
        if (linkedTarget == null || !linkedTarget.equals(previousTarget)) {
            refreshClientModel(linkedTarget);
        }
    }

    private void refreshClientModel(@Nullable BlockPos target) {
        if (target == null || level == null || !level.isLoaded(target)) {
            return;
        }
        BlockState targetState = level.getBlockState(target);
        // `UPDATE_CLIENTS` here only asks the client to re-render the target's model.
        level.sendBlockUpdated(target, targetState, targetState, Block.UPDATE_CLIENTS);
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Revalidates first, so the menu opens with the current link state.
        refreshLink();
        return MachineHouseMenu.cartography(containerId, inventory, this, worldPosition);
    }
}
