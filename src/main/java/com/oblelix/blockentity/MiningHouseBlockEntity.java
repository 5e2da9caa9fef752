/*
 * Runs a villager-staffed generator. Each server tick while unpowered, it counts packed villagers
 * in slots 0–4 and looks up a mining-house recipe from bucket slots 10–11. It advances progress
 * only when the best-case yield, the result times the villager count, fits in output slots 5–9.
 * When progress reaches the recipe's generation time, each villager rolls the recipe chance once,
 * and the number of successes scales the result. Progress and generation time reach a menu through
 * a two-value ContainerData, and server-side setChanged calls push a full block update so clients
 * see items and camouflage.
 */
package com.oblelix.blockentity;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MiningHouseMenu;
import com.oblelix.recipe.MiningHouseRecipe;
import com.oblelix.recipe.MiningHouseRecipeInput;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModRecipes;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

public class MiningHouseBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, HouseAppearanceBlockEntity {
    /**
     * Slots form three contiguous bands: 0–4 villagers, 5–9 outputs and 10–11 recipe inputs.
     * SLOT_COUNT, 12, is the sum of the three band sizes, and every loop below relies on START
     * plus COUNT staying inside its band.
     */
    public static final int VILLAGER_SLOT_START = 0;
    public static final int VILLAGER_SLOT_COUNT = 5;
    public static final int OUTPUT_SLOT_START = 5;
    public static final int OUTPUT_SLOT_COUNT = 5;
    public static final int BUCKET_SLOT_START = 10;
    public static final int BUCKET_SLOT_COUNT = 2;
    public static final int SLOT_COUNT = 12;
    /**
     * Every face except the bottom exposes all 12 slots; the bottom exposes only the output band
     * (see getSlotsForFace).
     */
    private static final int[] ALL_SLOTS = createSlotArray(VILLAGER_SLOT_START, SLOT_COUNT);
    private static final int[] OUTPUT_SLOTS = createSlotArray(OUTPUT_SLOT_START, OUTPUT_SLOT_COUNT);

    /**
     * Replaced with a new list in loadAdditional, so the reference must not be cached elsewhere.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * One sided wrapper per Direction, stored at the direction's ordinal, so getItemHandler is a
     * plain array lookup; each wrapper applies this class's face and slot rules.
     */
    private final IItemHandlerModifiable[] itemHandlers = Arrays.stream(Direction.values())
            .map(direction -> new SidedInvWrapper(this, direction))
            .toArray(IItemHandlerModifiable[]::new);
    /**
     * Counts ticks toward generationTime. It is kept across pauses from redstone or a full output
     * and cleared by resetProgress or on completion.
     */
    private int progress;
    /**
     * Copied from the current recipe on each productive tick and zeroed when there is no villager
     * or recipe; it is only informational, since tick compares against the recipe directly.
     */
    private int generationTime;
    @Nullable
    private BlockState camouflageState;

