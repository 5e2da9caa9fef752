/*
 * Stores a single item type as a one-count template stack plus a long count, so the amount can go
 * far beyond normal stack limits. A one-slot item handler serves automation: it shows at most one
 * stack's worth and routes changes through insert and remove, so the capacity cap and locking
 * apply there too. Locking keeps the registered type when the count drops to zero, an optional
 * maximum caps the count, and a redstone output compares the count against a threshold. On the
 * server, every setChanged also sends a block update and notifies neighbours, so clients, which
 * load the full update tag, and redstone readers stay current.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.CompactBlockMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class CompactBlockBlockEntity extends BlockEntity implements HouseAppearanceBlockEntity, MenuProvider {

    public static final String STORED_ITEM_TAG = "StoredItem";
    public static final String STORED_COUNT_TAG = "StoredCount";
    public static final String TEXT_COLOR_TAG = "TextColor";
    public static final String LOCKED_TAG = "Locked";
    public static final String HIDE_COUNT_TAG = "HideCount";
    public static final String MAX_ENABLED_TAG = "MaxEnabled";
    public static final String MAX_COUNT_TAG = "MaxCount";
    public static final String REDSTONE_ENABLED_TAG = "RedstoneEnabled";
    public static final String REDSTONE_THRESHOLD_TAG = "RedstoneThreshold";
    public static final String REDSTONE_ABOVE_TAG = "RedstoneAbove";

    /**
     * Whenever this is non-empty it holds a count-1 copy; the real amount lives in storedCount.
     */
    private ItemStack storedItem = ItemStack.EMPTY;
    private long storedCount;
    private int textColor = DyeColor.WHITE.getTextColor();
    private boolean locked;
    private boolean countHidden;
    private boolean maxEnabled;
    /**
     * Only limits storage while maxEnabled is true.
     */
    private long maxCount = 64;
    private boolean redstoneEnabled;
    private long redstoneThreshold = 1;
    private boolean redstoneAbove = true;

    @Nullable
    private BlockState camouflageState;

    private final IItemHandler itemHandler = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            validateSlot(slot);
            // The view is capped at one max stack, so 1000 stored items of a 64-stack item appear
            // as 64.
            return storedItem.isEmpty() ? ItemStack.EMPTY : storedItem.copyWithCount((int) Math.min(storedItem.getMaxStackSize(), storedCount));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            validateSlot(slot);
            if (!canStore(stack)) {
                return stack;
            }

            long room = remainingCapacity();
            int accepted = (int) Math.min(room, stack.getCount());
            if (accepted <= 0) {
                return stack;
            }

            if (!simulate) {
                insert(stack.copyWithCount(accepted));
            }

            ItemStack remainder = stack.copy();
            remainder.shrink(accepted);
            return remainder;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            validateSlot(slot);
            if (amount <= 0 || storedItem.isEmpty()) {
                return ItemStack.EMPTY;
            }

            // Capped by the requested amount, the stored count and one max stack, so the int cast
            // cannot overflow.
            int extracted = (int) Math.min(Math.min(amount, storedCount), storedItem.getMaxStackSize());
            ItemStack result = storedItem.copyWithCount(extracted);
            if (!simulate) {
                remove(extracted);
            }
            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            validateSlot(slot);
            // Reports no per-slot limit, because the real limit comes from remainingCapacity
            // during insertItem.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            validateSlot(slot);
            return canStore(stack);
        }

        private void validateSlot(int slot) {
            // Only slot 0 exists, and any other index throws.
            if (slot != 0) {
                throw new RuntimeException("Slot " + slot + " not in valid range - [0,1)");
            }
        }
    };

    public CompactBlockBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COMPACT_BLOCK.get(), pos, state);
    }

    public ItemStack getStoredItem() {
        // Returns a count-1 copy, so callers cannot change the internal template through it.
        return storedItem.isEmpty() ? ItemStack.EMPTY : storedItem.copyWithCount(1);
    }

    public long getStoredCount() {
        return storedCount;
    }

    public boolean hasRegisteredItem() {
        return !storedItem.isEmpty();
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
        // Unlocking an empty block drops the registered type, so a different item can be stored
        // afterwards.
        if (!locked && storedCount <= 0) {
            storedItem = ItemStack.EMPTY;
        }
        setChanged();
    }

    public boolean isCountHidden() {
        return countHidden;
    }

    public void setCountHidden(boolean countHidden) {
        this.countHidden = countHidden;
        setChanged();
    }

    public boolean isMaxEnabled() {
        return maxEnabled;
    }

    public void setMaxEnabled(boolean maxEnabled) {
        this.maxEnabled = maxEnabled;
        setChanged();
    }

    public long getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(long maxCount) {
        this.maxCount = Math.max(0, maxCount);
        setChanged();
    }

    public boolean isRedstoneEnabled() {
        return redstoneEnabled;
    }

    public void setRedstoneEnabled(boolean redstoneEnabled) {
        this.redstoneEnabled = redstoneEnabled;
        setChanged();
    }

    public long getRedstoneThreshold() {
        return redstoneThreshold;
    }

    public void setRedstoneThreshold(long redstoneThreshold) {
        this.redstoneThreshold = Math.max(0, redstoneThreshold);
        setChanged();
    }

    public boolean isRedstoneAbove() {
        return redstoneAbove;
    }

    public void setRedstoneAbove(boolean redstoneAbove) {
        this.redstoneAbove = redstoneAbove;
        setChanged();
    }

    public boolean shouldOutputRedstone() {
        // Equality passes in both modes. With a threshold of 1 in above mode, the output is on
        // whenever at least one item is stored.
        return redstoneEnabled && (redstoneAbove ? storedCount >= redstoneThreshold : storedCount <= redstoneThreshold);
    }

    /**
     * Applies the same zero-clamping as the setters, but triggers only one setChanged and so only
     * one sync.
     */
    public void loadSettings(boolean locked, boolean countHidden, boolean maxEnabled, long maxCount, boolean redstoneEnabled, long redstoneThreshold, boolean redstoneAbove) {
        this.locked = locked;
        this.countHidden = countHidden;
        this.maxEnabled = maxEnabled;
        this.maxCount = Math.max(0, maxCount);
        this.redstoneEnabled = redstoneEnabled;
        this.redstoneThreshold = Math.max(0, redstoneThreshold);
        this.redstoneAbove = redstoneAbove;
        setChanged();
    }

    /**
     * Rejects empty stacks and the mod's own compact blocks and boxes, and allows any other item
     * only when nothing is registered or it matches the registered item and components.
     */
    public boolean canStore(ItemStack stack) {
        if (stack.isEmpty()
                || stack.is(ModItems.COMPACT_BLOCK.get())
                || stack.is(ModItems.COMPACT_BOX.get())) {
            return false;
        }

        return storedItem.isEmpty() || ItemStack.isSameItemSameComponents(storedItem, stack);
    }

    /**
     * Unlike canStore, this refuses when no type is registered yet, so it only accepts into a
     * block that already has a type.
     */
    public boolean canAccept(ItemStack stack) {
        return hasRegisteredItem() && canStore(stack) && remainingCapacity() > 0;
    }

    /**
     * Shrinks the argument by the accepted amount and returns that amount. The cast is safe
     * because the amount accepted never exceeds the stack count.
     */
    public int insert(ItemStack stack) {
        if (!canStore(stack)) {
            return 0;
        }

        int accepted = (int) insertAmount(stack, stack.getCount());
        if (accepted <= 0) {
            return 0;
        }

        stack.shrink(accepted);
        return accepted;
    }

    public long insertAmount(ItemStack type, long amount) {
        if (!canStore(type) || amount <= 0) {
            return 0;
        }

        long accepted = Math.min(remainingCapacity(), amount);
        if (accepted <= 0) {
            return 0;
        }

        // The first insert registers the type as a count-1 copy.
        if (storedItem.isEmpty()) {
            storedItem = type.copyWithCount(1);
        }
        storedCount += accepted;
        setChanged();
        return accepted;
    }

    private long remainingCapacity() {
        // Subtracting from Long.MAX_VALUE keeps storedCount += accepted from overflowing.
        long absoluteRoom = Long.MAX_VALUE - storedCount;
        if (!maxEnabled) {
            return absoluteRoom;
        }

        // If the maximum was lowered below the stored count, for example 64 against 100 stored,
        // the negative room is clamped to 0.
        return Math.max(0, Math.min(absoluteRoom, maxCount - storedCount));
    }

    /**
     * Removes up to the requested amount. At zero the count is clamped and the type is cleared
     * unless the block is locked.
     */
    public ItemStack remove(int amount) {
        if (storedItem.isEmpty() || amount <= 0) {
            return ItemStack.EMPTY;
        }

        int removed = (int) Math.min(storedCount, amount);
        ItemStack result = storedItem.copyWithCount(removed);
        storedCount -= removed;
        if (storedCount <= 0) {
            storedCount = 0;
            if (!locked) {
                storedItem = ItemStack.EMPTY;
            }
        }
        setChanged();
        return result;
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        this.textColor = color;
        setChanged();
    }

    /**
     * Behaves the same as setTextColor, including the sync through setChanged.
     */
    public void loadTextColor(int color) {
        this.textColor = color;
        setChanged();
    }

    @Nullable
    @Override
    public BlockState getCamouflageState() {
        return camouflageState;
    }

    @Override
    public void setCamouflageState(@Nullable BlockState state) {
        this.camouflageState = state;
        setChanged();
    }

    public void loadFromItem(ItemStack item, long count) {
        setStorage(item, count);
        setChanged();
    }

    private void setStorage(ItemStack item, long count) {
        // This reads the locked field, so a locked block keeps its type even with a zero count;
        // callers that load must therefore set locked first.
        storedItem = item.isEmpty() || (count <= 0 && !locked) ? ItemStack.EMPTY : item.copyWithCount(1);
        storedCount = storedItem.isEmpty() ? 0 : count;
    }

    public void saveStorage(CompoundTag tag, HolderLookup.Provider registries) {
        // Nothing is written for an empty block, so loading sees no item tag and restores the
        // empty state with a count of 0.
        if (storedItem.isEmpty()) {
            return;
        }

        tag.put(STORED_ITEM_TAG, ItemDataHelper.saveStack(storedItem.copyWithCount(1), registries));
        tag.putLong(STORED_COUNT_TAG, storedCount);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        saveStorage(tag, registries);
        HouseAppearanceData.save(tag, camouflageState);
        tag.putInt(TEXT_COLOR_TAG, textColor);
        tag.putBoolean(LOCKED_TAG, locked);
        tag.putBoolean(HIDE_COUNT_TAG, countHidden);
        tag.putBoolean(MAX_ENABLED_TAG, maxEnabled);
        tag.putLong(MAX_COUNT_TAG, maxCount);
        tag.putBoolean(REDSTONE_ENABLED_TAG, redstoneEnabled);
        tag.putLong(REDSTONE_THRESHOLD_TAG, redstoneThreshold);
        tag.putBoolean(REDSTONE_ABOVE_TAG, redstoneAbove);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Locked is read before setStorage runs further down, because setStorage depends on it.
        locked = tag.getBoolean(LOCKED_TAG);
        countHidden = tag.getBoolean(HIDE_COUNT_TAG);
        maxEnabled = tag.getBoolean(MAX_ENABLED_TAG);
        // Missing keys fall back to the same defaults as the field initializers.
        maxCount = tag.contains(MAX_COUNT_TAG) ? Math.max(0, tag.getLong(MAX_COUNT_TAG)) : 64;
        redstoneEnabled = tag.getBoolean(REDSTONE_ENABLED_TAG);
        redstoneThreshold = tag.contains(REDSTONE_THRESHOLD_TAG) ? Math.max(0, tag.getLong(REDSTONE_THRESHOLD_TAG)) : 1;
        redstoneAbove = !tag.contains(REDSTONE_ABOVE_TAG) || tag.getBoolean(REDSTONE_ABOVE_TAG);
        ItemStack loaded = tag.contains(STORED_ITEM_TAG)
                ? ItemDataHelper.loadStack(tag.getCompound(STORED_ITEM_TAG), registries)
                : ItemStack.EMPTY;
        setStorage(loaded, tag.getLong(STORED_COUNT_TAG));
        camouflageState = HouseAppearanceData.load(tag);
        textColor = tag.contains(TEXT_COLOR_TAG) ? tag.getInt(TEXT_COLOR_TAG) : DyeColor.WHITE.getTextColor();
    }

    /**
     * Every setter goes through here, so on the server each change pushes a block update to
     * clients and notifies neighbours to re-read the redstone output.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
            level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Sends the full saved state, so the client receives the item, the count and every
        // setting.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Applies the packet through loadAdditional, which restores every field just as a world
        // load does.
        if (packet.getTag() != null) {
            loadAdditional(packet.getTag(), registries);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.oblelix.compact_block");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new CompactBlockMenu(containerId, inventory, this, worldPosition);
    }
}
