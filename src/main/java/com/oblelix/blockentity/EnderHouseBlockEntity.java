/*
 * Joins a machine house to a shared network named by two keywords, so houses with the same key
 * pass items, fluids and redstone through EnderHouseRuntimeNetwork and EnderHouseSavedData, and
 * rotation through OptionalCreateIntegration. Each of the six local faces holds a resource code
 * and a transfer code, and world sides are turned into local faces through the block's FACING
 * before these arrays are read. The server tick re-registers the endpoint when the key changes,
 * writes neighbour redstone into saved data, recomputes outputs and ticks rotation. Container
 * slots 1 to 5 and the per-side handlers forward to the network under the current key and refuse
 * everything while unlinked.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.EnderHouseRuntimeNetwork;
import com.oblelix.util.EnderHouseSavedData;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnderHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 6;
    public static final int FACE_COUNT = 6;

    /**
     * Resource codes stored per local face in faceResources and saved as plain ints, so changing
     * their values changes how saved worlds load; RESOURCE_COUNT is the bound that clamp uses.
     */
    public static final int RESOURCE_DISABLED = 0;
    public static final int RESOURCE_ITEM = 1;
    public static final int RESOURCE_FLUID = 2;
    public static final int RESOURCE_REDSTONE = 3;
    public static final int RESOURCE_ROTATION = 4;
    public static final int RESOURCE_COUNT = 5;

    /**
     * Transfer codes stored per local face in faceTransfers; TRANSFER_COUNT is the clamp bound, so
     * a saved 5 loads as TRANSFER_BOTH.
     */
    public static final int TRANSFER_INPUT = 0;
    public static final int TRANSFER_OUTPUT = 1;
    public static final int TRANSFER_BOTH = 2;
    public static final int TRANSFER_COUNT = 3;

    /**
     * Indexed by local face ordinal, not world side, so the configuration turns with the block
     * when FACING changes.
     */
    private final int[] faceResources = new int[FACE_COUNT];
    private final int[] faceTransfers = new int[FACE_COUNT];
    /**
     * Strength this house last wrote into saved data for each local input face, so
     * updateRedstoneInputs can clear only faces that still hold a non-zero entry.
     */
    private final int[] lastInputSignals = new int[FACE_COUNT];
    /**
     * Cached output per local face; syncOutputSignals compares against it and notifies neighbours
     * only when some value changes.
     */
    private final int[] lastOutputSignals = new int[FACE_COUNT];
    /**
     * Built once per world side and indexed by world side ordinal; each handler turns its side
     * into a local face on every call, so later rotation or reconfiguration needs no rebuild.
     */
    private final IFluidHandler[] fluidHandlers = createFluidHandlers();
    private final IItemHandlerModifiable[] itemHandlers = createItemHandlers();

    /**
     * Container indices exposed to sided automation; index n maps to network transit slot n - 1.
     */
    private static final int[] TRANSIT_ITEM_SLOTS = new int[] {1, 2, 3, 4, 5};
    private static final int[] NO_ITEM_SLOTS = new int[0];

    /**
     * Key under which this position is currently registered in EnderHouseRuntimeNetwork, or null;
     * it can lag the keywords until refreshNetworkRegistration runs.
     */
    @Nullable private String registeredNetworkKey;
    private String firstKeyword = "";
    private String secondKeyword = "";
    /**
     * Draft keywords hold what the menu is editing; they take effect only when link copies new
     * keywords in.
     */
    private String draftFirstKeyword = "";
    private String draftSecondKeyword = "";

    public EnderHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ENDER_HOUSE.get(), MachineHouseType.ENDER, pos, state, SLOT_COUNT);
    }

    /**
     * Order matters: registration must match the key before redstone is written under it, and
     * outputs are recomputed after this house's own inputs are stored.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, EnderHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel)) {
            return;
        }

        blockEntity.refreshNetworkRegistration();
        blockEntity.updateRedstoneInputs();
        blockEntity.syncOutputSignals();
        OptionalCreateIntegration.tickRotation(blockEntity);
    }

    public int getFaceResource(Direction face) {
        return faceResources[face.ordinal()];
    }

    public int getFaceTransfer(Direction face) {
        return faceTransfers[face.ordinal()];
    }

    public String getNetworkKey() {
        return getLinkKey();
    }

    public String getFirstKeyword() {
        return firstKeyword;
    }

    public String getSecondKeyword() {
        return secondKeyword;
    }

    public String getDraftFirstKeyword() {
        return draftFirstKeyword;
    }

    public String getDraftSecondKeyword() {
        return draftSecondKeyword;
    }

    /**
     * Changes only the drafts; the active link and network registration stay as they are until
     * link is called.
     */
    public void setDraftKeywords(String first, String second) {
        this.draftFirstKeyword = sanitize(first);
        this.draftSecondKeyword = sanitize(second);
        setChanged();
    }

    /**
     * Linking needs both a villager and at least one non-empty keyword; losing the villager
     * unlinks without touching the stored keywords.
     */
    public boolean hasLink() {
        return hasVillager() && (!firstKeyword.isEmpty() || !secondKeyword.isEmpty());
    }

    protected String getLinkKey() {
        return EnderHouseSavedData.key(firstKeyword, secondKeyword);
    }

    /**
     * Returns a handler only on a linked house whose local face is set to fluid; the array is
     * indexed by world side because each handler resolves its own local face.
     */
    @Nullable
    public IFluidHandler getFluidHandler(@Nullable Direction worldSide) {
        if (worldSide == null || !hasLink()) {
            return null;
        }

        Direction localFace = worldToLocal(worldSide);
        return faceResources[localFace.ordinal()] == RESOURCE_FLUID ? fluidHandlers[worldSide.ordinal()] : null;
    }

    @Override
    @Nullable
    public IItemHandlerModifiable getItemHandler(@Nullable Direction worldSide) {
        if (worldSide == null || !hasLink()) {
            return null;
        }

        Direction localFace = worldToLocal(worldSide);
        return faceResources[localFace.ordinal()] == RESOURCE_ITEM ? itemHandlers[worldSide.ordinal()] : null;
    }

    /**
     * Transit slots 1 to 5 map to network slots 0 to 4, so slot 3 reads network slot 2; on the
     * client or while unlinked they read as empty, and other slots use the superclass storage.
     */
    @Override
    public ItemStack getItem(int slot) {
        if (isTransitItemSlot(slot)) {
            if (!(level instanceof ServerLevel serverLevel) || !hasLink()) {
                return ItemStack.EMPTY;
            }
            return EnderHouseRuntimeNetwork.getItem(serverLevel.getServer(), getLinkKey(), slot - 1);
        }

        return super.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (isTransitItemSlot(slot)) {
            if (!(level instanceof ServerLevel serverLevel) || !hasLink()) {
                return ItemStack.EMPTY;
            }
            return EnderHouseRuntimeNetwork.extractItem(serverLevel.getServer(), getLinkKey(), slot - 1, amount, false);
        }

        return super.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Passing Integer.MAX_VALUE asks the network to extract the whole stack in that transit
        // slot.
        return isTransitItemSlot(slot) ? removeItem(slot, Integer.MAX_VALUE) : super.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Writes to transit slots are dropped on the client or while unlinked; they never reach
        // the superclass storage.
        if (isTransitItemSlot(slot)) {
            if (level instanceof ServerLevel serverLevel && hasLink()) {
                EnderHouseRuntimeNetwork.setItem(serverLevel.getServer(), getLinkKey(), slot - 1, stack);
            }
            return;
        }

        super.setItem(slot, stack);
    }

    /**
     * Automation may only place into transit slots through a face whose item transfer is input or
     * both; a null side is refused.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction worldSide) {
        return isTransitItemSlot(slot)
                && worldSide != null
                && allowsItemInput(worldToLocal(worldSide));
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction worldSide) {
        return isTransitItemSlot(slot) && allowsItemOutput(worldToLocal(worldSide));
    }

    /**
     * Transit slots accept players' items only while linked, with no face check because this is
     * the unsided container path.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == VILLAGER_SLOT
                ? isValidVillagerSlotStack(stack)
                : isTransitItemSlot(slot) && hasLink();
    }

    /**
     * Item faces expose all five transit slots whatever their transfer direction;
     * canAutomationPlace and canAutomationTake then apply the direction.
     */
    @Override
    public int[] getSlotsForFace(Direction worldSide) {
        Direction localFace = worldToLocal(worldSide);
        return faceResources[localFace.ordinal()] == RESOURCE_ITEM ? TRANSIT_ITEM_SLOTS : NO_ITEM_SLOTS;
    }

    /**
     * face is a local face. Values are clamped, so resource 9 becomes 4 (rotation); rotation falls
     * back to disabled without Create, redstone cannot be both and drops to input, and rotation is
     * always forced to both.
     */
    public void setFaceConfiguration(Direction face, int resource, int transfer) {
        int index = face.ordinal();
        // Captured before the arrays change so an input face turned into something else can have
        // its saved entry removed.
        boolean wasInput = isRedstoneInput(face);

        int normalizedResource = clamp(resource, RESOURCE_COUNT);
        if (normalizedResource == RESOURCE_ROTATION && !OptionalCreateIntegration.isCreateLoaded()) {
            normalizedResource = RESOURCE_DISABLED;
        }

        int normalizedTransfer = clamp(transfer, TRANSFER_COUNT);
        if (normalizedResource == RESOURCE_REDSTONE && normalizedTransfer == TRANSFER_BOTH) {
            normalizedTransfer = TRANSFER_INPUT;
        }
        if (normalizedResource == RESOURCE_ROTATION) {
            normalizedTransfer = TRANSFER_BOTH;
        }

        faceResources[index] = normalizedResource;
        faceTransfers[index] = normalizedTransfer;

        // Capabilities are invalidated because getItemHandler and getFluidHandler answer from
        // faceResources, so cached lookups on neighbours would otherwise keep the old face types.
        if (level instanceof ServerLevel serverLevel) {
            if (wasInput && !isRedstoneInput(face)) {
                clearInputSignal(serverLevel, face);
            } else if (isRedstoneInput(face)) {
                updateInputSignal(serverLevel, face);
            }
            syncOutputSignals();
            serverLevel.invalidateCapabilities(worldPosition);
            serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            OptionalCreateIntegration.tickRotation(this);
        }

        setChanged();
    }

    /**
     * Old key and endpoint are dropped before the keywords change, because clearRedstoneSignals
     * removes this house's redstone entries under whatever key the current keywords form.
     */
    public void link(String first, String second) {
        ServerLevel serverLevel = level instanceof ServerLevel server ? server : null;
        String previousKey = hasLink() ? getLinkKey() : null;

        unregisterNetworkEndpoint();
        clearRedstoneSignals();
        // Without a villager the house stays unregistered and keeps its old keywords; nothing is
        // re-registered.
        if (!hasVillager()) {
            return;
        }

        firstKeyword = sanitize(first);
        secondKeyword = sanitize(second);
        // Drafts are reset to the committed keywords, which sanitize has already trimmed and cut
        // to ten characters.
        draftFirstKeyword = firstKeyword;
        draftSecondKeyword = secondKeyword;
        setChanged();

        refreshNetworkRegistration();
        if (serverLevel != null) {
            serverLevel.invalidateCapabilities(worldPosition);
            serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            // Houses left on the previous key get a rotation refresh, since this endpoint no
            // longer counts there.
            if (previousKey != null) {
                OptionalCreateIntegration.refreshRotation(serverLevel.getServer(), previousKey);
            }
            OptionalCreateIntegration.tickRotation(this);
        }

        updateRedstoneInputs();
        syncOutputSignals();
    }

    /**
     * For each local face, input faces refresh their saved entry and faces that stopped being
     * inputs but still hold a non-zero last value are cleared.
     */
    public void updateRedstoneInputs() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (!hasLink()) {
            clearRedstoneSignals();
            return;
        }

        for (Direction localFace : Direction.values()) {
            if (isRedstoneInput(localFace)) {
                updateInputSignal(serverLevel, localFace);
            } else if (lastInputSignals[localFace.ordinal()] != 0) {
                clearInputSignal(serverLevel, localFace);
            }
        }
    }

    /**
     * queryDirection points from the neighbour toward this block, so its opposite is the world
     * side being asked about, which is then turned into a local face.
     */
    public int getOutputSignal(Direction queryDirection) {
        if (!(level instanceof ServerLevel) || !hasLink()) {
            return 0;
        }
        return getLocalOutputSignal(worldToLocal(queryDirection.getOpposite()));
    }

    /**
     * Only needs non-empty keywords, not a villager, so entries written under the key are still
     * removed after the villager is taken out; every face is cleared for this house's source key.
     */
    public void clearRedstoneSignals() {
        if (level instanceof ServerLevel serverLevel && (!getFirstKeyword().isEmpty() || !getSecondKeyword().isEmpty())) {
            EnderHouseSavedData data = EnderHouseSavedData.get(serverLevel);
            String key = getLinkKey();
            String source = getSourceKey(serverLevel);
            for (Direction face : Direction.values()) {
                data.clearFaceRedstoneSource(key, face.ordinal(), source);
                lastInputSignals[face.ordinal()] = 0;
            }
        } else {
            Arrays.fill(lastInputSignals, 0);
        }
    }

    /**
     * Old key is read before unregistering and clearing, since those steps leave no trace of which
     * network needs a rotation refresh afterwards.
     */
    @Override
    public void setRemoved() {
        ServerLevel serverLevel = level instanceof ServerLevel server ? server : null;
        String previousKey = hasLink() ? getLinkKey() : null;
        unregisterNetworkEndpoint();
        clearRedstoneSignals();
        super.setRemoved();
        if (serverLevel != null && previousKey != null) {
            OptionalCreateIntegration.refreshRotation(serverLevel.getServer(), previousKey);
        }
    }

    /**
     * Compares registered and wanted key, with null meaning unlinked, so the per-tick call does
     * nothing when stable and switches registration once when the key or villager changes.
     */
    private void refreshNetworkRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        String currentKey = hasLink() ? getLinkKey() : null;
        if (Objects.equals(registeredNetworkKey, currentKey)) {
            return;
        }

        unregisterNetworkEndpoint();
        if (currentKey != null) {
            EnderHouseRuntimeNetwork.register(serverLevel.getServer(), currentKey, serverLevel.dimension(), worldPosition);
            registeredNetworkKey = currentKey;
        }
    }

    private void unregisterNetworkEndpoint() {
        if (registeredNetworkKey != null && level instanceof ServerLevel serverLevel) {
            EnderHouseRuntimeNetwork.unregister(
                    serverLevel.getServer(),
                    registeredNetworkKey,
                    serverLevel.dimension(),
                    worldPosition);
        }
        // Reset even off the server so a later refresh always treats the endpoint as unregistered.
        registeredNetworkKey = null;
    }

    private boolean isRedstoneInput(Direction localFace) {
        return faceResources[localFace.ordinal()] == RESOURCE_REDSTONE
                && faceTransfers[localFace.ordinal()] == TRANSFER_INPUT;
    }

    private boolean isRedstoneOutput(Direction localFace) {
        return faceResources[localFace.ordinal()] == RESOURCE_REDSTONE
                && faceTransfers[localFace.ordinal()] == TRANSFER_OUTPUT;
    }

    /**
     * Reads the neighbour on the matching world side, clamps to 0..15 and stores it under the link
     * key, local face index and this house's source key.
     */
    private void updateInputSignal(ServerLevel level, Direction localFace) {
        Direction worldFace = localToWorld(localFace);
        int strength = level.getSignal(worldPosition.relative(worldFace), worldFace);
        strength = Math.max(0, Math.min(15, strength));
        EnderHouseSavedData.get(level).setFaceRedstone(getLinkKey(), localFace.ordinal(), getSourceKey(level), strength);
        lastInputSignals[localFace.ordinal()] = strength;
    }

    private void clearInputSignal(ServerLevel level, Direction localFace) {
        EnderHouseSavedData.get(level).clearFaceRedstoneSource(getLinkKey(), localFace.ordinal(), getSourceKey(level));
        lastInputSignals[localFace.ordinal()] = 0;
    }

    /**
     * An output face reports the strongest redstone entry stored under the link key over all six
     * face indices.
     */
    private int getLocalOutputSignal(Direction localFace) {
        if (!isRedstoneOutput(localFace) || !(level instanceof ServerLevel serverLevel)) {
            return 0;
        }

        int strongest = 0;
        for (Direction inputFace : Direction.values()) {
            strongest = Math.max(strongest, EnderHouseSavedData.get(serverLevel).getFaceRedstone(getLinkKey(), inputFace.ordinal()));
        }
        return strongest;
    }

    private void syncOutputSignals() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean changed = false;
        for (Direction localFace : Direction.values()) {
            int signal = hasLink() ? getLocalOutputSignal(localFace) : 0;
            if (lastOutputSignals[localFace.ordinal()] != signal) {
                lastOutputSignals[localFace.ordinal()] = signal;
                changed = true;
            }
        }

        if (changed) {
            serverLevel.updateNeighborsAt(worldPosition, getBlockState().getBlock());
            serverLevel.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
        }
    }

    /**
     * Local SOUTH is the block's FACING. With FACING EAST: local south is EAST, north is WEST,
     * east is NORTH (counter-clockwise of EAST) and west is SOUTH; up and down never rotate.
     */
    private Direction localToWorld(Direction localFace) {
        if (localFace.getAxis().isVertical()) {
            return localFace;
        }

        Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
        return switch (localFace) {
            case SOUTH -> facing;
            case NORTH -> facing.getOpposite();
            case EAST -> facing.getCounterClockWise();
            case WEST -> facing.getClockWise();
            default -> localFace;
        };
    }

    /**
     * Inverse of localToWorld; after the three checks the only horizontal side left is facing
     * clockwise, which is local WEST.
     */
    private Direction worldToLocal(Direction worldFace) {
        if (worldFace.getAxis().isVertical()) {
            return worldFace;
        }

        Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
        if (worldFace == facing) {
            return Direction.SOUTH;
        }
        if (worldFace == facing.getOpposite()) {
            return Direction.NORTH;
        }
        if (worldFace == facing.getCounterClockWise()) {
            return Direction.EAST;
        }
        return Direction.WEST;
    }

    /**
     * Identifies this house as a redstone source by dimension id and block position, so several
     * houses on one key keep separate entries per face.
     */
    private String getSourceKey(ServerLevel level) {
        ResourceKey<Level> dimension = level.dimension();
        return dimension.location() + "@" + worldPosition.getX() + "," + worldPosition.getY() + "," + worldPosition.getZ();
    }

    private boolean allowsFluidInput(Direction localFace) {
        int index = localFace.ordinal();
        return faceResources[index] == RESOURCE_FLUID
                && (faceTransfers[index] == TRANSFER_INPUT || faceTransfers[index] == TRANSFER_BOTH);
    }

    private boolean allowsItemInput(Direction localFace) {
        int index = localFace.ordinal();
        return faceResources[index] == RESOURCE_ITEM
                && (faceTransfers[index] == TRANSFER_INPUT || faceTransfers[index] == TRANSFER_BOTH);
    }

    private boolean allowsItemOutput(Direction localFace) {
        int index = localFace.ordinal();
        return faceResources[index] == RESOURCE_ITEM
                && (faceTransfers[index] == TRANSFER_OUTPUT || faceTransfers[index] == TRANSFER_BOTH);
    }

    private boolean allowsFluidOutput(Direction localFace) {
        int index = localFace.ordinal();
        return faceResources[index] == RESOURCE_FLUID
                && (faceTransfers[index] == TRANSFER_OUTPUT || faceTransfers[index] == TRANSFER_BOTH);
    }

    public boolean allowsFluidOutputFace(Direction localFace) {
        return allowsFluidOutput(localFace);
    }

    public boolean isRotationFace(Direction localFace) {
        return faceResources[localFace.ordinal()] == RESOURCE_ROTATION;
    }

    public Direction getWorldFace(Direction localFace) {
        return localToWorld(localFace);
    }

    /**
     * Fills through the network only on the server, for non-empty fluid, while linked and through
     * a face set to fluid input or both; otherwise reports 0 accepted.
     */
    private int routeFluidFill(Direction inputFace, FluidStack resource, IFluidHandler.FluidAction action) {
        if (level instanceof ServerLevel serverLevel
                && !resource.isEmpty()
                && hasLink()
                && allowsFluidInput(inputFace)) {
            return EnderHouseRuntimeNetwork.fillFluid(serverLevel.getServer(), getLinkKey(), inputFace, resource, action);
        }
        return 0;
    }

    /**
     * Typed drain uses the request's amount as the limit and passes the request itself as the
     * type; empty or non-positive requests drain nothing.
     */
    private FluidStack routeFluidDrain(Direction outputFace, FluidStack request, IFluidHandler.FluidAction action) {
        if (request.isEmpty() || request.getAmount() <= 0) {
            return FluidStack.EMPTY;
        }
        return routeFluidDrain(outputFace, request.getAmount(), request, action);
    }

    /**
     * Untyped drain passes FluidStack.EMPTY as the requested type.
     */
    private FluidStack routeFluidDrain(Direction outputFace, int maxDrain, IFluidHandler.FluidAction action) {
        return routeFluidDrain(outputFace, maxDrain, FluidStack.EMPTY, action);
    }

    private FluidStack routeFluidDrain(
            Direction outputFace,
            int maxDrain,
            FluidStack requestedType,
            IFluidHandler.FluidAction action) {
        if (level instanceof ServerLevel serverLevel
                && maxDrain > 0
                && hasLink()
                && allowsFluidOutput(outputFace)) {
            return EnderHouseRuntimeNetwork.drainFluid(
                    serverLevel.getServer(),
                    getLinkKey(),
                    outputFace,
                    maxDrain,
                    requestedType,
                    action);
        }
        return FluidStack.EMPTY;
    }

    private IFluidHandler[] createFluidHandlers() {
        IFluidHandler[] handlers = new IFluidHandler[Direction.values().length];
        for (Direction worldSide : Direction.values()) {
            handlers[worldSide.ordinal()] = new FaceFluidHandler(worldSide);
        }
        return handlers;
    }

    private IItemHandlerModifiable[] createItemHandlers() {
        IItemHandlerModifiable[] handlers = new IItemHandlerModifiable[Direction.values().length];
        for (Direction worldSide : Direction.values()) {
            handlers[worldSide.ordinal()] = new FaceItemHandler(worldSide);
        }
        return handlers;
    }

    /**
     * Container slots 1 to 5 go through the network; any other index, including negatives, goes to
     * the superclass.
     */
    private boolean isTransitItemSlot(int slot) {
        return slot >= 1 && slot <= 5;
    }

    /**
     * Exposes the network's transit slots directly, with indices 0 to ITEM_TRANSIT_SLOTS - 1 and
     * no offset, unlike the container methods.
     */
    private final class FaceItemHandler implements IItemHandlerModifiable {
        private final Direction worldSide;

        private FaceItemHandler(Direction worldSide) {
            this.worldSide = worldSide;
        }

        private Direction localFace() {
            return worldToLocal(worldSide);
        }

        @Override
        public int getSlots() {
            return EnderHouseRuntimeNetwork.ITEM_TRANSIT_SLOTS;
        }

        @Override
        public @NotNull ItemStack getStackInSlot(int slot) {
            if (!(level instanceof ServerLevel serverLevel) || !hasLink()) {
                return ItemStack.EMPTY;
            }
            return EnderHouseRuntimeNetwork.getItem(serverLevel.getServer(), getLinkKey(), slot);
        }

        @Override
        public @NotNull ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            if (!(level instanceof ServerLevel serverLevel)
                    || !hasLink()
                    || !allowsItemInput(localFace())) {
                return stack;
            }
            return EnderHouseRuntimeNetwork.insertItem(serverLevel.getServer(), getLinkKey(), slot, stack, simulate);
        }

        @Override
        public @NotNull ItemStack extractItem(int slot, int amount, boolean simulate) {
            if (!(level instanceof ServerLevel serverLevel)
                    || !hasLink()
                    || !allowsItemOutput(localFace())) {
                return ItemStack.EMPTY;
            }
            return EnderHouseRuntimeNetwork.extractItem(serverLevel.getServer(), getLinkKey(), slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot >= 0
                    && slot < getSlots()
                    && !stack.isEmpty()
                    && allowsItemInput(localFace());
        }

        /**
         * Direct writes need an item face set to input or both; other calls are dropped.
         */
        @Override
        public void setStackInSlot(int slot, @NotNull ItemStack stack) {
            if (level instanceof ServerLevel serverLevel && hasLink() && allowsItemInput(localFace())) {
                EnderHouseRuntimeNetwork.setItem(serverLevel.getServer(), getLinkKey(), slot, stack);
            }
        }
    }

    /**
     * Shows one virtual tank of unbounded capacity; what it holds is read as a simulated maximum
     * drain, so output faces show what could be drained and input-only faces read empty.
     */
    private final class FaceFluidHandler implements IFluidHandler {
        private final Direction worldSide;

        private FaceFluidHandler(Direction worldSide) {
            this.worldSide = worldSide;
        }

        private Direction localFace() {
            return worldToLocal(worldSide);
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            Direction face = localFace();
            return tank == 0 && allowsFluidOutput(face)
                    ? routeFluidDrain(face, Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE)
                    : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && !stack.isEmpty() && hasLink() && allowsFluidInput(localFace());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            return routeFluidFill(localFace(), resource, action);
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return routeFluidDrain(localFace(), resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            return routeFluidDrain(localFace(), maxDrain, action);
        }
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        super.saveMachineData(tag);
        tag.putString("KeywordA", firstKeyword);
        tag.putString("KeywordB", secondKeyword);
        tag.putString("DraftKeywordA", draftFirstKeyword);
        tag.putString("DraftKeywordB", draftSecondKeyword);
        tag.putIntArray("FaceResources", faceResources);
        tag.putIntArray("FaceTransfers", faceTransfers);
    }

    /**
     * Drafts fall back to the committed keywords when absent from the tag; loaded keywords are
     * sanitized again.
     */
    @Override
    protected void loadMachineData(CompoundTag tag) {
        super.loadMachineData(tag);
        firstKeyword = sanitize(tag.getString("KeywordA"));
        secondKeyword = sanitize(tag.getString("KeywordB"));
        draftFirstKeyword = sanitize(tag.contains("DraftKeywordA") ? tag.getString("DraftKeywordA") : firstKeyword);
        draftSecondKeyword = sanitize(tag.contains("DraftKeywordB") ? tag.getString("DraftKeywordB") : secondKeyword);
        // loadArray clamps each entry and pads missing ones with 0, so a short or empty array
        // loads as disabled input faces.
        loadArray(tag.getIntArray("FaceResources"), faceResources, RESOURCE_COUNT);
        loadArray(tag.getIntArray("FaceTransfers"), faceTransfers, TRANSFER_COUNT);
        // Repeats the rules of setFaceConfiguration on loaded data, except that a rotation face
        // without Create is reset to disabled input.
        for (int i = 0; i < FACE_COUNT; i++) {
            if (faceResources[i] == RESOURCE_REDSTONE && faceTransfers[i] == TRANSFER_BOTH) {
                faceTransfers[i] = TRANSFER_INPUT;
            }
            if (faceResources[i] == RESOURCE_ROTATION) {
                if (OptionalCreateIntegration.isCreateLoaded()) {
                    faceTransfers[i] = TRANSFER_BOTH;
                } else {
                    faceResources[i] = RESOURCE_DISABLED;
                    faceTransfers[i] = TRANSFER_INPUT;
                }
            }
        }
    }

    private static void loadArray(int[] source, int[] target, int bound) {
        for (int i = 0; i < target.length; i++) {
            target[i] = i < source.length ? clamp(source[i], bound) : 0;
        }
    }

    /**
     * Clamps into 0..bound-1: clamp(-2, 5) is 0 and clamp(7, 3) is 2.
     */
    private static int clamp(int value, int bound) {
        return Math.max(0, Math.min(bound - 1, value));
    }

    /**
     * Null gives an empty string; otherwise trimmed text is cut to ten characters, so "
     * abcdefghijkl " becomes "abcdefghij".
     */
    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        return trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.ender(containerId, inventory, this, worldPosition);
    }
}
