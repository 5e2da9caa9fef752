/*
 * Runs a hopper-like machine that moves items only while a villager is housed and no redstone
 * signal reaches its block. On each ready tick it first pushes one batch from the five buffer
 * slots out of the output face, then pulls one batch into the buffer. The pull takes from the
 * block on the input face, or from item entities lying in that block space. Both faces come from
 * the block state through pattern(), and an item memory in the memory slot filters what may enter.
 * Any successful move starts an 8-tick cooldown. transferCount (1–64) caps each batch and reaches
 * the menu through the ContainerData.
 */
package com.oblelix.blockentity;

import com.oblelix.block.HopperHouseBlock;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class HopperHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot 1 holds the filter memory and slots 2..6 form the buffer, so SLOT_COUNT =
     * BUFFER_SLOT_START + BUFFER_SLOT_COUNT = 2 + 5 = 7; the buffer loops below run from
     * BUFFER_SLOT_START up to SLOT_COUNT.
     */
    public static final int MEMORY_SLOT = 1;
    public static final int BUFFER_SLOT_START = 2;
    public static final int BUFFER_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 7;
    public static final int MIN_TRANSFER_COUNT = 1;
    public static final int MAX_TRANSFER_COUNT = 64;
    public static final int HOPPER_COOLDOWN = 8;
    public static final int TOGGLE_HOPPER_ONLY_BUTTON = 165;

    /**
     * Upper bound on items moved per push or pull; the menu setter, setTransferCount and
     * loadMachineData all clamp it into 1..64.
     */
    private int transferCount = 1;
    /**
     * Ticks left before the next transfer attempt; it only counts down while a villager is present
     * and the block is unpowered.
     */
    private int cooldown;

    /**
     * Index 0 is transferCount, 1 the cooldown, 2 the hopper-only flag as 1 or 0. Only index 0 can
     * be written from the menu, and the value is clamped, so 100 becomes 64 and 0 becomes 1.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> transferCount;
                case 1 -> cooldown;
                case 2 -> isHopperOnly() ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                transferCount = clamp(value, MIN_TRANSFER_COUNT, MAX_TRANSFER_COUNT);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public HopperHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HOPPER_HOUSE.get(), MachineHouseType.HOPPER, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Push runs before pull, so space freed by the push is free for the pull in the same tick, and
     * an item pulled now stays in the buffer at least until the cooldown ends. Both steps run even
     * when the first succeeds, and the cooldown is set if either moved anything.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, HopperHouseBlockEntity blockEntity) {
        if (!blockEntity.hasVillager() || level.hasNeighborSignal(pos)) {
            return;
        }
        if (blockEntity.cooldown > 0) {
            blockEntity.cooldown--;
            return;
        }
        boolean pushed = blockEntity.pushBuffer(level, pos, state);
        boolean pulled = blockEntity.pullFromInput(level, pos, state);
        if (pushed || pulled) {
            blockEntity.cooldown = HOPPER_COOLDOWN;
            blockEntity.setChanged();
        }
    }

    /**
     * With no block entity on the input side, only dropped items are considered. The capability is
     * asked for on the neighbour's face that touches this block, and it is preferred over a plain
     * Container. Dropped items in that space are a fallback when nothing came from the block.
     */
    private boolean pullFromInput(Level level, BlockPos pos, BlockState state) {
        Direction input = pattern(state).input();
        BlockEntity source = level.getBlockEntity(pos.relative(input));
        if (source == null) {
            return pullDroppedItems(level, pos, input);
        }
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(input), input.getOpposite());
        boolean pulled = handler != null
            ? pullFromHandler(handler)
            : source instanceof Container container && pullFromContainer(container, input.getOpposite());
        return pulled || pullDroppedItems(level, pos, input);
    }

    /**
     * Output only goes into a block entity; nothing is dropped into the world, so an empty output
     * space means nothing leaves.
     */
    private boolean pushBuffer(Level level, BlockPos pos, BlockState state) {
        Direction output = pattern(state).output();
        BlockEntity target = level.getBlockEntity(pos.relative(output));
        if (target == null) {
            return false;
        }
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos.relative(output), output.getOpposite());
        return handler != null
            ? pushToHandler(handler)
            : target instanceof Container container && pushToContainer(container, output.getOpposite());
    }

    /**
     * Simulates extracting up to transferCount, simulates inserting that into the buffer to learn
     * how much fits, then really extracts just that amount. Example: transferCount 16, source slot
     * holds 10, buffer has room for 4, so 4 are extracted. The loop stops at the first source slot
     * that moves anything.
     */
    private boolean pullFromHandler(IItemHandler handler) {
        for (int sourceSlot = 0; sourceSlot < handler.getSlots(); sourceSlot++) {
            ItemStack simulated = handler.extractItem(sourceSlot, transferCount, true);
            if (simulated.isEmpty() || !passesFilter(simulated)) {
                continue;
            }
            ItemStack remainder = insertBuffer(simulated, true);
            int amount = simulated.getCount() - remainder.getCount();
            if (amount > 0) {
                ItemStack extracted = handler.extractItem(sourceSlot, amount, false);
                insertBuffer(extracted, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first non-empty buffer slot and offers up to transferCount of it to the target
     * slots in order. It shrinks the buffer stack by what was accepted and touches at most one
     * buffer slot per call.
     */
    private boolean pushToHandler(IItemHandler handler) {
        for (int i = BUFFER_SLOT_START; i < SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack moving = stack.copyWithCount(Math.min(transferCount, stack.getCount()));
            ItemStack remainder = moving;
            for (int targetSlot = 0; targetSlot < handler.getSlots() && !remainder.isEmpty(); targetSlot++) {
                remainder = handler.insertItem(targetSlot, remainder, false);
            }
            int moved = moving.getCount() - remainder.getCount();
            if (moved > 0) {
                stack.shrink(moved);
                return true;
            }
        }
        return false;
    }

    /**
     * A WorldlyContainer limits the scan to the slots exposed on this face. Extraction is also
     * skipped when canTakeItemThroughFace refuses; that check comes after the fit is computed, so
     * a refused slot just moves the loop on.
     */
    private boolean pullFromContainer(Container container, Direction side) {
        int[] slots = container instanceof WorldlyContainer worldly
            ? worldly.getSlotsForFace(side)
            : createSlotArray(0, container.getContainerSize());
        for (int slot : slots) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty() || !passesFilter(stack)) {
                continue;
            }
            ItemStack moving = stack.copyWithCount(Math.min(transferCount, stack.getCount()));
            ItemStack remainder = insertBuffer(moving, true);
            int amount = moving.getCount() - remainder.getCount();
            if (amount <= 0 || container instanceof WorldlyContainer worldly
                && !worldly.canTakeItemThroughFace(slot, stack, side)) {
                continue;
            }
            ItemStack removed = container.removeItem(slot, amount);
            insertBuffer(removed, false);
            return true;
        }
        return false;
    }

    /**
     * Writes straight into the target's stacks and honours canPlaceItem and face rules. Empty
     * slots take up to the container's max stack size; matching stacks are topped up to the lower
     * of the item and container limits. Example: a slot holds 60 of a 64-stack item and 16 are
     * moving, so 4 go there and 12 go on to later slots. setChanged is called because the stacks
     * were changed in place.
     */
    private boolean pushToContainer(Container container, Direction side) {
        int[] slots = container instanceof WorldlyContainer worldly
            ? worldly.getSlotsForFace(side)
            : createSlotArray(0, container.getContainerSize());
        for (int i = BUFFER_SLOT_START; i < SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack moving = stack.copyWithCount(Math.min(transferCount, stack.getCount()));
            int moved = 0;
            for (int slot : slots) {
                if (moving.isEmpty()) {
                    break;
                }
                if (!container.canPlaceItem(slot, moving) || container instanceof WorldlyContainer worldly
                    && !worldly.canPlaceItemThroughFace(slot, moving, side)) {
                    continue;
                }
                ItemStack target = container.getItem(slot);
                if (target.isEmpty()) {
                    int amount = Math.min(moving.getCount(), container.getMaxStackSize());
                    container.setItem(slot, moving.split(amount));
                    moved += amount;
                } else if (ItemStack.isSameItemSameComponents(target, moving)
                        && target.getCount() < Math.min(target.getMaxStackSize(), container.getMaxStackSize())) {
                    int amount = Math.min(moving.getCount(),
                        Math.min(target.getMaxStackSize(), container.getMaxStackSize()) - target.getCount());
                    target.grow(amount);
                    moving.shrink(amount);
                    moved += amount;
                }
            }
            if (moved > 0) {
                stack.shrink(moved);
                container.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a copy, so the caller's stack is untouched, and in simulate mode the buffer is also
     * untouched. Matching partial stacks are filled in slot order, but the first empty slot takes
     * the whole remainder and returns EMPTY. Example: slot 2 holds 60 of X (max 64) and slot 3 is
     * empty; inserting 10 X puts 4 in slot 2 and 6 in slot 3.
     */
    public ItemStack insertBuffer(ItemStack stack, boolean simulate) {
        ItemStack remainder = stack.copy();
        for (int i = BUFFER_SLOT_START; i < SLOT_COUNT && !remainder.isEmpty(); i++) {
            ItemStack target = items.get(i);
            if (target.isEmpty()) {
                if (!simulate) {
                    items.set(i, remainder.copy());
                }
                return ItemStack.EMPTY;
            }
            if (ItemStack.isSameItemSameComponents(target, remainder) && target.getCount() < target.getMaxStackSize()) {
                int amount = Math.min(remainder.getCount(), target.getMaxStackSize() - target.getCount());
                if (!simulate) {
                    target.grow(amount);
                }
                remainder.shrink(amount);
            }
        }
        return remainder;
    }

    public int getTransferCount() {
        return transferCount;
    }

    /**
     * True when the filter allows the stack and a simulated insert would place at least one item.
     */
    public boolean acceptsForBuffer(ItemStack stack) {
        return passesFilter(stack) && insertBuffer(stack, true).getCount() < stack.getCount();
    }

    /**
     * Scans the one-block box of the input neighbour and takes from the first live item entity
     * that passes the filter and fits. The entity's own stack is shrunk in place, and the entity
     * is discarded once its stack is empty.
     */
    private boolean pullDroppedItems(Level level, BlockPos pos, Direction input) {
        AABB area = new AABB(pos.relative(input));
        for (ItemEntity itemEntity : level.getEntitiesOfClass(ItemEntity.class, area, entity -> entity.isAlive() && !entity.getItem().isEmpty())) {
            ItemStack stack = itemEntity.getItem();
            if (!passesFilter(stack)) {
                continue;
            }
            ItemStack moving = stack.copyWithCount(Math.min(transferCount, stack.getCount()));
            ItemStack remainder = insertBuffer(moving, true);
            int moved = moving.getCount() - remainder.getCount();
            if (moved <= 0) {
                continue;
            }
            insertBuffer(stack.copyWithCount(moved), false);
            stack.shrink(moved);
            if (stack.isEmpty()) {
                itemEntity.discard();
            }
            return true;
        }
        return false;
    }

    /**
     * With no item memory in the memory slot, everything passes. Empty filter entries are ignored,
     * and a match needs the same item and components. In whitelist mode only listed stacks pass,
     * so an empty whitelist rejects everything; in blacklist mode listed stacks are rejected.
     */
    private boolean passesFilter(ItemStack stack) {
        ItemStack memory = items.get(MEMORY_SLOT);
        if (!memory.is(ModItems.ITEM_MEMORY.get())) {
            return true;
        }
        List<ItemStack> filters = level == null
            ? ItemMemoryItem.getStoredItems(memory)
            : ItemMemoryItem.getStoredItems(memory, level.registryAccess());
        boolean listed = filters.stream()
            .anyMatch(filter -> !filter.isEmpty() && ItemStack.isSameItemSameComponents(filter, stack));
        return ItemMemoryItem.isWhitelist(memory) ? listed : !listed;
    }

    public Direction outputDirection() {
        return pattern(getBlockState()).output();
    }

    public boolean inputBelow() {
        return pattern(getBlockState()).input() == Direction.DOWN;
    }

    public HopperPattern hopperPattern() {
        return pattern(getBlockState());
    }

    /**
     * False when the block state has no HOPPER_ONLY property.
     */
    public boolean isHopperOnly() {
        BlockState state = getBlockState();
        return state.hasProperty(HopperHouseBlock.HOPPER_ONLY) && state.getValue(HopperHouseBlock.HOPPER_ONLY);
    }

    /**
     * Flips the flag by writing a new block state with UPDATE_ALL; it does nothing without a level
     * or the property.
     */
    public void toggleHopperOnly() {
        if (level == null || !getBlockState().hasProperty(HopperHouseBlock.HOPPER_ONLY)) {
            return;
        }
        level.setBlock(worldPosition,
            getBlockState().setValue(HopperHouseBlock.HOPPER_ONLY, !isHopperOnly()), Block.UPDATE_ALL);
        setChanged();
    }

    /**
     * Falls back to DOWN when the state has no OUTPUT property, which makes pattern() output UP
     * and input DOWN.
     */
    private static Direction placedFace(BlockState state) {
        return state.hasProperty(MachineHouseBlock.OUTPUT)
            ? state.getValue(MachineHouseBlock.OUTPUT)
            : Direction.DOWN;
    }

    private HopperPattern pattern() {
        return pattern(getBlockState());
    }

    /**
     * Output is opposite the placed face. Vertical outputs take the opposite vertical as input;
     * horizontal outputs take input from UP, or from DOWN when INPUT_BELOW is true. Example:
     * placed face NORTH gives output SOUTH and input UP, or DOWN with INPUT_BELOW set.
     */
    private static HopperPattern pattern(BlockState state) {
        Direction output = placedFace(state).getOpposite();
        if (output == Direction.DOWN) {
            return new HopperPattern(output, Direction.UP);
        }
        if (output == Direction.UP) {
            return new HopperPattern(output, Direction.DOWN);
        }
        Direction input = state.hasProperty(MachineHouseBlock.INPUT_BELOW)
                && state.getValue(MachineHouseBlock.INPUT_BELOW) ? Direction.DOWN : Direction.UP;
        return new HopperPattern(output, input);
    }

    public void setTransferCount(int transferCount) {
        this.transferCount = clamp(transferCount, MIN_TRANSFER_COUNT, MAX_TRANSFER_COUNT);
        setChanged();
    }

    /**
     * The memory slot accepts only item memories, and VILLAGER_SLOT is checked by the inherited
     * rule. Buffer slots accept any stack here; the filter is applied only to automated inserts
     * and the pull paths.
     */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case MEMORY_SLOT -> stack.is(ModItems.ITEM_MEMORY.get());
            case VILLAGER_SLOT -> isValidVillagerSlotStack(stack);
            default -> slot >= BUFFER_SLOT_START && slot < SLOT_COUNT;
        };
    }

    /**
     * Every face exposes the same five buffer slots; direction is enforced in canAutomationPlace
     * and canAutomationTake.
     */
    @Override
    public int[] getSlotsForFace(Direction side) {
        return createSlotArray(BUFFER_SLOT_START, BUFFER_SLOT_COUNT);
    }

    /**
     * External inserts are refused through the output face and for stacks the filter rejects. A
     * null direction never equals the output, so it passes that check.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return slot >= BUFFER_SLOT_START && slot < SLOT_COUNT
            && direction != pattern().output()
            && passesFilter(stack);
    }

    /**
     * External extraction works only through the output face.
     */
    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        return slot >= BUFFER_SLOT_START && slot < SLOT_COUNT && direction == pattern().output();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("TransferCount", transferCount);
        tag.putInt("Cooldown", cooldown);
    }

    /**
     * A missing TransferCount reads as 0 and is clamped up to 1; a negative stored cooldown is
     * floored at 0.
     */
    @Override
    protected void loadMachineData(CompoundTag tag) {
        transferCount = clamp(tag.getInt("TransferCount"), MIN_TRANSFER_COUNT, MAX_TRANSFER_COUNT);
        if (transferCount <= 0) {
            transferCount = 1;
        }
        cooldown = Math.max(0, tag.getInt("Cooldown"));
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.hopper(containerId, inventory, this, worldPosition);
    }

    /**
     * Example: clamp(100, 1, 64) returns 64 and clamp(0, 1, 64) returns 1.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public record HopperPattern(Direction output, Direction input) {
    }
}
