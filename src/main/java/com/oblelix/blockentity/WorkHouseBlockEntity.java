/*
 * Runs a villager-powered production block. Up to five packed villagers in slots 0–4 shorten a
 * fixed production cycle. When a cycle completes, the drops chosen by the house type and its
 * optional input item go into output slots 5–9. The static tick drives a server-side state machine
 * over progress, productionTime and productionStatus, which ContainerData exposes to the menu
 * along with the drop-enable bitmask. Before progress advances, canProduce simulates fitting
 * guaranteed preview outputs into a copy of the slots; produce later rolls the real outputs. Sided
 * access, NBT persistence and client sync through setChanged complete the container.
 */
package com.oblelix.blockentity;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.WorkHouseMenu;
import com.oblelix.production.CropAnalyzer;
import com.oblelix.production.IronAnalyzer;
import com.oblelix.production.ProductionDrop;
import com.oblelix.production.ProductionExtensionRegistry;
import com.oblelix.production.TreeAnalyzer;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

import org.jetbrains.annotations.Nullable;

public class WorkHouseBlockEntity extends BlockEntity implements WorldlyContainer, MenuProvider, HouseAppearanceBlockEntity {
    /**
     * Cycle length in ticks for one villager; tick divides it by the villager count, e.g. 3
     * villagers give 18000 / 3 = 6000 ticks, while shulker houses always use the full value.
     */
    private static final int BASE_PRODUCTION_TICKS = 18000;
    public static final int CANDIDATE_BUTTON_COUNT = 6;
    /**
     * All six candidate bits set (0b111111 = 63), so every drop button starts enabled; also the
     * fallback when saved data lacks the mask.
     */
    private static final int DEFAULT_ENABLED_MASK = (1 << CANDIDATE_BUTTON_COUNT) - 1;
    public static final int STATUS_NORMAL = 0;
    public static final int STATUS_UNSUPPORTED = 1;
    /**
     * Slot layout: villagers 0–4, outputs 5–9, and the optional input at 10, which exists only
     * when the house type has an input slot.
     */
    public static final int VILLAGER_SLOT_START = 0;
    public static final int VILLAGER_SLOT_COUNT = 5;
    public static final int OUTPUT_SLOT_START = VILLAGER_SLOT_COUNT;
    public static final int OUTPUT_SLOT_COUNT = 5;
    public static final int INPUT_SLOT_START = OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT;
    public static final int INPUT_SLOT_COUNT = 1;
    /**
     * Exposed through the bottom face only, so pipes below can pull produced items but never see
     * villager or input slots.
     */
    private static final int[] OUTPUT_SLOTS = createSlotArray(OUTPUT_SLOT_START, OUTPUT_SLOT_COUNT);

    private final WorkHouseType houseType;
    /**
     * Indices 0..slotCount-1, returned for every face except DOWN.
     */
    private final int[] allSlots;
    private NonNullList<ItemStack> items;
    private int progress;
    private int productionTime;
    private int productionStatus;
    /**
     * Bit i enables candidate drop i for i in 0..5; drops after the sixth ignore the mask.
     */
    private int enabledDropMask = DEFAULT_ENABLED_MASK;
    @Nullable
    private BlockState camouflageState;

    /**
     * Synced to the menu by index: 0 progress, 1 productionTime, 2 productionStatus, 3
     * enabledDropMask; other indices read 0 and ignore writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> productionTime;
                case 2 -> productionStatus;
                case 3 -> enabledDropMask;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> progress = value;
                case 1 -> productionTime = value;
                case 2 -> productionStatus = value;
                case 3 -> enabledDropMask = value;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    /**
     * One sided wrapper per Direction, indexed by ordinal so getItemHandler can look up a face
     * without allocating.
     */
    private final IItemHandlerModifiable[] itemHandlers = Arrays.stream(Direction.values())
            .map(direction -> new SidedInvWrapper(this, direction))
            .toArray(IItemHandlerModifiable[]::new);

