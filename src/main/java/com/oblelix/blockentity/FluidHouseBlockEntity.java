/*
 * Turns packed adult villagers into water or lava. On the server, tick() first swaps an empty
 * bucket for a filled one from the tank, then advances a 20-tick production counter while
 * villagers are present and the tank has room, then may pour one bucket's worth of fluid into the
 * block behind the house. Six item slots (five for villagers, one for a bucket) are exposed
 * through WorldlyContainer and through one SidedInvWrapper per side. The tank is exposed through a
 * fluid handler that only allows draining. ContainerData shares progress, tank level and release
 * mode with the menu, and each setChanged on the server also pushes a block update so clients
 * receive the full saved tag.
 */
package com.oblelix.blockentity;

import com.oblelix.block.WorkHouseBlock;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.FluidHouseMenu;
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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

public class FluidHouseBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, HouseAppearanceBlockEntity {
    private static final int PRODUCTION_TICKS = 20;
    private static final int TANK_CAPACITY = 5000;
    private static final int BUCKET_AMOUNT = 1000;
    /**
     * Release modes: 0 keeps the fluid, 1 pours to the back on every tick, and 2 pours only while
     * this block position has a redstone signal. cyclePipeMode, the menu setter and loading all
     * keep the value in 0..2.
     */
    private static final int MODE_NO_RELEASE = 0;
    private static final int MODE_BACK_RELEASE = 1;
    private static final int MODE_SIGNAL_RELEASE = 2;
    public static final int MODE_COUNT = 3;

    public static final int VILLAGER_SLOT_START = 0;
    public static final int VILLAGER_SLOT_COUNT = 5;
    /**
     * The bucket slot sits right after the villager slots, so villagers use slots 0–4, the bucket
     * uses slot 5, and SLOT_COUNT is 6.
     */
    public static final int BUCKET_SLOT = 5;
    public static final int SLOT_COUNT = VILLAGER_SLOT_COUNT + 1;

    /**
     * Holds {0..5}. getSlotsForFace returns it for every face except DOWN.
     */
    private static final int[] ALL_SLOTS = createSlotArray(0, SLOT_COUNT);
    private static final int[] BUCKET_SLOTS = new int[]{BUCKET_SLOT};

    private final WorkHouseType houseType;
    /**
     * Fluid and per-villager output are fixed by the house type in the constructor and never
     * change afterwards.
     */
    private final Fluid fluid;
    private final int amountPerVillager;
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    private int progress;
    private int releaseMode = MODE_NO_RELEASE;
    @Nullable
    private BlockState camouflageState;

