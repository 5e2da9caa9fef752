/*
 * Redirects slots 1 to 5 of a six-slot block entity to an item list in world saved data under a
 * two-keyword link key. Every linked block with the same keywords shares those five stacks, while
 * slot 0 stays local for the villager. The Container overrides shift slot indices and mark the
 * saved data dirty on change. The per-side IItemHandlerModifiable wrappers reach the same five
 * slots by calling back into those overrides. Without a link, shared slots read empty, writes are
 * dropped and automation sees no slots. Extraction toward a hopper that feeds a house with the
 * same link is refused, so items do not cycle back into the same shared inventory.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.EnderHouseSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnderItemHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SHARED_SLOT_START = 1;
    public static final int SHARED_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 6;

    /**
     * getSlotsForFace returns this array while linked.
     */
    private static final int[] SHARED_SLOTS = createSlotArray(SHARED_SLOT_START, SHARED_SLOT_COUNT);
    private static final int[] NO_AUTOMATION_SLOTS = new int[]{};

    /**
     * getSharedItems falls back to this list when the level is not a ServerLevel or there is no
     * link.
     */
    private final NonNullList<ItemStack> clientSharedItems = NonNullList.withSize(SHARED_SLOT_COUNT, ItemStack.EMPTY);
    /**
     * The null-side handler never sees a hopper loop, because isSameLinkHopperLoop returns false
     * for a null side.
     */
    private final IItemHandlerModifiable sharedItemCapabilityNoSide = new EnderSharedItemHandler(null);
    /**
     * There is one handler per Direction, indexed by ordinal, so extraction knows which neighbour
     * to check for a hopper loop.
     */
    private final IItemHandlerModifiable[] sharedItemCapabilities = createSharedItemCapabilities();
    private String firstKeyword = "";
    private String secondKeyword = "";
    private String draftFirstKeyword = "";
    private String draftSecondKeyword = "";

    public EnderItemHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ENDER_ITEM_HOUSE.get(), MachineHouseType.ENDER_ITEM, pos, state, SLOT_COUNT);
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

    public void setDraftKeywords(String first, String second) {
        this.draftFirstKeyword = sanitize(first);
        this.draftSecondKeyword = sanitize(second);
        setChanged();
    }

    /**
     * Ignored without a villager. The drafts are overwritten so the menu shows the link that is
     * now active.
     */
    public void link(String first, String second) {
        if (!hasVillager()) {
            return;
        }
        this.firstKeyword = sanitize(first);
        this.secondKeyword = sanitize(second);
        this.draftFirstKeyword = firstKeyword;
        this.draftSecondKeyword = secondKeyword;
        setChanged();
    }

    @Override
    public ItemStack getItem(int slot) {
        // A shared slot maps to a list index one lower; for example, container slot 3 reads shared
        // index 2.
        if (isSharedSlot(slot)) {
            if (!hasLink()) {
                return ItemStack.EMPTY;
            }
            return getSharedItems().get(slot - SHARED_SLOT_START);
        }
        return super.getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (isSharedSlot(slot)) {
            if (!hasLink()) {
                return ItemStack.EMPTY;
            }
            // The stack is split from the list returned by getSharedItems, and markSharedChanged
            // then flags the saved data so the change is persisted.
            ItemStack stack = ContainerHelper.removeItem(getSharedItems(), slot - SHARED_SLOT_START, amount);
            if (!stack.isEmpty()) {
                markSharedChanged();
            }
            return stack;
        }
        return super.removeItem(slot, amount);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (isSharedSlot(slot)) {
            if (!hasLink()) {
                return ItemStack.EMPTY;
            }
            ItemStack stack = ContainerHelper.takeItem(getSharedItems(), slot - SHARED_SLOT_START);
            if (!stack.isEmpty()) {
                markSharedChanged();
            }
            return stack;
        }
        return super.removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (isSharedSlot(slot)) {
            if (!hasLink()) {
                return;
            }
            // Shared writes without a link are silently dropped rather than stored locally.
            getSharedItems().set(slot - SHARED_SLOT_START, stack);
            markSharedChanged();
            return;
        }
        super.setItem(slot, stack);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return hasLink() && isSharedSlot(slot);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // Taking is also refused when the neighbour on that side is a hopper leading into a house
        // with the same link.
        return hasLink() && isSharedSlot(slot) && !isSameLinkHopperLoop(direction);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 0) {
            return isValidVillagerSlotStack(stack);
        }
        return hasLink() && isSharedSlot(slot);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return hasLink() ? SHARED_SLOTS : NO_AUTOMATION_SLOTS;
    }

    @Override
    public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
        // A null side gets the handler without a side; a real side gets the handler indexed by its
        // ordinal.
        return side == null ? sharedItemCapabilityNoSide : sharedItemCapabilities[side.ordinal()];
    }

    private NonNullList<ItemStack> getSharedItems() {
        // The saved-data list is used only on the server with a link.
        if (level instanceof ServerLevel serverLevel && hasLink()) {
            return EnderHouseSavedData.get(serverLevel).getItems(getLinkKey());
        }
        return clientSharedItems;
    }

    private boolean isSharedSlot(int slot) {
        // Container slots 1 through 5 inclusive are shared.
        return slot >= SHARED_SLOT_START && slot < SLOT_COUNT;
    }

    public boolean hasLink() {
        return hasVillager() && (!firstKeyword.isEmpty() || !secondKeyword.isEmpty());
    }

    public boolean hasSameLink(EnderItemHouseBlockEntity other) {
        // Both houses must be linked with equal keys; a null other gives false.
        return other != null && hasLink() && other.hasLink() && getLinkKey().equals(other.getLinkKey());
    }

    private String getLinkKey() {
        return EnderHouseSavedData.key(firstKeyword, secondKeyword);
    }

    /**
     * setDirty makes the saved data get written, and setChanged covers this block's own state.
     */
    private void markSharedChanged() {
        if (level instanceof ServerLevel serverLevel && hasLink()) {
            EnderHouseSavedData.get(serverLevel).setDirty();
        }
        setChanged();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putString("KeywordA", firstKeyword);
        tag.putString("KeywordB", secondKeyword);
        tag.putString("DraftKeywordA", draftFirstKeyword);
        tag.putString("DraftKeywordB", draftSecondKeyword);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        firstKeyword = sanitize(tag.getString("KeywordA"));
        secondKeyword = sanitize(tag.getString("KeywordB"));
        draftFirstKeyword = sanitize(tag.contains("DraftKeywordA") ? tag.getString("DraftKeywordA") : firstKeyword);
        draftSecondKeyword = sanitize(tag.contains("DraftKeywordB") ? tag.getString("DraftKeywordB") : secondKeyword);
    }

    private static String sanitize(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        return trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.enderItem(containerId, inventory, this, worldPosition);
    }

    private IItemHandlerModifiable[] createSharedItemCapabilities() {
        IItemHandlerModifiable[] capabilities = new IItemHandlerModifiable[Direction.values().length];
        for (Direction direction : Direction.values()) {
            capabilities[direction.ordinal()] = new EnderSharedItemHandler(direction);
        }
        return capabilities;
    }

    // True when the neighbour on this side is a hopper feeding into a house with the same link.
    private boolean isSameLinkHopperLoop(@Nullable Direction side) {
        if (side == null || level == null || !hasLink()) {
            return false;
        }

        // side is the face being extracted from, so this looks at the neighbour in that direction.
        BlockEntity blockEntity = level.getBlockEntity(worldPosition.relative(side));
        if (!(blockEntity instanceof HopperBlockEntity)) {
            return false;
        }

        // The hopper's own block state supplies FACING, and it is checked to be a HopperBlock
        // before the property is read.
        BlockState hopperState = level.getBlockState(blockEntity.getBlockPos());
        if (!(hopperState.getBlock() instanceof HopperBlock)) {
            return false;
        }

        // Example: a hopper below this house facing east into another house with the same keywords
        // returns true, so extraction downward is blocked.
        Direction facing = hopperState.getValue(HopperBlock.FACING);
        BlockEntity target = level.getBlockEntity(blockEntity.getBlockPos().relative(facing));
        return target instanceof EnderItemHouseBlockEntity enderItem && hasSameLink(enderItem);
    }

    /**
     * Handler slots 0 to 4 are shifted to container slots 1 to 5, and each call delegates to
     * getItem, setItem or removeItem, so the saved-data bookkeeping stays in those overrides.
     */
    private class EnderSharedItemHandler implements IItemHandlerModifiable {
        @Nullable
        private final Direction side;

        EnderSharedItemHandler(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return SHARED_SLOT_COUNT;
        }

        @NotNull
        @Override
        public ItemStack getStackInSlot(int slot) {
            return isHandlerSlot(slot) ? EnderItemHouseBlockEntity.this.getItem(toSharedSlot(slot)) : ItemStack.EMPTY;
        }

        @NotNull
        @Override
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Insertion never checks the hopper loop; only extraction does.
            if (!isHandlerSlot(slot) || stack.isEmpty() || !EnderItemHouseBlockEntity.this.hasLink()) {
                return stack;
            }

            int sharedSlot = toSharedSlot(slot);
            ItemStack existing = EnderItemHouseBlockEntity.this.getItem(sharedSlot);
            // limit starts as the smaller of the container's and the item's maximum stack size.
            int limit = Math.min(EnderItemHouseBlockEntity.this.getMaxStackSize(), stack.getMaxStackSize());

            if (!existing.isEmpty()) {
                // A full slot, or a different item or component set, rejects the whole stack.
                // Otherwise limit becomes the room left; for example, 60 of a 64-stack item leaves
                // 4.
                if (existing.getCount() >= Math.min(existing.getMaxStackSize(), limit)
                        || !ItemStack.isSameItemSameComponents(existing, stack)) {
                    return stack;
                }
                limit = Math.min(limit, existing.getMaxStackSize()) - existing.getCount();
            }

            if (limit <= 0) {
                return stack;
            }

            // Continuing the example, inserting 10 into 60 inserts 4, and the remainder of 6 is
            // returned.
            int inserted = Math.min(limit, stack.getCount());
            // A simulated call computes the same return value without writing anything.
            if (!simulate) {
                ItemStack updated;
                if (existing.isEmpty()) {
                    updated = stack.copy();
                    updated.setCount(inserted);
                } else {
                    updated = existing.copy();
                    updated.grow(inserted);
                }
                // Going through setItem marks the shared data dirty.
                EnderItemHouseBlockEntity.this.setItem(sharedSlot, updated);
            }

            if (inserted >= stack.getCount()) {
                return ItemStack.EMPTY;
            }

            ItemStack remainder = stack.copy();
            remainder.shrink(inserted);
            return remainder;
        }

        @NotNull
        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // Extraction is refused toward a same-link hopper on this handler's side.
            if (!isHandlerSlot(slot) || amount <= 0 || !EnderItemHouseBlockEntity.this.hasLink()
                    || EnderItemHouseBlockEntity.this.isSameLinkHopperLoop(side)) {
                return ItemStack.EMPTY;
            }

            ItemStack existing = EnderItemHouseBlockEntity.this.getItem(toSharedSlot(slot));
            if (existing.isEmpty()) {
                return ItemStack.EMPTY;
            }

            int extracted = Math.min(amount, existing.getCount());
            ItemStack result = existing.copy();
            result.setCount(extracted);

            if (!simulate) {
                // removeItem marks the change, and the copy taken before it is returned.
                EnderItemHouseBlockEntity.this.removeItem(toSharedSlot(slot), extracted);
            }

            return result;
        }

        @Override
        public int getSlotLimit(int slot) {
            // The item's own maximum is not applied here; insertItem enforces it.
            return EnderItemHouseBlockEntity.this.getMaxStackSize();
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return isHandlerSlot(slot) && EnderItemHouseBlockEntity.this.hasLink();
        }

        @Override
        public void setStackInSlot(int slot, @NotNull ItemStack stack) {
            if (isHandlerSlot(slot) && EnderItemHouseBlockEntity.this.hasLink()) {
                EnderItemHouseBlockEntity.this.setItem(toSharedSlot(slot), stack);
            }
        }

        private boolean isHandlerSlot(int slot) {
            return slot >= 0 && slot < SHARED_SLOT_COUNT;
        }

        private int toSharedSlot(int slot) {
            return SHARED_SLOT_START + slot;
        }
    }
}