    protected WorkHouseBlockEntity(BlockEntityType<?> blockEntityType, WorkHouseType houseType, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);
        this.houseType = houseType;
        // The list length follows the house type: 10 slots, or 11 with an input slot.
        this.items = NonNullList.withSize(houseType.slotCount(), ItemStack.EMPTY);
        this.allSlots = createSlotArray(0, houseType.slotCount());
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

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, WorkHouseBlockEntity blockEntity) {
        // Production state changes only on the server.
        if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // A redstone signal pauses these four types without clearing progress, so the cycle
        // resumes where it stopped.
        if ((blockEntity.houseType == WorkHouseType.IRON || blockEntity.houseType == WorkHouseType.FARMING
                || blockEntity.houseType == WorkHouseType.LOGGING || blockEntity.houseType == WorkHouseType.SHULKER)
                && serverLevel.hasNeighborSignal(pos)) {
            return;
        }

        // Water and lava houses are not iron and have no input slot, so they never run production
        // here.
        if (blockEntity.houseType != WorkHouseType.IRON && !blockEntity.houseType.hasInputSlot()) {
            return;
        }

        // Any PackedVillagerItem counts here, without the baby check used for slot insertion; with
        // none, progress and time are cleared.
        int villagers = blockEntity.countVillagers();
        if (villagers <= 0) {
            blockEntity.resetProduction();
            return;
        }

        ItemStack input = ItemStack.EMPTY;
        if (blockEntity.houseType.hasInputSlot()) {
            input = blockEntity.getItem(INPUT_SLOT_START);
            if (input.isEmpty()) {
                blockEntity.resetProduction();
                return;
            }
        }

        // An input the type cannot use sets the unsupported status the menu reads through data
        // index 2 and clears progress.
        if (!blockEntity.isSupportedInput(serverLevel, input)) {
            blockEntity.markUnsupported();
            return;
        }
        blockEntity.setProductionStatus(STATUS_NORMAL);

        // Recomputed every tick, so adding or removing villagers changes the cycle length at once,
        // e.g. 5 villagers give 3600 ticks; shulker houses instead scale the output count in
        // createShulkerOutputs.
        blockEntity.productionTime = blockEntity.houseType == WorkHouseType.SHULKER
                ? BASE_PRODUCTION_TICKS
                : Math.max(1, BASE_PRODUCTION_TICKS / villagers);
        // When the guaranteed outputs would not fit, or no enabled drop yields anything, progress
        // holds its value instead of advancing.
        if (!blockEntity.canProduce(serverLevel, input)) {
            return;
        }

        // No setChanged here, to avoid a block update every tick. The chunk is still marked
        // unsaved so progress is written out.
        blockEntity.progress++;
        level.blockEntityChanged(pos);
        // Progress is cleared before produce, so if the rolled outputs do not fit, that cycle
        // yields nothing and a new one starts; only a successful insertion sends a block update.
        if (blockEntity.progress >= blockEntity.productionTime) {
            blockEntity.progress = 0;
            if (blockEntity.produce(serverLevel, input)) {
                blockEntity.setChanged();
            }
        }
    }

    /**
     * Accepts only packed villagers that carry villager data and are not babies.
     */
    public static boolean isValidVillagerSlotStack(ItemStack stack) {
        if (!stack.is(ModItems.PACKED_VILLAGER.get())) {
            return false;
        }

        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        return villagerTag != null && !PackedVillagerItem.isBaby(villagerTag);
    }

    /**
     * Moves the first resident of a house item into the first empty villager slot; if insertion
     * fails, the resident is handed back to the house stack through prependResident and false is
     * returned.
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
     * Scans villager slots from 0 and moves the first valid villager into the house item; the slot
     * is cleared only after addResident accepts it, and a full house returns false at once.
     */
    public boolean extractOneVillagerToHouse(ItemStack houseStack) {
        ObleLixData.ensureInitialized(houseStack);
        if (ObleLixData.isFull(houseStack)) {
            return false;
        }

        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            ItemStack resident = items.get(i);
            if (isValidVillagerSlotStack(resident) && ObleLixData.addResident(houseStack, resident.copyWithCount(1))) {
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
     * Stores a one-count copy, so the caller's stack is left unchanged.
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

    private int countVillagers() {
        int count = 0;
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            if (items.get(i).getItem() instanceof PackedVillagerItem) {
                count++;
            }
        }
        return count;
    }

    /**
     * setChanged runs only when a field actually changes, because each call sends a block update
     * and this path runs every idle tick.
     */
    private void resetProduction() {
        if (progress != 0 || productionTime != 0 || productionStatus != STATUS_NORMAL) {
            progress = 0;
            productionTime = 0;
            productionStatus = STATUS_NORMAL;
            setChanged();
        }
    }

    /**
     * Same pattern as resetProduction, but leaves the status at STATUS_UNSUPPORTED.
     */
    private void markUnsupported() {
        boolean changed = progress != 0 || productionTime != 0 || productionStatus != STATUS_UNSUPPORTED;
        progress = 0;
        productionTime = 0;
        productionStatus = STATUS_UNSUPPORTED;
        if (changed) {
            setChanged();
        }
    }

    private void setProductionStatus(int status) {
        if (productionStatus != status) {
            productionStatus = status;
            setChanged();
        }
    }

    private boolean isSupportedInput(ServerLevel level, ItemStack input) {
        return switch (houseType) {
            case IRON -> true;
            case FARMING -> CropAnalyzer.getCropData(level, input).isPresent();
            case SHULKER -> ProductionExtensionRegistry.getShulkerProductionData(input).isPresent();
            case LOGGING -> TreeAnalyzer.getTreeData(input).isPresent();
            default -> false;
        };
    }

    /**
     * Checks space with preview stacks, while produce rolls random stacks, so a roll larger than
     * the preview can still fail to fit.
     */
    private boolean canProduce(ServerLevel level, ItemStack input) {
        return switch (houseType) {
            case IRON -> canInsertOutputs(createOutputs(IronAnalyzer.getDrops(), true));
            case FARMING -> CropAnalyzer.getCropData(level, input)
                    .map(data -> canInsertOutputs(createOutputs(data.drops(), true)))
                    .orElse(false);
            case SHULKER -> ProductionExtensionRegistry.getShulkerProductionData(input)
                    .map(data -> canInsertOutputs(createShulkerOutputs(data)))
                    .orElse(false);
            case LOGGING -> TreeAnalyzer.getTreeData(input)
                    .map(data -> canInsertOutputs(createOutputs(data.drops(), true)))
                    .orElse(false);
            default -> false;
        };
    }

    private boolean produce(ServerLevel level, ItemStack input) {
        return switch (houseType) {
            case IRON -> insertOutputs(createOutputs(IronAnalyzer.getDrops(), false));
            case FARMING -> CropAnalyzer.getCropData(level, input)
                    .map(data -> insertOutputs(createOutputs(data.drops(), false)))
                    .orElse(false);
            case SHULKER -> ProductionExtensionRegistry.getShulkerProductionData(input)
                    .map(data -> insertOutputs(createShulkerOutputs(data)))
                    .orElse(false);
            case LOGGING -> TreeAnalyzer.getTreeData(input)
                    .map(data -> insertOutputs(createOutputs(data.drops(), false)))
                    .orElse(false);
            default -> false;
        };
    }

    /**
     * Walks drops in order; the first six are gated by their mask bit and later ones always pass,
     * e.g. mask 0b000101 keeps drops 0 and 2 of the first six. Preview mode uses
     * createPreviewStack; otherwise createStack gets a random float and int from the level, or
     * zeros when no level is set. Empty stacks are skipped.
     */
    private NonNullList<ItemStack> createOutputs(Iterable<ProductionDrop> drops, boolean guaranteedOnly) {
        NonNullList<ItemStack> outputs = NonNullList.create();
        int index = 0;
        for (ProductionDrop drop : drops) {
            if (index >= CANDIDATE_BUTTON_COUNT || isDropEnabled(index)) {
                ItemStack stack = guaranteedOnly
                        ? drop.createPreviewStack()
                        : drop.createStack(level == null ? 0.0F : level.random.nextFloat(), level == null ? 0 : level.random.nextInt());
                if (!stack.isEmpty()) {
                    outputs.add(stack);
                }
            }
            index++;
        }
        return outputs;
    }

    /**
     * A single stack of the registered output whose count equals the villager count, e.g. 3
     * villagers give 3 items, gated by bit 0.
     */
    private NonNullList<ItemStack> createShulkerOutputs(ProductionExtensionRegistry.ShulkerProductionData data) {
        NonNullList<ItemStack> outputs = NonNullList.create();
        if (isDropEnabled(0)) {
            outputs.add(data.output().copyWithCount(countVillagers()));
        }
        return outputs;
    }

    /**
     * Indices outside 0..5 are always treated as enabled.
     */
    public boolean isDropEnabled(int index) {
        return index < 0 || index >= CANDIDATE_BUTTON_COUNT || (enabledDropMask & (1 << index)) != 0;
    }

    public void toggleDropEnabled(int index) {
        if (index < 0 || index >= CANDIDATE_BUTTON_COUNT) {
            return;
        }

        // XOR flips only this drop's bit; out-of-range indices were rejected above.
        enabledDropMask ^= 1 << index;
        setChanged();
    }

    /**
     * Fits every output one after another into a copy of all slots, so later outputs see the space
     * earlier ones took. An empty list returns false, which halts production when every drop is
     * disabled or rolled empty.
     */
    private boolean canInsertOutputs(NonNullList<ItemStack> outputs) {
        if (outputs.isEmpty()) {
            return false;
        }

        // Each stack is copied because insertIntoOutputSlots grows stacks in place.
        NonNullList<ItemStack> simulated = NonNullList.withSize(items.size(), ItemStack.EMPTY);
        for (int i = 0; i < items.size(); i++) {
            simulated.set(i, items.get(i).copy());
        }

        for (ItemStack output : outputs) {
            if (!insertIntoOutputSlots(simulated, output.copy())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes to the real slots only after the same outputs passed the simulation, so the partial
     * fills insertIntoOutputSlots can leave do not reach items.
     */
    private boolean insertOutputs(NonNullList<ItemStack> outputs) {
        if (!canInsertOutputs(outputs)) {
            return false;
        }

        for (ItemStack output : outputs) {
            insertIntoOutputSlots(items, output.copy());
        }
        return true;
    }

    /**
     * Goes through slots 5–9 in order, filling empty slots up to the max stack size and topping up
     * stacks with the same item and components, and shrinks stack as it goes. Returns whether
     * everything was placed; partial placements stay in target. E.g. 20 items meeting a slot with
     * 60 of 64 add 4 there and carry 16 on.
     */
    private boolean insertIntoOutputSlots(NonNullList<ItemStack> target, ItemStack stack) {
        for (int i = OUTPUT_SLOT_START; i < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT && !stack.isEmpty(); i++) {
            ItemStack existing = target.get(i);
            if (existing.isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                ItemStack inserted = stack.copy();
                inserted.setCount(move);
                target.set(i, inserted);
                stack.shrink(move);
            } else if (ItemStack.isSameItemSameComponents(existing, stack)) {
                int move = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                if (move > 0) {
                    existing.grow(move);
                    stack.shrink(move);
                }
            }
        }
        return stack.isEmpty();
    }

    @Override
    public Component getDisplayName() {
        // Translation key derived from the house id.
        return Component.translatable(houseType.displayNameKey());
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new WorkHouseMenu(containerId, inventory, this, worldPosition, houseType);
    }

    @Override
    public int getContainerSize() {
        return houseType.slotCount();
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
        // setChanged only when something was actually removed.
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

    /**
     * The count is clamped after storing, which shrinks the same object now held in the list.
     */
    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face sees only outputs; every other face sees all slots, filtered by the two
        // ThroughFace checks.
        return side == Direction.DOWN ? OUTPUT_SLOTS : allSlots;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction direction) {
        if (slot >= VILLAGER_SLOT_START && slot < VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT) {
            return isValidVillagerSlotStack(stack);
        }
        // Apart from villager slots, only the input slot accepts items, and shulker houses accept
        // only items with registered shulker production data; output slots never accept.
        return houseType.hasInputSlot() && slot == INPUT_SLOT_START
                && (houseType != WorkHouseType.SHULKER || ProductionExtensionRegistry.getShulkerProductionData(stack).isPresent());
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction direction) {
        // Only output slots can be pulled out, whatever the face.
        return slot >= OUTPUT_SLOT_START && slot < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT;
    }

    public IItemHandlerModifiable getItemHandler(@Nullable Direction side) {
        // A null side is treated as UP, so it gets the all-slots view.
        Direction querySide = side == null ? Direction.UP : side;
        return itemHandlers[querySide.ordinal()];
    }

    @Override
    public void clearContent() {
        // NonNullList.clear resets every slot to EMPTY and keeps the size.
        items.clear();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Production state and the mask are saved with the items so a running cycle survives
        // reloads.
        ContainerHelper.saveAllItems(tag, items, registries);
        HouseAppearanceData.save(tag, camouflageState);
        tag.putInt("Progress", progress);
        tag.putInt("ProductionTime", productionTime);
        tag.putInt("ProductionStatus", productionStatus);
        tag.putInt("EnabledDropMask", enabledDropMask);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Rebuilt so that slots absent from the tag end up empty instead of keeping old contents.
        items = NonNullList.withSize(houseType.slotCount(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        camouflageState = HouseAppearanceData.load(tag);
        progress = tag.getInt("Progress");
        productionTime = tag.getInt("ProductionTime");
        productionStatus = tag.getInt("ProductionStatus");
        // Missing keys read as 0, except the mask, which falls back to all enabled so a tag
        // without it keeps every drop on.
        enabledDropMask = tag.contains("EnabledDropMask") ? tag.getInt("EnabledDropMask") : DEFAULT_ENABLED_MASK;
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
    public void setChanged() {
        // Besides marking the entity dirty, the server sends a block update, so clients receive
        // the full tag through getUpdatePacket and getUpdateTag with items, appearance and
        // production state.
        super.setChanged();
        Level level = this.level;
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        // The client applies the packet through loadAdditional, replacing its item list and state.
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            loadAdditional(tag, registries);
        }
    }
}
