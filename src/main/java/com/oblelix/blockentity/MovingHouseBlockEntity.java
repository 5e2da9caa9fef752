/*
 * Runs a machine that lifts a marked region of blocks into a moving-box item and later rebuilds
 * stored structures behind itself, one block per server tick. The static tick method drives
 * everything and picks one job per tick in a fixed order: feed the material slot, then run
 * collection, placement, recovery, and finally a build. Capture mode records two corners;
 * captureIntoBox starts a collection that clears the region and writes the structure into the box.
 * Placement mode builds the box's structure with runPlacementAction, and a second run recovers the
 * placed blocks back into the box. Structures stay as compressed bytes in pending fields until a
 * level exists, and the resolve methods decode them on demand.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class MovingHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot holding the moving box. Nearly every mode check and slot rule reads this slot, and the
     * pasted build takes its materials from it one item at a time.
     */
    public static final int CONTENT_SLOT = 1;
    public static final int MATERIAL_INPUT_SLOT = 2;
    public static final int SLOT_COUNT = 3;

    /**
     * NBT keys for saveMachineData and loadMachineData. FORCE_PLACEMENT_TAG is only read, when a
     * tag has no PLACEMENT_POLICY_TAG.
     */
    private static final String CAPTURE_MODE_TAG = "CaptureMode";
    private static final String SOURCE_FIRST_TAG = "SourceFirst";
    private static final String SOURCE_SECOND_TAG = "SourceSecond";
    private static final String PORTABLE_STRUCTURE_TAG = "PortableStructure";
    private static final String BUILDING_TAG = "Building";
    private static final String BUILD_INDEX_TAG = "BuildIndex";
    private static final String BUILDING_FROM_BOX_TAG = "BuildingFromBox";
    private static final String PREVIEW_VISIBLE_TAG = "PreviewVisible";
    private static final String PLACEMENT_MODE_TAG = "PlacementMode";
    private static final String PLACEMENT_PLACED_TAG = "PlacementPlaced";
    private static final String PLACEMENT_BUILDING_TAG = "PlacementBuilding";
    private static final String PLACEMENT_RECOVERING_TAG = "PlacementRecovering";
    private static final String PLACEMENT_INDEX_TAG = "PlacementIndex";
    private static final String PLACEMENT_STRUCTURE_TAG = "PlacementStructure";
    private static final String COLLECTING_TAG = "Collecting";
    private static final String COLLECTION_INDEX_TAG = "CollectionIndex";
    private static final String COLLECTION_TOTAL_TAG = "CollectionTotal";
    private static final String COLLECTION_REMOVED_TAG = "CollectionRemoved";
    private static final String COLLECTION_STRUCTURE_TAG = "CollectionStructure";
    private static final String GUI_MODE_TAG = "GuiMode";
    private static final String PIVOT_HORIZONTAL_TAG = "PivotHorizontal";
    private static final String PIVOT_VERTICAL_TAG = "PivotVertical";
    private static final String PIVOT_ROTATION_TAG = "PivotRotation";
    private static final String FORCE_PLACEMENT_TAG = "ForcePlacement";
    private static final String PLACEMENT_POLICY_TAG = "PlacementPolicy";
    private static final String POSSIBLE_SKIPPED_TAG = "PossibleSkipped";

    /**
     * When true, the house records the region between sourceFirst and sourceSecond. It blocks
     * placement toggling and building, and getPreviewStructure returns null.
     */
    private boolean captureMode;
    @Nullable
    private BlockPos sourceFirst;
    @Nullable
    private BlockPos sourceSecond;
    @Nullable
    private MovingStructureData portableStructure;
    /**
     * Compressed structure bytes waiting for resolvePortableStructure, which needs a non-null
     * level. saveMachineData writes them back unchanged while they are still undecoded.
     */
    @Nullable
    private byte[] pendingPortableStructure;
    /**
     * Compound-form structure kept when loadMachineData ran before a level was set.
     */
    @Nullable
    private CompoundTag pendingPortableStructureTag;
    /**
     * A build runs on one of two paths. buildingFromBox selects the index walk in tick, and
     * otherwise tickPastedBuilding runs. completeBuilding also reads it to decide which source
     * structure to discard.
     */
    private boolean building;
    private boolean buildingFromBox;
    private int buildIndex;
    private boolean previewVisible = true;
    /**
     * Game tick at which cachedTargetClear was computed. Long.MIN_VALUE never equals a game time,
     * so it forces a recomputation. setChanged resets it, so any state change drops the cached
     * result.
     */
    private long targetClearCheckedAt = Long.MIN_VALUE;
    private boolean cachedTargetClear;
    private boolean placementMode;
    /**
     * True from finishPlacement until finishRecovery. While it is set the box's structure is out
     * in the world, and the placement structure is not re-read from the box.
     */
    private boolean placementPlaced;
    private boolean placementBuilding;
    private boolean placementRecovering;
    /**
     * Cursor into placementStructure.blocks(). The placement pass and the recovery pass share it,
     * and each resets it to 0.
     */
    private int placementIndex;
    @Nullable
    private MovingStructureData placementStructure;
    @Nullable
    private byte[] pendingPlacementStructure;
    private boolean collecting;
    /**
     * collectionIndex scans cells of the capture volume. collectionRemoved counts blocks actually
     * removed and serves as the progress value against collectionTotal.
     */
    private int collectionIndex;
    private int collectionTotal;
    private int collectionRemoved;
    @Nullable
    private MovingStructureData collectionStructure;
    @Nullable
    private byte[] pendingCollectionStructure;
    /**
     * Relative positions, packed with asLong, of every captured entry. They are rebuilt from
     * collectionStructure and never saved, so loading re-derives them in
     * resolveCollectionStructure.
     */
    private final Set<Long> collectionSavedPositions = new HashSet<>();
    /**
     * Range -1 to 3. Modes 0 and 3 let pivotRotation affect structureFacing. Mode 2 may open the
     * materials menu, and mode 3 previews the placement structure.
     */
    private int guiMode = -1;
    /**
     * Offsets of the build origin, in blocks toward the house's clockwise side and upward, limited
     * by pivotBounds. pivotRotation counts clockwise quarter turns, from 0 to 3.
     */
    private int pivotHorizontal;
    private int pivotVertical;
    private int pivotRotation;
    /**
     * Policies for occupied targets: CAUTIOUS halts placement, FORCE breaks the block in the way,
     * and POSSIBLE skips that entry.
     */
    public static final int PLACEMENT_CAUTIOUS = 0;
    public static final int PLACEMENT_FORCE = 1;
    public static final int PLACEMENT_POSSIBLE = 2;

    private int placementPolicy = PLACEMENT_CAUTIOUS;
    /**
     * Relative positions of entries that placement skipped. Recovery leaves these positions
     * untouched so it never lifts blocks it did not place. The set is saved with the machine data.
     */
    private final Set<Long> possibleSkipped = new HashSet<>();

    public MovingHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MOVING_HOUSE.get(), MachineHouseType.MOVING, pos, state, SLOT_COUNT);
    }

    /**
     * Leaves placement mode, drops any decoded or pending pasted structure and resets the box
     * build. The corners are stored as immutable copies so later changes to a mutable position do
     * not move the region.
     */
    public void configureCapture(BlockPos first, BlockPos second) {
        placementMode = false;
        captureMode = true;
        sourceFirst = first.immutable();
        sourceSecond = second.immutable();
        portableStructure = null;
        pendingPortableStructure = null;
        building = false;
        buildIndex = 0;
        setChanged();
    }

    /**
     * Clears only the corners and the flag. An active collection is not stopped here;
     * tickCollection cancels itself once the corners are null.
     */
    public void clearCaptureConfiguration() {
        captureMode = false;
        sourceFirst = null;
        sourceSecond = null;
        setChanged();
    }

    public boolean isCaptureMode() {
        return captureMode;
    }

    public boolean isBuilding() {
        return building;
    }

    public int getBuildIndex() {
        return buildIndex;
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public boolean isPlacementMode() {
        return placementMode;
    }

    public boolean isPlacementPlaced() {
        return placementPlaced;
    }

    /**
     * Collection counts as busy too, so it also blocks placement toggling, placement actions and
     * content-slot swaps.
     */
    public boolean isPlacementBusy() {
        return placementBuilding || placementRecovering || collecting;
    }

    public boolean isCollecting() {
        return collecting;
    }

    /**
     * Returns the removed-block count rather than the scan cursor. This pairs with
     * getCollectionTotal as a progress fraction.
     */
    public int getCollectionIndex() {
        return collectionRemoved;
    }

    public int getCollectionTotal() {
        return collectionTotal;
    }

    public int getGuiMode() {
        return guiMode;
    }

    public int getPivotHorizontal() {
        return pivotHorizontal;
    }

    public int getPivotVertical() {
        return pivotVertical;
    }

    public int getPivotRotation() {
        return pivotRotation;
    }

    public int getPlacementPolicy() {
        return placementPolicy;
    }

    public boolean isForcePlacement() {
        return placementPolicy == PLACEMENT_FORCE;
    }

    public boolean isPossiblePlacement() {
        return placementPolicy == PLACEMENT_POSSIBLE;
    }

    public void toggleForcePlacement() {
        // Cycles the policies 0→1→2→0, so FORCE (1) becomes POSSIBLE (2) and POSSIBLE wraps back
        // to CAUTIOUS.
        placementPolicy = (placementPolicy + 1) % 3;
        targetClearCheckedAt = Long.MIN_VALUE;
        setChanged();
    }

    public void adjustPivot(int horizontal, int vertical) {
        adjustPivot(horizontal, vertical, false);
    }

    /**
     * With toEdge the pivot jumps to the bound on the step's side. Otherwise it moves by the step
     * and is clamped. Example: bounds {-2, 2, -2, 0} and pivotHorizontal 2 with horizontal +1
     * stays 2. A vertical step of -5 with toEdge gives -2.
     */
    public void adjustPivot(int horizontal, int vertical, boolean toEdge) {
        int[] bounds = pivotBounds();
        if (horizontal != 0) {
            pivotHorizontal = toEdge ? (horizontal < 0 ? bounds[0] : bounds[1]) : Mth.clamp(pivotHorizontal + horizontal, bounds[0], bounds[1]);
        }
        if (vertical != 0) {
            pivotVertical = toEdge ? (vertical < 0 ? bounds[2] : bounds[3]) : Mth.clamp(pivotVertical + vertical, bounds[2], bounds[3]);
        }
        setChanged();
    }

    public void rotatePivot() {
        rotatePivot(false);
    }

    public void rotatePivot(boolean reverse) {
        // Adding 3 is a step of -1 modulo 4, and "& 3" keeps the value in 0..3. Example: 0
        // reversed gives 3, and 3 forward gives 0.
        pivotRotation = (pivotRotation + (reverse ? 3 : 1)) & 3;
        // A quarter turn can swap the rotated width, so the pivot is re-clamped to the new bounds.
        clampPivotToStructure();
        targetClearCheckedAt = Long.MIN_VALUE;
        setChanged();
    }

    /**
     * Returns {minHorizontal, maxHorizontal, minVertical, maxVertical}. Example: rotated width 5
     * gives half 2 and horizontal -2..2, width 4 gives -1..2, and height 3 gives vertical -2..0. A
     * missing or empty structure yields all zeros.
     */
    private int[] pivotBounds() {
        MovingStructureData structure = getPlacementStructure();
        if (structure == null || structure.isEmpty()) {
            return new int[]{0, 0, 0, 0};
        }
        Direction transformed = structureFacing();
        int width = Math.max(1, structure.rotatedSizeX(transformed));
        int height = Math.max(1, structure.sizeY());
        int half = width / 2;
        return new int[]{half - width + 1, half, -height + 1, 0};
    }

    private void clampPivotToStructure() {
        int[] bounds = pivotBounds();
        pivotHorizontal = Mth.clamp(pivotHorizontal, bounds[0], bounds[1]);
        pivotVertical = Mth.clamp(pivotVertical, bounds[2], bounds[3]);
    }

    public void setGuiMode(int mode) {
        // Values outside -1..3 become -1, and setChanged runs only when the stored value actually
        // changes.
        int normalized = mode >= -1 && mode <= 3 ? mode : -1;
        if (guiMode != normalized) {
            guiMode = normalized;
            setChanged();
        }
    }

    public boolean shouldOpenMaterialsMenu() {
        return !captureMode && guiMode == 2 && MovingBoxItem.isMaterialsInsufficient(items.get(CONTENT_SLOT));
    }

    /**
     * Refused while capturing, building or busy, and while a placed structure is still out; it
     * must be recovered first. Turning the mode on decodes or reads the box's structure right away
     * so a preview is available.
     */
    public boolean togglePlacementMode() {
        if (captureMode || building || isPlacementBusy() || placementPlaced) {
            return false;
        }
        placementMode = !placementMode;
        if (placementMode) {
            resolvePlacementStructure();
        }
        setChanged();
        return true;
    }

    /**
     * Decodes any pending bytes first, so the result also reflects a structure that was only
     * loaded as bytes.
     */
    public boolean isPastedStructure() {
        resolvePortableStructure();
        return portableStructure != null;
    }

    public void togglePreviewVisible() {
        previewVisible = !previewVisible;
        setChanged();
    }

    public void hidePreview() {
        if (!previewVisible) {
            return;
        }
        previewVisible = false;
        setChanged();
    }

    public void showPreview() {
        if (previewVisible) {
            return;
        }
        previewVisible = true;
        setChanged();
    }

    @Nullable
    public BlockPos getSourceFirst() {
        return sourceFirst;
    }

    @Nullable
    public BlockPos getSourceSecond() {
        return sourceSecond;
    }

    /**
     * Each maximum gets 1 added so the box covers the far block. Example: corners (0,64,0) and
     * (2,60,5) give a box from (0,60,0) to (3,65,6).
     */
    @Nullable
    public AABB getCaptureBox() {
        if (sourceFirst == null || sourceSecond == null) {
            return null;
        }
        return new AABB(
                Math.min(sourceFirst.getX(), sourceSecond.getX()),
                Math.min(sourceFirst.getY(), sourceSecond.getY()),
                Math.min(sourceFirst.getZ(), sourceSecond.getZ()),
                Math.max(sourceFirst.getX(), sourceSecond.getX()) + 1.0D,
                Math.max(sourceFirst.getY(), sourceSecond.getY()) + 1.0D,
                Math.max(sourceFirst.getZ(), sourceSecond.getZ()) + 1.0D
        );
    }

    /**
     * Server-side only. It captures the same region as captureIntoBox but passes true as the final
     * capture flag. The world is not modified here.
     */
    @Nullable
    public MovingStructureData createPortableSnapshot() {
        if (!(level instanceof ServerLevel) || !captureMode || sourceFirst == null || sourceSecond == null) {
            return null;
        }
        return MovingStructureData.capture(level, sourceFirst, sourceSecond, worldPosition, facing(), true);
    }

    /**
     * Needs a villager and an empty box, meaning no block, no structure and no materials flag.
     * Nothing is removed here: it records the structure and arms collecting, and tickCollection
     * then clears the region block by block.
     */
    public boolean captureIntoBox(ServerPlayer player) {
        if (!(level instanceof ServerLevel serverLevel) || !captureMode || collecting
                || !hasVillager() || sourceFirst == null || sourceSecond == null) {
            return false;
        }
        ItemStack box = items.get(CONTENT_SLOT);
        if (!box.is(ModItems.MOVING_BOX.get()) || MovingBoxItem.hasBlock(box)
                || MovingBoxItem.hasStructure(box) || MovingBoxItem.hasBuildingMaterials(box)) {
            return false;
        }
        MovingStructureData structure = MovingStructureData.capture(serverLevel, sourceFirst, sourceSecond, worldPosition, facing(), false);
        if (structure.isEmpty()) {
            return false;
        }
        collectionStructure = structure;
        pendingCollectionStructure = null;
        collectionIndex = 0;
        collectionRemoved = 0;
        collecting = true;
        // 収集開始時に理想形状を1回だけ展開し、残存判定はSet参照にする。
        rebuildCollectionPositions();
        // Kept at least 1 so the progress total is never zero, even when the scan finds no
        // targets.
        collectionTotal = Math.max(1, countCollectionTargets(serverLevel));
        setChanged();
        return true;
    }

    /**
     * Writes a portable structure into the box instead of holding it locally. Any decoded or
     * pending pasted structure is discarded once the store succeeds. Fails if the box already
     * holds a block or a structure.
     */
    public boolean loadPortableStructure(MovingStructureData structure) {
        if (captureMode || placementMode || structure == null || !structure.portable() || structure.isEmpty() || building) {
            return false;
        }
        ItemStack box = items.get(CONTENT_SLOT);
        if (!box.is(ModItems.MOVING_BOX.get()) || MovingBoxItem.hasBlock(box)
                || MovingBoxItem.hasStructure(box) || level == null
                || !MovingBoxItem.storeStructure(box, structure, level.registryAccess())) {
            return false;
        }
        portableStructure = null;
        pendingPortableStructure = null;
        setChanged();
        return true;
    }

    /**
     * Needs a villager and a non-empty preview whose target is clear. buildingFromBox is set when
     * no decoded pasted structure exists, which sends tick down the box build path.
     */
    public boolean startBuilding() {
        if (captureMode || placementMode || building || !hasVillager()) {
            return false;
        }
        MovingStructureData structure = getPreviewStructure();
        if (structure == null || structure.isEmpty() || !isTargetClear(structure)) {
            return false;
        }
        buildingFromBox = portableStructure == null;
        building = true;
        buildIndex = 0;
        setChanged();
        return true;
    }

    /**
     * Server-side only. Each branch returns early, so collection, placement and recovery each keep
     * the tick to themselves. Material intake runs before all of them on every tick.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MovingHouseBlockEntity house) {
        if (level.isClientSide) {
            return;
        }
        house.consumeExternalMaterialInput();

        house.resolveCollectionStructure();
        if (house.collecting) {
            house.tickCollection((ServerLevel) level);
            return;
        }
        house.resolvePlacementStructure();
        if (house.placementBuilding) {
            house.tickPlacement((ServerLevel) level);
            return;
        }
        if (house.placementRecovering) {
            house.tickRecovery((ServerLevel) level);
            return;
        }
        if (house.placementMode) {
            return;
        }

        // Starts a build on its own when a pasted structure and a villager are present and the
        // target area is clear.
        if (!house.building && !house.captureMode && house.isPastedStructure() && house.hasVillager()
                && house.getPreviewStructure() != null && house.isTargetClear()) {
            house.startBuilding();
        }
        if (!house.building || !house.hasVillager()) {
            return;
        }
        MovingStructureData structure = house.getPreviewStructure();
        if (structure == null) {
            house.stopBuilding();
            return;
        }
        if (!house.buildingFromBox) {
            house.tickPastedBuilding(structure);
            return;
        }
        // Box build: one entry per tick, in list order.
        if (house.buildIndex >= structure.blocks().size()) {
            house.completeBuilding();
            return;
        }

        MovingStructureData.Entry entry = structure.blocks().get(house.buildIndex);
        BlockPos target = house.targetOrigin(structure).offset(structure.rotateRelative(entry.relativePos(), house.structureFacing()));
        BlockState placedState = structure.rotateState(entry.state(), house.structureFacing());
        BlockState current = level.getBlockState(target);
        // Any other non-air block in the way stops the build. An already matching block is counted
        // as placed and skipped.
        if (!current.isAir() && !current.equals(placedState)) {
            house.stopBuilding();
            return;
        }
        if (current.isAir()) {
            house.placeEntry(target, placedState, entry);
        }
        house.buildIndex++;
        if (house.buildIndex >= structure.blocks().size()) {
            house.completeBuilding();
        } else {
            house.setChanged();
        }
    }

    /**
     * Moves items from the input slot into the box's material tally while the box reports missing
     * materials. Example: 64 stone offered and 10 accepted leaves 54 in the slot.
     */
    private void consumeExternalMaterialInput() {
        ItemStack input = items.get(MATERIAL_INPUT_SLOT);
        ItemStack box = items.get(CONTENT_SLOT);
        if (input.isEmpty() || !MovingBoxItem.isMaterialsInsufficient(box) || level == null) {
            return;
        }
        int accepted = MovingBoxItem.addMaterial(box, input, input.getCount(), level.registryAccess());
        if (accepted <= 0) {
            return;
        }

        input.shrink(accepted);
        if (input.isEmpty()) {
            items.set(MATERIAL_INPUT_SLOT, ItemStack.EMPTY);
        }
        setChanged();
    }

    /**
     * Cancels if the structure or corners are gone, or if the box is no longer empty of block,
     * structure and materials flag.
     */
    private void tickCollection(ServerLevel serverLevel) {
        if (collectionStructure == null || sourceFirst == null || sourceSecond == null) {
            cancelCollection();
            return;
        }
        ItemStack box = items.get(CONTENT_SLOT);
        if (!box.is(ModItems.MOVING_BOX.get()) || MovingBoxItem.hasBlock(box)
                || MovingBoxItem.hasStructure(box) || MovingBoxItem.hasBuildingMaterials(box)) {
            cancelCollection();
            return;
        }

        // Cells of the capture volume. Example: size 3×4×2 gives 24 cells to scan.
        int sizeX = collectionStructure.sizeX();
        int sizeY = collectionStructure.sizeY();
        int sizeZ = collectionStructure.sizeZ();
        int total = sizeX * sizeY * sizeZ;
        BlockPos origin = new BlockPos(
                Math.min(sourceFirst.getX(), sourceSecond.getX()),
                Math.min(sourceFirst.getY(), sourceSecond.getY()),
                Math.min(sourceFirst.getZ(), sourceSecond.getZ())
        );

        // 保存対象か掃除対象（流体・置換可能物・植物）のブロックを、上の層から1tickに1個だけ消す。
        while (collectionIndex < total) {
            int index = collectionIndex++;
            // x varies fastest, then z, then layers from the top down. Example: sizeX 3, sizeZ 2,
            // sizeY 4 and index 7 give x 1, z (7/3)%2 = 0 and y 4-1-(7/6) = 2.
            int x = index % sizeX;
            int z = (index / sizeX) % sizeZ;
            int y = sizeY - 1 - (index / (sizeX * sizeZ));
            BlockPos relative = new BlockPos(x, y, z);
            BlockPos target = origin.offset(relative);
            BlockState current = serverLevel.getBlockState(target);
            boolean saved = collectionSavedPositions.contains(relative.asLong());
            boolean cleanup = isCollectionCleanup(current);
            // Cells with nothing to remove are skipped within the same tick, so empty cells do not
            // cost ticks.
            if (!saved && !cleanup) {
                continue;
            }

            // Drops are suppressed so the captured blocks do not also produce items. The
            // known-shape flag skips neighbour shape updates.
            serverLevel.removeBlockEntity(target);
            serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(),
                    Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
            collectionRemoved++;
            setChanged();
            return;
        }

        // Reached once every cell has been scanned. If storing fails, the box keeps no structure
        // and no materials flag, but collection still ends with the region already cleared.
        if (MovingBoxItem.storeStructure(box, collectionStructure, serverLevel.registryAccess())) {
            MovingBoxItem.setBuildingMaterials(box, true);
        }
        collecting = false;
        collectionIndex = 0;
        collectionTotal = 0;
        collectionRemoved = 0;
        collectionStructure = null;
        pendingCollectionStructure = null;
        collectionSavedPositions.clear();
        setChanged();
    }

    /**
     * Blocks already removed are not restored.
     */
    private void cancelCollection() {
        collecting = false;
        collectionIndex = 0;
        collectionTotal = 0;
        collectionRemoved = 0;
        collectionStructure = null;
        pendingCollectionStructure = null;
        collectionSavedPositions.clear();
        setChanged();
    }

    private void rebuildCollectionPositions() {
        collectionSavedPositions.clear();
        if (collectionStructure == null) {
            return;
        }
        for (MovingStructureData.Entry entry : collectionStructure.blocks()) {
            collectionSavedPositions.add(entry.relativePos().asLong());
        }
    }

    /**
     * Starts from the saved entry count and adds non-saved cells that hold cleanup blocks.
     * Example: 20 entries plus 3 water cells gives 23. The world can change later, so actual
     * removals may differ from this count.
     */
    private int countCollectionTargets(ServerLevel level) {
        if (collectionStructure == null || sourceFirst == null || sourceSecond == null) {
            return 0;
        }
        int count = collectionSavedPositions.size();
        BlockPos origin = new BlockPos(
                Math.min(sourceFirst.getX(), sourceSecond.getX()),
                Math.min(sourceFirst.getY(), sourceSecond.getY()),
                Math.min(sourceFirst.getZ(), sourceSecond.getZ())
        );
        for (int y = 0; y < collectionStructure.sizeY(); y++) {
            for (int z = 0; z < collectionStructure.sizeZ(); z++) {
                for (int x = 0; x < collectionStructure.sizeX(); x++) {
                    BlockPos relative = new BlockPos(x, y, z);
                    if (!collectionSavedPositions.contains(relative.asLong())
                            && isCollectionCleanup(level.getBlockState(origin.offset(relative)))) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Cleanup covers non-air blocks that hold fluid, are replaceable, or are bushes. These are
     * cleared from the region even though they were not captured.
     */
    private static boolean isCollectionCleanup(BlockState state) {
        return !state.isAir()
                && (!state.getFluidState().isEmpty()
                || state.canBeReplaced()
                || state.getBlock() instanceof BushBlock);
    }

    /**
     * Rescans every entry from the start on each tick and places at most one block. complete stays
     * true only if every entry already matches. Entries whose item is not in the content slot are
     * passed over, so the build waits until that item is supplied.
     */
    private void tickPastedBuilding(MovingStructureData structure) {
        if (level == null) {
            return;
        }
        BlockPos origin = targetOrigin(structure);
        ItemStack supplied = items.get(CONTENT_SLOT);
        boolean complete = true;
        for (MovingStructureData.Entry entry : structure.blocks()) {
            BlockPos target = origin.offset(structure.rotateRelative(entry.relativePos(), structureFacing()));
            BlockState expected = structure.rotateState(entry.state(), structureFacing());
            BlockState current = level.getBlockState(target);
            if (current.equals(expected)) {
                continue;
            }
            complete = false;
            // A non-air, non-matching block anywhere stops the build.
            if (!current.isAir()) {
                stopBuilding();
                return;
            }
            if (!entry.consumesMaterial()) {
                // 素材を消費しない側（ベッドの頭側・二段ブロックの上半分）は、
                // 対になる側が既に置かれているときだけ置く。
                if (hasMaterialAnchor(target, expected)) {
                    placeEntry(target, expected, entry);
                    setChanged();
                    return;
                }
                continue;
            }
            ItemStack required = entry.requiredItem();
            // Matched by item only; components of the supplied stack are ignored. One item is
            // taken from the content slot per block.
            if (!required.isEmpty() && supplied.is(required.getItem())) {
                supplied.shrink(1);
                placeEntry(target, expected, entry);
                setChanged();
                return;
            }
        }
        if (complete) {
            completeBuilding();
        }
    }

    /**
     * A bed head needs its foot one block behind it, opposite its facing. An upper half needs the
     * same block's lower half directly below. Every other state, including a foot or a lower half,
     * returns false.
     */
    private boolean hasMaterialAnchor(BlockPos target, BlockState state) {
        if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART) && state.hasProperty(BedBlock.FACING)) {
            BedPart part = state.getValue(BedBlock.PART);
            if (part != BedPart.HEAD) {
                return false;
            }
            Direction facing = state.getValue(BedBlock.FACING);
            BlockState foot = level.getBlockState(target.relative(facing.getOpposite()));
            return foot.is(state.getBlock()) && foot.hasProperty(BedBlock.PART)
                    && foot.getValue(BedBlock.PART) == BedPart.FOOT;
        }
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            if (state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.UPPER) {
                return false;
            }
            BlockState lower = level.getBlockState(target.below());
            return lower.is(state.getBlock()) && lower.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && lower.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER;
        }
        return false;
    }

    /**
     * After the state is set, saved block-entity data is loaded into the newly created block
     * entity. If none exists at the target, the data is dropped.
     */
    private void placeEntry(BlockPos target, BlockState state, MovingStructureData.Entry entry) {
        level.setBlock(target, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (entry.blockEntityTag() != null) {
            BlockEntity blockEntity = level.getBlockEntity(target);
            if (blockEntity != null) {
                blockEntity.loadWithComponents(entry.blockEntityTag(), level.registryAccess());
                blockEntity.setChanged();
            }
        }
    }

    private void stopBuilding() {
        building = false;
        setChanged();
    }

    /**
     * Placement used the known-shape flag, so this pass recomputes each non-air block from its
     * neighbours with full updates, letting connecting blocks join up. It then discards whichever
     * source the build used: the box's structure, or the pasted one.
     */
    private void completeBuilding() {
        MovingStructureData completed = getPreviewStructure();
        if (completed != null && level != null) {
            BlockPos origin = targetOrigin(completed);
            for (MovingStructureData.Entry entry : completed.blocks()) {
                BlockPos target = origin.offset(completed.rotateRelative(entry.relativePos(), structureFacing()));
                BlockState current = level.getBlockState(target);
                if (!current.isAir()) {
                    BlockState updated = Block.updateFromNeighbourShapes(current, level, target);
                    level.setBlock(target, updated, Block.UPDATE_ALL);
                }
            }
        }
        building = false;
        buildIndex = 0;
        if (buildingFromBox) {
            MovingBoxItem.clearStructure(items.get(CONTENT_SLOT));
            placementStructure = null;
            pendingPlacementStructure = null;
        } else {
            portableStructure = null;
            pendingPortableStructure = null;
        }
        buildingFromBox = false;
        setChanged();
    }

    @Nullable
    public MovingStructureData getPlacementStructure() {
        resolvePlacementStructure();
        return placementStructure;
    }

    /**
     * Two cases. Once placed, the action is recovery and needs the box to lack its structure or
     * its materials flag. Otherwise it needs the materials flag, a non-empty structure and, under
     * CAUTIOUS only, a clear target.
     */
    public boolean canRunPlacementAction() {
        resolvePlacementStructure();
        if (!placementMode || isPlacementBusy() || !hasVillager()) {
            return false;
        }
        ItemStack box = items.get(CONTENT_SLOT);
        if (!box.is(ModItems.MOVING_BOX.get()) || MovingBoxItem.hasBlock(box)) {
            return false;
        }
        if (placementPlaced) {
            return !MovingBoxItem.hasStructure(box) || !MovingBoxItem.hasBuildingMaterials(box);
        }
        return MovingBoxItem.hasBuildingMaterials(box)
                && placementStructure != null
                && !placementStructure.isEmpty()
                && (placementPolicy != PLACEMENT_CAUTIOUS || isPlacementTargetClear());
    }

    public boolean runPlacementAction() {
        if (!canRunPlacementAction()) {
            return false;
        }
        // Recovery when the structure is out, otherwise a fresh placement. possibleSkipped is
        // cleared only for a fresh placement, because recovery still needs it.
        if (placementPlaced) {
            placementRecovering = true;
        } else {
            placementBuilding = true;
            possibleSkipped.clear();
        }
        placementIndex = 0;
        previewVisible = false;
        setChanged();
        return true;
    }

    /**
     * Fails as soon as one target cannot be replaced, per canReplaceForPlacement.
     */
    private boolean isPlacementTargetClear() {
        if (level == null || placementStructure == null) {
            return false;
        }
        BlockPos origin = targetOrigin(placementStructure);
        for (MovingStructureData.Entry entry : placementStructure.blocks()) {
            BlockPos target = origin.offset(placementStructure.rotateRelative(entry.relativePos(), structureFacing()));
            if (!canReplaceForPlacement(level, target, level.getBlockState(target))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasPlacementConflict() {
        resolvePlacementStructure();
        return placementStructure != null && !isPlacementTargetClear();
    }

    /**
     * Places one entry per tick. Without a structure or a villager it just stops, and
     * placementPlaced stays false.
     */
    private void tickPlacement(ServerLevel serverLevel) {
        if (placementStructure == null || !hasVillager()) {
            placementBuilding = false;
            setChanged();
            return;
        }
        if (placementIndex >= placementStructure.blocks().size()) {
            finishPlacement();
            return;
        }
        MovingStructureData.Entry entry = placementStructure.blocks().get(placementIndex);
        BlockPos target = targetOrigin(placementStructure).offset(placementStructure.rotateRelative(entry.relativePos(), structureFacing()));
        BlockState current = serverLevel.getBlockState(target);
        if (!canReplaceForPlacement(serverLevel, target, current)) {
            // CAUTIOUS halts here and leaves already placed blocks standing. The same index is
            // retried on the next run.
            if (placementPolicy == PLACEMENT_CAUTIOUS) {
                placementBuilding = false;
                setChanged();
                return;
            }
            if (placementPolicy == PLACEMENT_POSSIBLE) {
                possibleSkipped.add(entry.relativePos().asLong());
                placementIndex++;
                if (placementIndex >= placementStructure.blocks().size()) {
                    finishPlacement();
                } else {
                    setChanged();
                }
                return;
            }
            // FORCE skips unbreakable blocks and records them. Any other blocker is broken without
            // drops.
            if (current.getDestroySpeed(serverLevel, target) < 0.0F) {
                possibleSkipped.add(entry.relativePos().asLong());
                placementIndex++;
                if (placementIndex >= placementStructure.blocks().size()) {
                    finishPlacement();
                } else {
                    setChanged();
                }
                return;
            }
            serverLevel.destroyBlock(target, false);
        } else if (!current.isAir()) {
            serverLevel.destroyBlock(target, false);
        }
        placeEntry(target, placementStructure.rotateState(entry.state(), structureFacing()), entry);
        placementIndex++;
        if (placementIndex >= placementStructure.blocks().size()) {
            finishPlacement();
        } else {
            setChanged();
        }
    }

    /**
     * Recomputes neighbour shapes as completeBuilding does, then marks the structure as placed and
     * clears the box's materials flag. The box keeps its structure so recovery can update it.
     */
    private void finishPlacement() {
        if (level != null && placementStructure != null) {
            BlockPos origin = targetOrigin(placementStructure);
            for (MovingStructureData.Entry entry : placementStructure.blocks()) {
                BlockPos target = origin.offset(placementStructure.rotateRelative(entry.relativePos(), structureFacing()));
                BlockState current = level.getBlockState(target);
                if (!current.isAir()) {
                    level.setBlock(target, Block.updateFromNeighbourShapes(current, level, target), Block.UPDATE_ALL);
                }
            }
        }
        placementBuilding = false;
        placementPlaced = true;
        placementIndex = 0;
        MovingBoxItem.setBuildingMaterials(items.get(CONTENT_SLOT), false);
        setChanged();
    }

    /**
     * Lifts one placed block per tick back into the structure. It reads the block now in the
     * world, so state and block-entity changes made while placed are carried into the box.
     */
    private void tickRecovery(ServerLevel serverLevel) {
        if (placementStructure == null || !hasVillager()) {
            placementRecovering = false;
            setChanged();
            return;
        }
        if (placementIndex >= placementStructure.blocks().size()) {
            finishRecovery(serverLevel);
            return;
        }
        MovingStructureData.Entry entry = placementStructure.blocks().get(placementIndex);
        if (possibleSkipped.contains(entry.relativePos().asLong())) {
            placementIndex++;
            if (placementIndex >= placementStructure.blocks().size()) {
                finishRecovery(serverLevel);
            } else {
                setChanged();
            }
            return;
        }
        BlockPos target = targetOrigin(placementStructure).offset(placementStructure.rotateRelative(entry.relativePos(), structureFacing()));
        BlockState current = serverLevel.getBlockState(target);
        // Air, unbreakable blocks and blocks without an item form (flower pots excepted)
        // are dropped from the structure instead of being recovered.
        if (current.isAir() || current.getDestroySpeed(serverLevel, target) < 0.0F
                || (current.getBlock().asItem() == Items.AIR && !(current.getBlock() instanceof FlowerPotBlock))) {
            // The index is not advanced: removing the entry shifts the next one into
            // placementIndex.
            List<MovingStructureData.Entry> remaining = new ArrayList<>(placementStructure.blocks());
            remaining.remove(placementIndex);
            placementStructure = placementStructure.withBlocks(remaining);
            pendingPlacementStructure = null;
            setChanged();
            return;
        }
        CompoundTag blockEntityTag = null;
        BlockEntity blockEntity = serverLevel.getBlockEntity(target);
        if (blockEntity != null) {
            blockEntityTag = blockEntity.saveWithoutMetadata(serverLevel.registryAccess());
        }
        List<MovingStructureData.Entry> updated = new ArrayList<>(placementStructure.blocks());
        updated.set(
                placementIndex,
                new MovingStructureData.Entry(
                        entry.relativePos(),
                        placementStructure.unrotateState(current, structureFacing()),
                        blockEntityTag
                )
        );
        placementStructure = placementStructure.withBlocks(updated);
        pendingPlacementStructure = null;
        // Removed without drops and with no shape updates, as in collection.
        serverLevel.removeBlockEntity(target);
        serverLevel.setBlock(target, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS);
        placementIndex++;
        setChanged();
    }

    /**
     * If every entry was dropped, the box's structure is cleared; otherwise the updated one
     * replaces it. All placement state resets, so a new placement can start.
     */
    private void finishRecovery(ServerLevel serverLevel) {
        ItemStack box = items.get(CONTENT_SLOT);
        if (placementStructure == null || placementStructure.isEmpty()) {
            MovingBoxItem.clearStructure(box);
        } else {
            MovingBoxItem.updateStoredStructure(box, placementStructure, serverLevel.registryAccess(), true);
        }
        placementRecovering = false;
        placementPlaced = false;
        placementIndex = 0;
        pendingPlacementStructure = null;
        possibleSkipped.clear();
        setChanged();
    }

    /**
     * Air is always replaceable, and unbreakable blocks (negative destroy speed) never are.
     * Otherwise a block qualifies if it is replaceable, holds fluid or has no collision shape.
     */
    private static boolean canReplaceForPlacement(Level level, BlockPos pos, BlockState state) {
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

    /**
     * True for a non-air block that placement would overwrite. Outside placement mode it is false.
     */
    public boolean isReplaceablePlacementWarning(BlockPos pos) {
        if (!placementMode || level == null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && canReplaceForPlacement(level, pos, state);
    }

    /**
     * Priority: placement mode shows the placement structure. Capture mode shows nothing. GUI mode
     * 3 shows the placement structure, and any other mode shows the pasted structure.
     */
    @Nullable
    public MovingStructureData getPreviewStructure() {
        if (placementMode) {
            return getPlacementStructure();
        }

        if (captureMode) {
            return null;
        }
        if (guiMode == 3) {
            return getPlacementStructure();
        }
        resolvePortableStructure();
        return portableStructure;
    }

    /**
     * Puts the structure's minimum corner on the house's rear side, centred across it, at the
     * house's height. Example: house at x 10 facing north with width 5 gives x 8, z + 1, spanning
     * x 8..12. The pivot then shifts it.
     */
    public BlockPos targetOrigin(MovingStructureData structure) {
        Direction baseFacing = facing();
        Direction rear = baseFacing.getOpposite();
        Direction transformedFacing = structureFacing();
        int width = structure.rotatedSizeX(transformedFacing);
        int depth = structure.rotatedSizeZ(transformedFacing);
        BlockPos pos = switch (rear) {
            // 背面側の中央を基準にし、ピボット分だけ右方向と上方向へずらす。
            case NORTH -> new BlockPos(worldPosition.getX() - width / 2, worldPosition.getY(), worldPosition.getZ() - depth);
            case SOUTH -> new BlockPos(worldPosition.getX() - width / 2, worldPosition.getY(), worldPosition.getZ() + 1);
            case WEST -> new BlockPos(worldPosition.getX() - width, worldPosition.getY(), worldPosition.getZ() - depth / 2);
            case EAST -> new BlockPos(worldPosition.getX() + 1, worldPosition.getY(), worldPosition.getZ() - depth / 2);
            // Reached only for up or down, which falls back to the house position.
            default -> worldPosition;
        };
        Direction right = baseFacing.getClockWise();
        return pos.relative(right, pivotHorizontal).above(pivotVertical);
    }

    /**
     * In placement mode the check is skipped while placement builds and is never cached. Otherwise
     * the full scan runs at most once per game tick, and setChanged clears the cache.
     */
    public boolean isTargetClear() {
        MovingStructureData structure = getPreviewStructure();
        if (structure == null || level == null) {
            return false;
        }
        if (placementMode) {
            // 設置中は自分で置いたブロックを衝突として扱わない。
            return placementBuilding || isPlacementTargetClear();
        }
        if (building) {
            // 建築中は既に置いたブロックを衝突として扱わない。
            return true;
        }
        long gameTime = level.getGameTime();
        if (targetClearCheckedAt != gameTime) {
            cachedTargetClear = isTargetClear(structure);
            targetClearCheckedAt = gameTime;
        }
        return cachedTargetClear;
    }

    /**
     * With a pasted structure, blocks that already match count as clear so a stopped build can
     * resume. Without one, any non-air target fails.
     */
    private boolean isTargetClear(MovingStructureData structure) {
        if (level == null) {
            return false;
        }

        resolvePortableStructure();
        boolean allowMatchingBlocks = portableStructure != null;
        BlockPos origin = targetOrigin(structure);
        for (MovingStructureData.Entry entry : structure.blocks()) {
            BlockPos target = origin.offset(structure.rotateRelative(entry.relativePos(), structureFacing()));
            BlockState current = level.getBlockState(target);
            BlockState expected = structure.rotateState(entry.state(), structureFacing());
            if (!current.isAir() && !(allowMatchingBlocks && current.equals(expected))) {
                return false;
            }
        }
        return true;
    }

    private Direction facing() {
        BlockState state = getBlockState();
        // Falls back to SOUTH when the block state has no facing property.
        return state.hasProperty(MachineHouseBlock.FACING) ? state.getValue(MachineHouseBlock.FACING) : Direction.SOUTH;
    }

    public Direction structureFacing() {
        Direction result = facing();
        // Rotation applies only outside capture, and only in placement mode or GUI modes 0 and 3.
        // Example: facing north with rotation 2 gives south.
        if (captureMode || (!placementMode && guiMode != 0 && guiMode != 3)) {
            return result;
        }
        for (int index = 0; index < pivotRotation; index++) {
            result = result.getClockWise();
        }
        return result;
    }

    /**
     * The input slot takes only materials the box still misses. Other slots follow the manual
     * rules in canPlaceItem.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        if (slot == MATERIAL_INPUT_SLOT) {
            return isAcceptedExternalMaterial(stack);
        }
        return canPlaceItem(slot, stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // The input slot can always be emptied. Among the other slots, only the content slot can
        // ever be taken from.
        if (slot == MATERIAL_INPUT_SLOT) {
            return true;
        }
        resolvePortableStructure();
        if (slot != CONTENT_SLOT) {
            return false;
        }
        // In placement mode the box stays put while busy or while its structure is placed.
        if (placementMode) {
            return !isPlacementBusy() && !placementPlaced;
        }
        if (captureMode) {
            // キャプチャモード中は構造を格納済みの箱だけ取り出せる。
            return MovingBoxItem.hasStructure(stack);
        }
        // Without a pasted structure any moving box can be taken unless a box build is running;
        // with one, items still required stay and anything else may be pulled.
        if (portableStructure == null) {
            return !building && stack.is(ModItems.MOVING_BOX.get());
        }
        return !isRequiredMaterial(stack);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        resolvePortableStructure();
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        if (slot == MATERIAL_INPUT_SLOT) {
            return isAcceptedExternalMaterial(stack);
        }
        if (slot != CONTENT_SLOT) {
            return false;
        }
        // Placement mode takes any box without a block when idle. While placed, it takes only a
        // box without a structure.
        if (placementMode) {
            if (isPlacementBusy() || !stack.is(ModItems.MOVING_BOX.get()) || MovingBoxItem.hasBlock(stack)) {
                return false;
            }
            return placementPlaced ? !MovingBoxItem.hasStructure(stack) : true;
        }
        if (captureMode) {
            // Capture mode accepts only a fully empty box, and never during a build or collection.
            return !building && !collecting && stack.is(ModItems.MOVING_BOX.get())
                    && !MovingBoxItem.hasBlock(stack) && !MovingBoxItem.hasStructure(stack)
                    && !MovingBoxItem.hasBuildingMaterials(stack);
        }
        if (portableStructure == null && !building) {
            return stack.is(ModItems.MOVING_BOX.get()) && !MovingBoxItem.hasBlock(stack)
                    && !MovingBoxItem.hasStructure(stack);
        }
        // During a box build the content slot accepts nothing.
        if (portableStructure == null) {
            return false;
        }
        // With a pasted structure, the content slot accepts only items the remaining build still
        // needs.
        return isRequiredMaterial(stack);
    }

    /**
     * Exact item and components must match a requirement with a positive missing count.
     */
    private boolean isAcceptedExternalMaterial(ItemStack supplied) {
        if (supplied.isEmpty() || level == null) {
            return false;
        }
        ItemStack box = items.get(CONTENT_SLOT);
        if (!MovingBoxItem.isMaterialsInsufficient(box)) {
            return false;
        }
        return MovingBoxItem.getMaterialRequirements(box, level.registryAccess()).stream()
                .anyMatch(requirement -> requirement.missing() > 0
                        && ItemStack.isSameItemSameComponents(requirement.stack(), supplied));
    }

    /**
     * Matches by item alone against getRequiredMaterials.
     */
    private boolean isRequiredMaterial(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        for (RequiredMaterial material : getRequiredMaterials()) {
            if (stack.is(material.stack().getItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts one item per material-consuming entry, from buildIndex onward, whose target does not
     * already match. LinkedHashMap keeps first-seen order. Example: three planks entries missing
     * and one glass gives [planks×3, glass×1]. With no level, every entry counts.
     */
    public List<RequiredMaterial> getRequiredMaterials() {
        resolvePortableStructure();
        if (portableStructure == null) {
            return List.of();
        }
        Map<Item, Integer> counts = new LinkedHashMap<>();
        Map<Item, ItemStack> examples = new LinkedHashMap<>();
        BlockPos origin = targetOrigin(portableStructure);
        for (int i = Math.max(0, buildIndex); i < portableStructure.blocks().size(); i++) {
            MovingStructureData.Entry entry = portableStructure.blocks().get(i);
            if (!entry.consumesMaterial()) {
                continue;
            }
            BlockPos target = origin.offset(portableStructure.rotateRelative(entry.relativePos(), structureFacing()));
            BlockState expected = portableStructure.rotateState(entry.state(), structureFacing());
            if (level == null || !level.getBlockState(target).equals(expected)) {
                ItemStack required = entry.requiredItem();
                if (!required.isEmpty()) {
                    examples.putIfAbsent(required.getItem(), required.copyWithCount(1));
                    counts.merge(required.getItem(), 1, Integer::sum);
                }
            }
        }
        List<RequiredMaterial> result = new ArrayList<>(counts.size());
        examples.forEach((item, stack) -> result.add(new RequiredMaterial(stack, counts.get(item))));
        return result;
    }

    public record RequiredMaterial(ItemStack stack, int count) {
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean(CAPTURE_MODE_TAG, captureMode);
        if (sourceFirst != null) {
            tag.putLong(SOURCE_FIRST_TAG, sourceFirst.asLong());
        }
        if (sourceSecond != null) {
            tag.putLong(SOURCE_SECOND_TAG, sourceSecond.asLong());
        }
        // Precedence: pending bytes, then a pending compound, then freshly compressed data. A
        // compression failure or an oversized payload leaves the key out of the tag.
        if (pendingPortableStructure != null) {
            // 未復号の圧縮データを再保存するときはNBT変換も再圧縮も行わない。
            tag.putByteArray(PORTABLE_STRUCTURE_TAG, pendingPortableStructure);
        } else if (pendingPortableStructureTag != null) {
            tag.put(PORTABLE_STRUCTURE_TAG, pendingPortableStructureTag.copy());
        } else if (portableStructure != null && level != null) {
            try {
                byte[] bytes = portableStructure.toCompressedBytes(level.registryAccess());
                // Payloads above 4194304 bytes are not written.
                if (bytes.length <= 4194304) {
                    tag.putByteArray(PORTABLE_STRUCTURE_TAG, bytes);
                }
            } catch (IOException ignored) {
            }
        }
        tag.putBoolean(BUILDING_TAG, building);
        tag.putBoolean(BUILDING_FROM_BOX_TAG, buildingFromBox);
        tag.putInt(BUILD_INDEX_TAG, buildIndex);
        tag.putBoolean(PREVIEW_VISIBLE_TAG, previewVisible);
        tag.putBoolean(PLACEMENT_MODE_TAG, placementMode);
        tag.putBoolean(PLACEMENT_PLACED_TAG, placementPlaced);
        tag.putBoolean(PLACEMENT_BUILDING_TAG, placementBuilding);
        tag.putBoolean(PLACEMENT_RECOVERING_TAG, placementRecovering);
        tag.putInt(PLACEMENT_INDEX_TAG, placementIndex);
        // Unlike the pasted structure, placement and collection structures have no size limit.
        if (pendingPlacementStructure != null) {
            tag.putByteArray(PLACEMENT_STRUCTURE_TAG, pendingPlacementStructure);
        } else if (placementStructure != null && level != null) {
            try {
                tag.putByteArray(PLACEMENT_STRUCTURE_TAG, placementStructure.toCompressedBytes(level.registryAccess()));
            } catch (IOException ignored) {
            }
        }
        tag.putBoolean(COLLECTING_TAG, collecting);
        tag.putInt(COLLECTION_INDEX_TAG, collectionIndex);
        tag.putInt(COLLECTION_TOTAL_TAG, collectionTotal);
        tag.putInt(COLLECTION_REMOVED_TAG, collectionRemoved);
        tag.putInt(GUI_MODE_TAG, guiMode);
        tag.putInt(PIVOT_HORIZONTAL_TAG, pivotHorizontal);
        tag.putInt(PIVOT_VERTICAL_TAG, pivotVertical);
        tag.putInt(PIVOT_ROTATION_TAG, pivotRotation);
        tag.putInt(PLACEMENT_POLICY_TAG, placementPolicy);
        // Left out when empty. On load a missing key reads as an empty array.
        if (!possibleSkipped.isEmpty()) {
            tag.putLongArray(POSSIBLE_SKIPPED_TAG,
                    possibleSkipped.stream().mapToLong(Long::longValue).toArray());
        }
        if (pendingCollectionStructure != null) {
            tag.putByteArray(COLLECTION_STRUCTURE_TAG, pendingCollectionStructure);
        } else if (collectionStructure != null && level != null) {
            try {
                tag.putByteArray(COLLECTION_STRUCTURE_TAG, collectionStructure.toCompressedBytes(level.registryAccess()));
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        captureMode = tag.getBoolean(CAPTURE_MODE_TAG);
        sourceFirst = tag.contains(SOURCE_FIRST_TAG) ? BlockPos.of(tag.getLong(SOURCE_FIRST_TAG)) : null;
        sourceSecond = tag.contains(SOURCE_SECOND_TAG) ? BlockPos.of(tag.getLong(SOURCE_SECOND_TAG)) : null;
        // Type 7 is an NBT byte array and 10 a compound. With a level the compound form is decoded
        // now and re-encoded, so it is saved back as bytes; without one it is kept until a level
        // is available.
        if (tag.contains(PORTABLE_STRUCTURE_TAG, Tag.TAG_BYTE_ARRAY)) {
            // Keep the compressed payload; it is decoded once a level is available.
            pendingPortableStructure = tag.getByteArray(PORTABLE_STRUCTURE_TAG);
        } else if (tag.contains(PORTABLE_STRUCTURE_TAG, Tag.TAG_COMPOUND) && level != null) {
            portableStructure = MovingStructureData.load(tag.getCompound(PORTABLE_STRUCTURE_TAG), level.registryAccess(), true);
            try {
                pendingPortableStructure = portableStructure == null ? null : portableStructure.toCompressedBytes(level.registryAccess());
            } catch (IOException ignored) {
                pendingPortableStructure = null;
            }
        } else {
            pendingPortableStructure = null;
        }
        // The compound is only kept when there is no level to decode it with.
        pendingPortableStructureTag = tag.contains(PORTABLE_STRUCTURE_TAG, Tag.TAG_COMPOUND) && level == null
                ? tag.getCompound(PORTABLE_STRUCTURE_TAG) : null;
        // Clears the decoded structure unless it was just loaded from a compound, so the resolve
        // call below decodes pending data afresh.
        if (!tag.contains(PORTABLE_STRUCTURE_TAG, Tag.TAG_COMPOUND) || level == null) {
            portableStructure = null;
        }
        resolvePortableStructure();
        building = tag.getBoolean(BUILDING_TAG);
        buildingFromBox = tag.getBoolean(BUILDING_FROM_BOX_TAG);
        // Negative saved indices clamp to 0.
        buildIndex = Math.max(0, tag.getInt(BUILD_INDEX_TAG));
        // A tag without the key defaults to a visible preview.
        previewVisible = !tag.contains(PREVIEW_VISIBLE_TAG) || tag.getBoolean(PREVIEW_VISIBLE_TAG);
        placementMode = tag.getBoolean(PLACEMENT_MODE_TAG);
        placementPlaced = tag.getBoolean(PLACEMENT_PLACED_TAG);
        placementBuilding = tag.getBoolean(PLACEMENT_BUILDING_TAG);
        placementRecovering = tag.getBoolean(PLACEMENT_RECOVERING_TAG);
        placementIndex = Math.max(0, tag.getInt(PLACEMENT_INDEX_TAG));
        pendingPlacementStructure = tag.contains(PLACEMENT_STRUCTURE_TAG, Tag.TAG_BYTE_ARRAY)
                ? tag.getByteArray(PLACEMENT_STRUCTURE_TAG) : null;
        // Cleared so resolvePlacementStructure re-decodes the saved bytes, or falls back to the
        // box's structure when none are saved.
        placementStructure = null;
        resolvePlacementStructure();
        collecting = tag.getBoolean(COLLECTING_TAG);
        collectionIndex = Math.max(0, tag.getInt(COLLECTION_INDEX_TAG));
        collectionTotal = Math.max(0, tag.getInt(COLLECTION_TOTAL_TAG));
        collectionRemoved = Math.max(0, tag.getInt(COLLECTION_REMOVED_TAG));
        guiMode = tag.contains(GUI_MODE_TAG) ? Math.max(-1, Math.min(3, tag.getInt(GUI_MODE_TAG))) : -1;
        // The real bounds depend on the decoded structure, so a fixed ±64 range limits saved
        // values here.
        pivotHorizontal = Mth.clamp(tag.getInt(PIVOT_HORIZONTAL_TAG), -64, 64);
        pivotVertical = Mth.clamp(tag.getInt(PIVOT_VERTICAL_TAG), -64, 64);
        // floorMod keeps negative values in range, so -1 becomes 3.
        pivotRotation = Math.floorMod(tag.getInt(PIVOT_ROTATION_TAG), 4);
        // When no policy key exists, the boolean key selects FORCE or CAUTIOUS.
        placementPolicy = tag.contains(PLACEMENT_POLICY_TAG) ? Mth.clamp(tag.getInt(PLACEMENT_POLICY_TAG), 0, 2)
                : (tag.getBoolean(FORCE_PLACEMENT_TAG) ? PLACEMENT_FORCE : PLACEMENT_CAUTIOUS);
        possibleSkipped.clear();
        for (long skipped : tag.getLongArray(POSSIBLE_SKIPPED_TAG)) {
            possibleSkipped.add(skipped);
        }
        pendingCollectionStructure = tag.contains(COLLECTION_STRUCTURE_TAG, Tag.TAG_BYTE_ARRAY)
                ? tag.getByteArray(COLLECTION_STRUCTURE_TAG) : null;
        collectionStructure = null;
        resolveCollectionStructure();
    }

    /**
     * Pending data is used once. A decode failure leaves the structure null and discards the
     * bytes, and the bytes take precedence over the compound.
     */
    private void resolvePortableStructure() {
        if (portableStructure == null && pendingPortableStructure != null && level != null) {
            try {
                portableStructure = MovingStructureData.fromCompressedBytes(pendingPortableStructure, level.registryAccess(), true);
            } catch (IOException | RuntimeException ignored) {
                portableStructure = null;
            }
            pendingPortableStructure = null;
        }
        if (portableStructure == null && pendingPortableStructureTag != null && level != null) {
            portableStructure = MovingStructureData.load(pendingPortableStructureTag, level.registryAccess(), true);
            pendingPortableStructureTag = null;
        }
    }

    /**
     * Without pending bytes and while not placed, the structure is read from the box. While placed
     * it is never replaced from the box.
     */
    private void resolvePlacementStructure() {
        if (placementStructure == null && pendingPlacementStructure != null && level != null) {
            try {
                placementStructure = MovingStructureData.fromCompressedBytes(
                        pendingPlacementStructure, level.registryAccess(), false);
            } catch (IOException | RuntimeException ignored) {
                placementStructure = null;
            }
            pendingPlacementStructure = null;
        }
        if (placementStructure == null && !placementPlaced && level != null) {
            ItemStack box = items.get(CONTENT_SLOT);
            if (box.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(box)) {
                placementStructure = MovingBoxItem.getStructure(box, level.registryAccess());
            }
        }
    }

    /**
     * Rebuilds the saved-position set after decoding, since that set is not stored.
     */
    private void resolveCollectionStructure() {
        if (collectionStructure == null && pendingCollectionStructure != null && level != null) {
            try {
                collectionStructure = MovingStructureData.fromCompressedBytes(
                        pendingCollectionStructure, level.registryAccess(), false);
            } catch (IOException | RuntimeException ignored) {
                collectionStructure = null;
            }
            pendingCollectionStructure = null;
            rebuildCollectionPositions();
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // 収集中の理想形状はサーバーtickにだけ必要なので同期データから外す。
        tag.remove(COLLECTION_STRUCTURE_TAG);
        return tag;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // When the box changes while no placement is out and nothing is busy or collecting, the
        // placement structure is re-read from the new box.
        super.setItem(slot, stack);
        if (slot == CONTENT_SLOT && !placementPlaced && !isPlacementBusy() && !collecting) {
            placementStructure = null;
            pendingPlacementStructure = null;
            resolvePlacementStructure();
        }
    }

    /**
     * Both removal paths pass the taken box through prepareBoxForExtraction.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = super.removeItem(slot, amount);
        if (slot == CONTENT_SLOT) {
            prepareBoxForExtraction(stack);
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = super.removeItemNoUpdate(slot);
        if (slot == CONTENT_SLOT) {
            prepareBoxForExtraction(stack);
        }
        return stack;
    }

    /**
     * A box with a structure, no materials flag and materials not reported as insufficient has its
     * structure cleared. All placement state also resets. After finishPlacement this leaves the
     * placed blocks in the world and ends any chance of recovery.
     */
    public void prepareBoxForExtraction(ItemStack stack) {
        if (MovingBoxItem.hasStructure(stack) && !MovingBoxItem.hasBuildingMaterials(stack)
                && !MovingBoxItem.isMaterialsInsufficient(stack)) {
            MovingBoxItem.clearStructure(stack);
            placementPlaced = false;
            placementBuilding = false;
            placementRecovering = false;
            placementIndex = 0;
            placementStructure = null;
            pendingPlacementStructure = null;
            previewVisible = false;
            setChanged();
        }
    }

    public void prepareContentsForExternalRemoval() {
        prepareBoxForExtraction(items.get(CONTENT_SLOT));
    }

    /**
     * Drops decoded and pending structures and hides the preview before the base class marks the
     * entity removed.
     */
    @Override
    public void setRemoved() {
        previewVisible = false;
        portableStructure = null;
        pendingPortableStructure = null;
        placementStructure = null;
        pendingPlacementStructure = null;
        super.setRemoved();
    }

    @Override
    public void setChanged() {
        // Any change invalidates the per-tick clear-target cache.
        targetClearCheckedAt = Long.MIN_VALUE;
        super.setChanged();
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Opens the materials menu when GUI mode 2 is active outside capture and the box reports
        // missing materials; otherwise the main menu.
        if (shouldOpenMaterialsMenu()) {
            return new MovingBoxMaterialsMenu(containerId, inventory, this, worldPosition);
        }
        return new MovingHouseMenu(containerId, inventory, this, worldPosition);
    }
}