    /**
     * Index 0 reads and writes progress and index 1 generationTime; other indices read 0 and
     * ignore writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> MiningHouseBlockEntity.this.progress;
                case 1 -> MiningHouseBlockEntity.this.generationTime;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> MiningHouseBlockEntity.this.progress = value;
                case 1 -> MiningHouseBlockEntity.this.generationTime = value;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public MiningHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.MINING_HOUSE.get(), pos, blockState);
    }

    /**
     * Builds the consecutive indices start to start+count-1, e.g. (5, 5) gives {5, 6, 7, 8, 9}.
     */
    private static int[] createSlotArray(int start, int count) {
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = start + i;
        }
        return slots;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, MiningHouseBlockEntity blockEntity) {
        // Only the server simulates, and a redstone signal pauses the machine without clearing its
        // progress.
        if (level.isClientSide || level.hasNeighborSignal(pos)) {
            return;
        }

        // Any PackedVillagerItem counts here, without the adult check that slot insertion applies.
        int villagerCount = blockEntity.countVillagers();
        if (villagerCount <= 0) {
            blockEntity.resetProgress();
            return;
        }

        // Recipe matching uses copies of the two bucket slots, so it cannot alter the stored
        // stacks.
        MiningHouseRecipe recipe = level.getRecipeManager()
                .getRecipeFor(ModRecipes.MINING_HOUSE_TYPE.get(), blockEntity.createRecipeInput(), level)
                .map(RecipeHolder::value)
                .orElse(null);

        if (recipe == null) {
            blockEntity.resetProgress();
            return;
        }

        blockEntity.generationTime = recipe.getGenerationTime();
        ItemStack result = recipe.assemble(blockEntity.createRecipeInput(), level.registryAccess());
        // Space is checked for the case where every villager succeeds: a result of 2 with 3
        // villagers needs room for 6. If that does not fit, the machine stalls with its progress
        // kept rather than reset.
        ItemStack maximumResult = result.copyWithCount(result.getCount() * villagerCount);

        if (!blockEntity.canInsertOutput(maximumResult)) {
            return;
        }

        blockEntity.progress++;
        // Marks the chunk for saving each tick without the client block update that setChanged
        // sends.
        level.blockEntityChanged(pos);

        // Uses >= rather than ==, so saved progress beyond a shorter generation time completes on
        // the next tick.
        if (blockEntity.progress >= recipe.getGenerationTime()) {
            blockEntity.progress = 0;

            int successes = 0;
            // With 3 villagers and chance 0.5, successes is 0 to 3; a result of 2 then yields 2 ×
            // successes items, which never exceeds the 6 already checked.
            for (int i = 0; i < villagerCount; i++) {
                if (level.random.nextFloat() < recipe.getGenerationChance()) {
                    successes++;
                }
            }

            if (successes > 0) {
                result.setCount(result.getCount() * successes);
                blockEntity.insertOutput(result);
            }

            // Syncs even when every roll failed, so clients see progress return to 0.
            blockEntity.setChanged();
        }
    }

    private int countVillagers() {
        int count = 0;
        for (int i = VILLAGER_SLOT_START; i < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT; i++) {
            if (this.items.get(i).getItem() instanceof PackedVillagerItem) {
                count++;
            }
        }
        return count;
    }

    /**
     * Copies the two bucket stacks so the recipe input is independent of the live inventory.
     */
    public MiningHouseRecipeInput createRecipeInput() {
        return new MiningHouseRecipeInput(
                this.items.get(BUCKET_SLOT_START).copy(),
                this.items.get(BUCKET_SLOT_START + 1).copy()
        );
    }

    /**
     * Writes and syncs only when a value actually changes, so an idle machine does not send a
     * block update every tick.
     */
    private void resetProgress() {
        if (this.progress != 0 || this.generationTime != 0) {
            this.progress = 0;
            this.generationTime = 0;
            this.setChanged();
        }
    }

    public ContainerData getData() {
        return this.data;
    }

    /**
     * Accepts only the packed villager item carrying villager data that is not flagged as a baby.
     * Slot insertion, automated placement and extraction to a house all use this check.
     */
    public static boolean isValidVillagerSlotStack(ItemStack stack) {
        if (!stack.is(ModItems.PACKED_VILLAGER.get())) {
            return false;
        }

        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        return villagerTag != null && !PackedVillagerItem.isBaby(villagerTag);
    }

    /**
     * Checks for a free slot before popping, so a resident is not taken out needlessly. If
     * insertVillager still refuses it, for example a baby, it is prepended back so the house keeps
     * its order. Returns true only when a villager moved.
     */
    public boolean insertOneVillagerFromHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        if (!hasEmptyVillagerSlot()) {
            return false;
        }

        ItemStack resident = ObleLixData.popFirstResident(houseStack);
        if (resident.isEmpty()) {
            return false;
        }

        if (!insertVillager(resident)) {
            ObleLixData.prependResident(houseStack, resident);
            return false;
        }

        setChanged();
        return true;
    }

    /**
     * Scans slots 0–4 in order and moves the first valid adult into the house; invalid stacks are
     * skipped and left in place. One copy is added and the whole slot is emptied.
     */
    public boolean extractOneVillagerToHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        if (ObleLixData.isFull(houseStack)) {
            return false;
        }

        for (int i = VILLAGER_SLOT_START; i < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT; i++) {
            ItemStack resident = this.items.get(i);
            if (!isValidVillagerSlotStack(resident)) {
                continue;
            }

            if (ObleLixData.addResident(houseStack, resident.copyWithCount(1))) {
                this.items.set(i, ItemStack.EMPTY);
                setChanged();
                return true;
            }
        }

        return false;
    }

    private boolean hasEmptyVillagerSlot() {
        for (int i = VILLAGER_SLOT_START; i < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT; i++) {
            if (this.items.get(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a count-1 copy in the first empty villager slot, leaving the caller's stack
     * untouched; returns false when the stack is invalid or all five slots are taken.
     */
    private boolean insertVillager(ItemStack stack) {
        if (!isValidVillagerSlotStack(stack)) {
            return false;
        }

        for (int i = VILLAGER_SLOT_START; i < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT; i++) {
            if (this.items.get(i).isEmpty()) {
                ItemStack inserted = stack.copy();
                inserted.setCount(1);
                this.items.set(i, inserted);
                return true;
            }
        }
        return false;
    }

    /**
     * Simulation shrinks the stack it is given, so a copy is passed to keep the caller's result
     * intact.
     */
    private boolean canInsertOutput(ItemStack stack) {
        return insertOutput(stack.copy(), true).isEmpty();
    }

    private void insertOutput(ItemStack stack) {
        insertOutput(stack, false);
    }

    /**
     * Fills slots 5–9 in order, topping up matching stacks or placing up to a full stack in empty
     * ones, and returns what did not fit. The passed stack is shrunk in both modes. For example,
     * 70 of an item stacking to 64 put 64 in slot 5 and 6 in slot 6 when both are empty.
     */
    private ItemStack insertOutput(ItemStack stack, boolean simulate) {
        for (int i = OUTPUT_SLOT_START; i < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT && !stack.isEmpty(); i++) {
            ItemStack existing = this.items.get(i);
            if (existing.isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                if (!simulate) {
                    ItemStack inserted = stack.copy();
                    inserted.setCount(move);
                    this.items.set(i, inserted);
                }
                stack.shrink(move);
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                // Room left in a matching stack; a full stack gives 0 and is skipped.
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (move > 0) {
                    if (!simulate) {
                        existing.grow(move);
                    }
                    stack.shrink(move);
                }
            }
        }
        return stack;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.oblelix.mining_house");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MiningHouseMenu(containerId, playerInventory, this, this.worldPosition);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return this.items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(this.items, slot, amount);
        if (!stack.isEmpty()) {
            this.setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(this.items, slot);
    }

    /**
     * The cap is applied after storing, which still takes effect because the list holds this same
     * stack object.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        this.items.set(slot, stack);
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
        this.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face sees only outputs; other faces see every slot, but the two rules below
        // still filter what moves.
        return side == Direction.DOWN ? OUTPUT_SLOTS : ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Villager slots take only valid adult villagers and bucket slots take any stack; output
        // slots reject all automated insertion.
        if (slot >= VILLAGER_SLOT_START && slot < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT) {
            return isValidVillagerSlotStack(stack);
        }
        return slot >= BUCKET_SLOT_START && slot < BUCKET_SLOT_START + BUCKET_SLOT_COUNT;
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Automated extraction is limited to the output band on every face.
        return slot >= OUTPUT_SLOT_START && slot < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT;
    }

    public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
        // A null side falls back to the UP wrapper, which exposes all slots.
        Direction querySide = side == null ? Direction.UP : side;
        return this.itemHandlers[querySide.ordinal()];
    }

    public void clearContent() {
        this.items.clear();
        this.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, this.items, registries);
        HouseAppearanceData.save(tag, camouflageState);
        tag.putInt("Progress", this.progress);
        tag.putInt("GenerationTime", this.generationTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is needed because loadAllItems fills only the slots present in the tag; the
        // old list would keep stale stacks in slots that are now empty.
        this.items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, this.items, registries);
        this.camouflageState = HouseAppearanceData.load(tag);
        // Missing keys read as 0, so older saves start with no progress.
        this.progress = tag.getInt("Progress");
        this.generationTime = tag.getInt("GenerationTime");
    }

    @Override
    @Nullable
    public BlockState getCamouflageState() {
        return this.camouflageState;
    }

    @Override
    public void setCamouflageState(@Nullable BlockState blockState) {
        this.camouflageState = blockState;
        this.setChanged();
    }

    @Override
    public void setChanged() {
        super.setChanged();
        Level level = this.level;
        // On the server, every change also sends a block update carrying the full saved tag from
        // getUpdateTag, which keeps clients' items and camouflage current.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // Clients apply the synced tag through the same loadAdditional used for saves, so the
        // packet must contain a full save.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            this.loadAdditional(tag, registries);
        }
    }
}
