/*
 * Keeps a fluid tank in world saved data, keyed by two keywords, so every block with the same
 * keyword pair reads and changes one tank. A link exists only while a villager is present and at
 * least one keyword is non-empty. Without a link, the fluid handler refuses every fill and drain,
 * and automation sees no slots. On the server, tick hands the stack in slot 1 to handleBucketSlot,
 * which empties it into the tank or fills it from the tank once per stack placed. The menu reads
 * the amount, capacity and fluid id through a ContainerData that gives live values on the server
 * and synced copies on the client.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.EnderHouseSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidActionResult;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class EnderFluidHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot 0 holds the villager, as canPlaceItem shows, so the container slot is the only other
     * slot.
     */
    public static final int BUCKET_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    private static final int[] BUCKET_SLOTS = {BUCKET_SLOT};
    private static final int[] NO_AUTOMATION_SLOTS = new int[]{};
    private static final String BUCKET_PROCESSED_TAG = "BucketProcessed";

    /**
     * firstKeyword and secondKeyword form the active link key, while the draft pair holds what the
     * menu is editing until link copies it over.
     */
    private String firstKeyword = "";
    private String secondKeyword = "";
    private String draftFirstKeyword = "";
    private String draftSecondKeyword = "";
    /**
     * These hold values the menu sync pushes through data.set, and they are only read when the
     * level is client side.
     */
    private int clientFluidAmount;
    private int clientFluidId;
    // Set once the container in the bucket slot has been filled or emptied, until the slot changes.
    private boolean bucketProcessed;

    /**
     * Index 0 is the current amount, index 1 the fixed capacity of 5000 and index 2 the fluid's
     * registry id, and any other index reads 0. set stores only indices 0 and 2, clamped to at
     * least 0; index 1 needs no storage because get returns a constant.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> getFluidAmountForMenu();
                case 1 -> 5000;
                case 2 -> getFluidIdForMenu();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> clientFluidAmount = Math.max(0, value);
                case 2 -> clientFluidId = Math.max(0, value);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    /**
     * Exposes the shared fluid as one tank of 5000. Every read goes through getSharedFluid, so on
     * the client or without a link the tank looks empty.
     */
    private final IFluidHandler fluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return getSharedFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return 5000;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // The stack is ignored here; fill is what rejects a fluid that differs from the one
            // already stored.
            return hasLink();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (!hasLink() || resource.isEmpty()) {
                return 0;
            }

            FluidStack current = getSharedFluid();
            if (!current.isEmpty() && !current.isFluidEqual(resource)) {
                return 0;
            }

            // Example: with 4200 water stored, offering 1000 water gives space 800 and fill 800,
            // and a simulated call returns 800 without writing.
            int space = 5000 - current.getAmount();
            int fill = Math.min(space, resource.getAmount());

            if (fill <= 0 || !action.execute()) {
                return fill;
            }

            // An empty tank takes the offered stack's fluid type, and the amount is then set to
            // the old amount plus fill.
            FluidStack updated = current.isEmpty() ? resource.copy() : current.copy();
            updated.setAmount(current.getAmount() + fill);
            setSharedFluid(updated);
            return fill;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (!hasLink() || resource.isEmpty()) {
                return FluidStack.EMPTY;
            }

            FluidStack current = getSharedFluid();
            if (current.isEmpty() || !current.isFluidEqual(resource)) {
                return FluidStack.EMPTY;
            }

            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            if (!hasLink()) {
                return FluidStack.EMPTY;
            }

            FluidStack current = getSharedFluid();
            if (current.isEmpty() || maxDrain <= 0) {
                return FluidStack.EMPTY;
            }

            // Example: with 300 stored and maxDrain 1000, the call returns 300, and on execute the
            // tank is left empty.
            int drain = Math.min(maxDrain, current.getAmount());
            FluidStack drained = current.copy();
            drained.setAmount(drain);

            if (action.execute()) {
                FluidStack updated = current.copy();
                updated.shrink(drain);
                setSharedFluid(updated);
            }

            return drained;
        }
    };

    public EnderFluidHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ENDER_FLUID_HOUSE.get(), MachineHouseType.ENDER_FLUID, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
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
     * Callers get a copy, so any change has to go back through setSharedFluid to reach the saved
     * data.
     */
    public FluidStack getSharedFluid() {
        if (level instanceof ServerLevel serverLevel && hasLink()) {
            return EnderHouseSavedData.get(serverLevel).getFluid(getLinkKey()).copy();
        }
        return FluidStack.EMPTY;
    }

    private int getFluidAmountForMenu() {
        // The client has no ServerLevel, so getSharedFluid would always be empty there and the
        // synced value is used instead.
        if (level != null && level.isClientSide) {
            return clientFluidAmount;
        }
        return getSharedFluid().getAmount();
    }

    private int getFluidIdForMenu() {
        if (level != null && level.isClientSide) {
            return clientFluidId;
        }
        return BuiltInRegistries.FLUID.getId(getSharedFluid().getFluid());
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

    public static void tick(Level level, BlockPos pos, BlockState state, EnderFluidHouseBlockEntity blockEntity) {
        if (level.isClientSide) {
            return;
        }

        blockEntity.handleBucketSlot();
    }

    /**
     * An empty slot clears bucketProcessed, so the next stack placed is handled again. Once a
     * stack has been processed it is left alone, so a bucket just filled is not emptied back on
     * the next tick.
     */
    private void handleBucketSlot() {
        ItemStack stack = items.get(BUCKET_SLOT);
        if (stack.isEmpty()) {
            bucketProcessed = false;
            return;
        }

        if (bucketProcessed || !hasLink()) {
            return;
        }

        // Emptying is tried first, with up to the full 5000, and the stack is only filled from the
        // tank if emptying fails.
        FluidActionResult emptyResult = FluidUtil.tryEmptyContainer(stack, fluidHandler, 5000, null, true);
        if (emptyResult.isSuccess()) {
            // This writes through items.set rather than setItem, which would clear the flag and
            // let the result be processed again on the next tick.
            items.set(BUCKET_SLOT, emptyResult.getResult());
            bucketProcessed = true;
            setChanged();
            return;
        }

        FluidActionResult fillResult = FluidUtil.tryFillContainer(stack, fluidHandler, 1000, null, true);
        if (fillResult.isSuccess()) {
            items.set(BUCKET_SLOT, fillResult.getResult());
            bucketProcessed = true;
            setChanged();
        }
    }

    /**
     * The flag is cleared only when something was actually taken out of the container slot.
     */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        if (!stack.isEmpty()) {
            if (slot == BUCKET_SLOT) {
                bucketProcessed = false;
            }
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = super.removeItemNoUpdate(slot);
        if (slot == BUCKET_SLOT && !stack.isEmpty()) {
            bucketProcessed = false;
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Any stack put into the container slot by a menu or automation counts as new and will be
        // processed.
        super.setItem(slot, stack);
        if (slot == BUCKET_SLOT) {
            bucketProcessed = false;
        }
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation can place and take only in the container slot, and only while linked.
        return hasLink() && slot == BUCKET_SLOT;
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return hasLink() && slot == BUCKET_SLOT;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == 0) {
            return isValidVillagerSlotStack(stack);
        }
        return hasLink() && slot == BUCKET_SLOT;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Unlinked houses expose an empty slot array to every face.
        return hasLink() ? BUCKET_SLOTS : NO_AUTOMATION_SLOTS;
    }

    public IFluidHandler getFluidHandler() {
        return fluidHandler;
    }

    public boolean hasLink() {
        // Example: keywords "" and "abc" with a villager count as linked, but two empty keywords
        // do not.
        return hasVillager() && (!firstKeyword.isEmpty() || !secondKeyword.isEmpty());
    }

    private String getLinkKey() {
        return EnderHouseSavedData.key(firstKeyword, secondKeyword);
    }

    /**
     * Nothing is written on the client or without a link, but this block is still marked changed.
     */
    private void setSharedFluid(FluidStack stack) {
        if (level instanceof ServerLevel serverLevel && hasLink()) {
            EnderHouseSavedData.get(serverLevel).setFluid(getLinkKey(), stack);
        }
        setChanged();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putString("KeywordA", firstKeyword);
        tag.putString("KeywordB", secondKeyword);
        tag.putString("DraftKeywordA", draftFirstKeyword);
        tag.putString("DraftKeywordB", draftSecondKeyword);
        tag.putBoolean(BUCKET_PROCESSED_TAG, bucketProcessed);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        firstKeyword = sanitize(tag.getString("KeywordA"));
        secondKeyword = sanitize(tag.getString("KeywordB"));
        // Saves without draft tags fall back to the active keywords.
        draftFirstKeyword = sanitize(tag.contains("DraftKeywordA") ? tag.getString("DraftKeywordA") : firstKeyword);
        draftSecondKeyword = sanitize(tag.contains("DraftKeywordB") ? tag.getString("DraftKeywordB") : secondKeyword);
        // The flag is persisted so a processed stack is not processed again after a reload.
        bucketProcessed = tag.getBoolean(BUCKET_PROCESSED_TAG);
    }

    /**
     * null becomes "", and other text is trimmed and cut to 10 characters; for example, "
     * abcdefghijkl " becomes "abcdefghij".
     */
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
        return MachineHouseMenu.enderFluid(containerId, inventory, this, worldPosition);
    }
}
