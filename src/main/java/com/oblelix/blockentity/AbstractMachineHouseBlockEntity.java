package com.oblelix.blockentity;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

/**
 * Base of every machine house. Slot 0 is the villager slot unless a subclass says otherwise
 * through the insert and extract slot hooks. Items, camouflage and the manual stop flag are saved
 * here; each subclass adds its own values through saveMachineData and loadMachineData, which run
 * after the items. Every change goes through setChanged, which also pushes a block update, so the
 * client always holds the full saved state.
 */
public abstract class AbstractMachineHouseBlockEntity extends BlockEntity
        implements WorldlyContainer, MenuProvider, ObleLixTransferTarget, HouseAppearanceBlockEntity, OperationalHouseBlockEntity {
    public static final int VILLAGER_SLOT = 0;

    private final MachineHouseType houseType;
    private final int slotCount;
    private final int[] allSlots;
    protected NonNullList<ItemStack> items;
    @Nullable
    private BlockState camouflageState;
    private boolean manuallyStopped;

    /**
     * One wrapper per Direction, indexed by ordinal, so getItemHandler hands out the same instance
     * for a side every time.
     */
    private final IItemHandlerModifiable[] itemHandlers = Arrays.stream(Direction.values())
            .map(direction -> new SidedInvWrapper(this, direction))
            .toArray(IItemHandlerModifiable[]::new);

    protected AbstractMachineHouseBlockEntity(BlockEntityType<?> type, MachineHouseType houseType, BlockPos pos, BlockState state, int slotCount) {
        super(type, pos, state);
        this.houseType = houseType;
        this.slotCount = slotCount;
        this.items = NonNullList.withSize(slotCount, ItemStack.EMPTY);
        this.allSlots = createSlotArray(0, slotCount);
    }

    /**
     * Example: createSlotArray(2, 3) gives {2, 3, 4}.
     */
    protected static int[] createSlotArray(int start, int count) {
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = start + i;
        }
        return slots;
    }

    public MachineHouseType getHouseType() {
        return houseType;
    }

    /**
     * Only adult packed villagers that carry villager data may sit in a villager slot.
     */
    public static boolean isValidVillagerSlotStack(ItemStack stack) {
        if (!stack.is(ModItems.PACKED_VILLAGER.get())) {
            return false;
        }
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        return villagerTag != null && !PackedVillagerItem.isBaby(villagerTag);
    }

    public boolean hasVillager() {
        return isValidVillagerSlotStack(items.get(VILLAGER_SLOT));
    }

    /**
     * Houses whose work should stop while powered opt in here. The ticker wrapper in
     * MachineHouseBlock checks it, so the subclass tick never runs while paused.
     */
    public boolean pausesOnRedstoneSignal() {
        return false;
    }

    public boolean isPausedByRedstoneSignal() {
        return pausesOnRedstoneSignal() && level != null && level.hasNeighborSignal(worldPosition);
    }

    /**
     * The slot a villager from a house item goes into, or -1 when there is none free. By default
     * that is slot 0 while it is empty.
     */
    protected int getObleLixInsertSlot() {
        return items.get(VILLAGER_SLOT).isEmpty() ? VILLAGER_SLOT : -1;
    }

    /**
     * The slot a villager is taken from into a house item, or -1 when no slot holds one.
     */
    protected int getObleLixExtractSlot() {
        return isValidVillagerSlotStack(items.get(VILLAGER_SLOT)) ? VILLAGER_SLOT : -1;
    }

    /**
     * Moves the first resident of the house item into the insert slot. If the slot refuses it,
     * the resident goes back to the front of the house.
     */
    @Override
    public boolean insertOneVillagerFromHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        int slot = getObleLixInsertSlot();
        if (slot < 0 || slot >= getContainerSize()) {
            return false;
        }
        ItemStack resident = ObleLixData.popFirstResident(houseStack);
        if (resident.isEmpty()) {
            return false;
        }
        if (!isValidVillagerSlotStack(resident) || !canPlaceItem(slot, resident)) {
            ObleLixData.prependResident(houseStack, resident);
            return false;
        }
        setItem(slot, resident.copyWithCount(1));
        return true;
    }

    /**
     * The villager is taken out through removeItem, so a house that keeps it elsewhere (e.g. the
     * trading table's displayed villager) stores it first; if the house item refuses it, it goes
     * back into its slot.
     */
    @Override
    public boolean extractOneVillagerToHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        if (ObleLixData.isFull(houseStack)) {
            return false;
        }
        int slot = getObleLixExtractSlot();
        if (slot < 0 || slot >= getContainerSize() || !isValidVillagerSlotStack(getItem(slot))) {
            return false;
        }
        ItemStack resident = removeItem(slot, 1);
        if (!ObleLixData.addResident(houseStack, resident)) {
            setItem(slot, resident);
            return false;
        }
        return true;
    }

    /**
     * Automation (hoppers, pipes, item handlers) may place nothing unless a house allows it.
     */
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return false;
    }

    /**
     * Automation may take nothing unless a house allows it.
     */
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return false;
    }

    /**
     * Hook for the subclass's own values; runs after the items are written.
     */
    protected void saveMachineData(CompoundTag tag) {
    }

    /**
     * Hook for the subclass's own values; runs after the items are read, so it may look at them.
     */
    protected void loadMachineData(CompoundTag tag) {
    }

    /**
     * A null side is treated as UP.
     */
    @Nullable
    public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
        Direction querySide = side == null ? Direction.UP : side;
        return itemHandlers[querySide.ordinal()];
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(houseType.displayNameKey());
    }

    @Override
    public int getContainerSize() {
        return slotCount;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) {
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is already in the slot, so the clamp changes the stored stack.
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }

    /**
     * Slot 0 takes only villagers; the other slots take anything unless a house narrows them.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot != VILLAGER_SLOT || isValidVillagerSlotStack(stack);
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        items.clear();
        setChanged();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return allSlots;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        return canAutomationPlace(slot, stack, direction);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        return canAutomationTake(slot, stack, direction);
    }

    @Override
    @Nullable
    public BlockState getCamouflageState() {
        return camouflageState;
    }

    @Override
    public void setCamouflageState(@Nullable BlockState state) {
        camouflageState = state;
        setChanged();
    }

    @Override
    public boolean isManuallyStopped() {
        return manuallyStopped;
    }

    @Override
    public void setManuallyStopped(boolean manuallyStopped) {
        this.manuallyStopped = manuallyStopped;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        HouseAppearanceData.save(tag, camouflageState);
        tag.putBoolean(MANUAL_STOPPED_TAG, manuallyStopped);
        saveMachineData(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list, so a slot missing from the tag loads as empty.
        items = NonNullList.withSize(slotCount, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        camouflageState = HouseAppearanceData.load(tag);
        manuallyStopped = tag.getBoolean(MANUAL_STOPPED_TAG);
        loadMachineData(tag);
    }

    @Override
    public void setChanged() {
        super.setChanged();
        Level level = this.level;
        // On the server every change sends a full block update, which carries the update tag.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The client gets the full saved state: items, camouflage and the machine data.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            loadAdditional(tag, registries);
        }
    }
}