    /**
     * Every fill or drain of the tank calls setChanged, which also sends a block update, so
     * clients see the new fluid level without further calls.
     */
    private final FluidTank tank = new FluidTank(TANK_CAPACITY) {
        @Override
        protected void onContentsChanged() {
            FluidHouseBlockEntity.this.setChanged();
        }
    };
    /**
     * Reports the tank's contents but rejects every fill (isFluidValid is false and fill returns
     * 0), so pipes can only pull fluid out. Drains pass straight through to the tank.
     */
    private final IFluidHandler externalFluidHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return FluidHouseBlockEntity.this.tank.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return FluidHouseBlockEntity.this.tank.getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return FluidHouseBlockEntity.this.tank.getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return false;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            return FluidHouseBlockEntity.this.tank.drain(resource, action);
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return FluidHouseBlockEntity.this.tank.drain(maxDrain, action);
        }
    };
    /**
     * Holds one wrapper per Direction in ordinal order, so getItemHandler can index the array by
     * side. Each wrapper applies getSlotsForFace and the place and take rules for its side.
     */
    private final IItemHandlerModifiable[] itemHandlers = Arrays.stream(Direction.values())
            .map(direction -> new SidedInvWrapper(this, direction))
            .toArray(IItemHandlerModifiable[]::new);
    /**
     * Index map: 0 is progress, 1 is the fixed PRODUCTION_TICKS, 2 is tank amount, 3 is tank
     * capacity and 4 is release mode. The setter ignores 1 and 3.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> FluidHouseBlockEntity.this.progress;
                case 1 -> PRODUCTION_TICKS;
                case 2 -> FluidHouseBlockEntity.this.tank.getFluidAmount();
                case 3 -> FluidHouseBlockEntity.this.tank.getCapacity();
                case 4 -> FluidHouseBlockEntity.this.releaseMode;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> FluidHouseBlockEntity.this.progress = value;
                // Replaces the tank contents with this house's fluid, with negative amounts
                // clamped to 0.
                case 2 -> FluidHouseBlockEntity.this.tank.setFluid(new FluidStack(
                        FluidHouseBlockEntity.this.fluid,
                        Math.max(0, value)));
                // floorMod wraps negatives into range, so -1 becomes mode 2.
                case 4 -> FluidHouseBlockEntity.this.releaseMode = Math.floorMod(value, MODE_COUNT);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    };

    public FluidHouseBlockEntity(BlockEntityType<?> blockEntityType, WorkHouseType houseType, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);
        this.houseType = houseType;
        // Every type other than LAVA produces water. LAVA makes 200 mB per villager per cycle and
        // every other type makes 500 mB.
        this.fluid = houseType == WorkHouseType.LAVA ? Fluids.LAVA : Fluids.WATER;
        this.amountPerVillager = houseType == WorkHouseType.LAVA ? 200 : 500;
    }

    private static int[] createSlotArray(int start, int count) {
        int[] slots = new int[count];
        for (int i = 0; i < count; i++) {
            slots[i] = start + i;
        }

        return slots;
    }

    public WorkHouseType getHouseType() {
        return houseType;
    }

    public FluidStack getFluidStack() {
        return tank.getFluid();
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Runs only on the server, in this order: bucket fill, then production, then release. When no
     * villagers are present or the tank is full, progress goes back to 0, so a cycle restarts from
     * scratch once space frees up.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FluidHouseBlockEntity blockEntity) {
        if (level.isClientSide || !(level instanceof ServerLevel)) {
            return;
        }

        boolean changed = blockEntity.fillBucketFromTank();

        int villagers = blockEntity.countVillagers();
        if (villagers <= 0) {
            if (blockEntity.progress != 0) {
                blockEntity.progress = 0;
                changed = true;
            }
        } else if (blockEntity.tank.getSpace() > 0) {
            blockEntity.progress++;
            if (blockEntity.progress >= PRODUCTION_TICKS) {
                blockEntity.progress = 0;
                // Output is capped by free space. Example: 3 water villagers and 4000 mB stored
                // gives min(1000, 1500) = 1000, which fills the tank to 5000.
                int amount = Math.min(blockEntity.tank.getSpace(), villagers * blockEntity.amountPerVillager);
                if (amount > 0) {
                    blockEntity.tank.fill(
                            new FluidStack(blockEntity.fluid, amount),
                            FluidAction.EXECUTE);
                    changed = true;
                }
            }
        } else if (blockEntity.progress != 0) {
            blockEntity.progress = 0;
            changed = true;
        }

        // Release comes after production in the same tick, so fluid produced this tick can be
        // poured out at once.
        if (blockEntity.shouldReleaseToBack()) {
            changed |= blockEntity.releaseFluidToBack(state);
        }

        // Tank changes already mark the entity through onContentsChanged. This call covers
        // progress resets and bucket swaps.
        if (changed) {
            blockEntity.setChanged();
        }
    }

    /**
     * Only packed villager items that carry villager data and are not babies qualify. A packed
     * villager with no data is rejected.
     */
    public static boolean isValidVillagerSlotStack(ItemStack stack) {
        if (!stack.is(ModItems.PACKED_VILLAGER.get())) {
            return false;
        }

        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        return villagerTag != null && !PackedVillagerItem.isBaby(villagerTag);
    }

    public static boolean isValidBucketSlotStack(ItemStack stack) {
        return stack.is(Items.BUCKET);
    }

    /**
     * Cycles 0 → 1 → 2 → 0.
     */
    public void cyclePipeMode() {
        this.releaseMode = (this.releaseMode + 1) % MODE_COUNT;
        this.setChanged();
    }

    /**
     * The free-slot check runs before popping, so the house stack is not altered when there is no
     * room. If the popped resident is rejected, for example a baby, it is put back at the front of
     * the list so the order is kept. Returns true only when a villager was moved in.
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
     * Moves the first valid villager, in slot order, into the house item. The slot is cleared only
     * after addResident accepts the one-item copy. Invalid stacks are skipped and left in place.
     */
    public boolean extractOneVillagerToHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        if (ObleLixData.isFull(houseStack)) {
            return false;
        }

        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            ItemStack resident = items.get(i);
            if (isValidVillagerSlotStack(resident)
                    && ObleLixData.addResident(houseStack, resident.copyWithCount(1))) {
                items.set(i, ItemStack.EMPTY);
                setChanged();
                return true;
            }
        }

        return false;
    }

    private boolean hasEmptyVillagerSlot() {
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            if (items.get(i).isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts a one-item copy into the lowest empty villager slot and leaves the caller's stack
     * untouched. It does not call setChanged, so callers must do that.
     */
    private boolean insertVillager(ItemStack stack) {
        if (!isValidVillagerSlotStack(stack)) {
            return false;
        }

        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            if (items.get(i).isEmpty()) {
                ItemStack inserted = stack.copy();
                inserted.setCount(1);
                items.set(i, inserted);
                return true;
            }
        }

        return false;
    }

    /**
     * Counts by item class only and does not check villager data, so any PackedVillagerItem in
     * slots 0–4 adds to production.
     */
    public int countVillagers() {
        int count = 0;
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            if (items.get(i).getItem() instanceof PackedVillagerItem) {
                count++;
            }
        }

        return count;
    }

    /**
     * Needs exactly one empty bucket and at least 1000 mB. The simulated drain ensures the bucket
     * is swapped only when a full 1000 mB of this house's fluid can come out. The filled bucket
     * replaces the slot contents.
     */
    private boolean fillBucketFromTank() {
        ItemStack bucketStack = items.get(BUCKET_SLOT);
        if (!bucketStack.is(Items.BUCKET) || bucketStack.getCount() != 1) {
            return false;
        }

        if (tank.getFluidAmount() < BUCKET_AMOUNT) {
            return false;
        }

        FluidStack request = new FluidStack(fluid, BUCKET_AMOUNT);
        FluidStack drained = tank.drain(request, FluidAction.SIMULATE);
        if (drained.getAmount() < BUCKET_AMOUNT || drained.getFluid() != fluid) {
            return false;
        }

        tank.drain(request, FluidAction.EXECUTE);
        items.set(BUCKET_SLOT, new ItemStack(fluid == Fluids.LAVA ? Items.LAVA_BUCKET : Items.WATER_BUCKET));
        return true;
    }

    public Fluid getProducedFluid() {
        return fluid;
    }

    /**
     * Drains 1000 mB directly, without any bucket. Returns true only if a full bucket's worth of
     * this house's fluid came out.
     */
    public boolean drainBucketForMultiRelease() {
        if (tank.getFluidAmount() < BUCKET_AMOUNT) {
            return false;
        }

        FluidStack drained = tank.drain(new FluidStack(fluid, BUCKET_AMOUNT), FluidAction.EXECUTE);
        boolean success = drained.getAmount() >= BUCKET_AMOUNT && drained.getFluid() == fluid;
        if (success) {
            setChanged();
        }

        return success;
    }

    private boolean shouldReleaseToBack() {
        if (releaseMode == MODE_BACK_RELEASE) {
            return true;
        }

        return releaseMode == MODE_SIGNAL_RELEASE && level != null && level.hasNeighborSignal(worldPosition);
    }

    /**
     * Pours at most one block per tick into the position opposite FACING. Any fluid already there,
     * including a waterlogged block, or a solid block that cannot be replaced stops the pour. The
     * block is placed before 1000 mB is drained, and the drain triggers setChanged through the
     * tank.
     */
    private boolean releaseFluidToBack(BlockState state) {
        if (level == null || tank.getFluidAmount() < BUCKET_AMOUNT) {
            return false;
        }

        Direction back = state.getValue(WorkHouseBlock.FACING).getOpposite();
        BlockPos targetPos = worldPosition.relative(back);
        BlockState targetState = level.getBlockState(targetPos);
        if (!targetState.getFluidState().isEmpty()) {
            return false;
        }

        if (!targetState.isAir() && !targetState.canBeReplaced()) {
            return false;
        }

        level.setBlock(targetPos, fluid.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
        tank.drain(BUCKET_AMOUNT, FluidAction.EXECUTE);
        return true;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(houseType.displayNameKey());
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new FluidHouseMenu(containerId, inventory, this, this.worldPosition, this.houseType);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public int getMaxStackSize() {
        // One item a slot: the bucket slot holds one bucket, and packed villagers stack to 1 anyway.
        return 1;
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
            this.setChanged();
        }

        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    /**
     * Stores the caller's stack object itself and then trims it to one item in place.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }

        this.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    /**
     * From below only the bucket slot is visible, so a hopper underneath can pull filled buckets.
     * Other faces see all six slots, with placement filtered by canPlaceItemThroughFace.
     */
    @Override
    public int[] getSlotsForFace(Direction side) {
        return side == Direction.DOWN ? BUCKET_SLOTS : ALL_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        if (slot >= VILLAGER_SLOT_START && slot < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT) {
            return isValidVillagerSlotStack(stack);
        }

        return slot == BUCKET_SLOT && isValidBucketSlotStack(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Only filled water or lava buckets can be extracted, so empty buckets and villagers stay
        // inside.
        return slot == BUCKET_SLOT && (stack.is(Items.WATER_BUCKET) || stack.is(Items.LAVA_BUCKET));
    }

    public IFluidHandler getFluidHandler() {
        return externalFluidHandler;
    }

    public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
        // A null side maps to the UP handler.
        Direction querySide = side == null ? Direction.UP : side;
        return itemHandlers[querySide.ordinal()];
    }

    public void clearContent() {
        items.clear();
        this.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        HouseAppearanceData.save(tag, camouflageState);
        tag.put("Tank", tank.writeToNBT(registries, new CompoundTag()));
        tag.putInt("Progress", progress);
        tag.putInt("PipeMode", releaseMode);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is needed because loadAllItems only sets the slots present in the tag.
        // Without it, old items would survive in slots that are absent from the tag.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        camouflageState = HouseAppearanceData.load(tag);
        this.tank.readFromNBT(registries, tag.getCompound("Tank"));
        progress = tag.getInt("Progress");
        // A stored value outside 0..2 is wrapped back into range.
        releaseMode = Math.floorMod(tag.getInt("PipeMode"), MODE_COUNT);
    }

    @Override
    @Nullable
    public BlockState getCamouflageState() {
        return camouflageState;
    }

    @Override
    public void setCamouflageState(@Nullable BlockState state) {
        this.camouflageState = state;
        this.setChanged();
    }

    /**
     * On the server, each change also sends a block update, which makes the client receive
     * getUpdatePacket. This runs on every tank change, so it can happen every tick.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        Level level = this.level;
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * The update tag is the full save without metadata, so clients get items, tank, progress, mode
     * and camouflage.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return this.saveWithoutMetadata(registries);
    }

    /**
     * The client applies the packet through loadAdditional, which rebuilds the item list and
     * replaces the tank and mode.
     */
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            loadAdditional(tag, registries);
        }
    }
}
