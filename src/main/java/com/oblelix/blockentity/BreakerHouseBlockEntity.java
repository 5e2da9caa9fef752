/*
 * Mines blocks for a machine house: while `hasVillager()` reports true and the house gets no
 * redstone signal, each server tick adds break progress to one target block, shows crack stages,
 * and on completion breaks it and stores the drops in nine output slots. `tick` drives the
 * facing-direction mode, and `tickBreakArea` is a public entry point that quarries inside a box.
 * The tool slot supplies both the mining tool and the reach, linkage, magnet and burning
 * enchantment levels, while the memory slot filters blocks and drops. The fields `breakingPos`,
 * `breakingState` and `breakProgress` are shared by both modes, and only the progress is saved.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class BreakerHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Slot layout: 1 holds the tool, 2 holds the item memory, and 3 through 11 (3 + 9 = 12) are
     * the outputs.
     */
    public static final int TOOL_SLOT = 1;
    public static final int MEMORY_SLOT = 2;
    public static final int OUTPUT_SLOT_START = 3;
    public static final int OUTPUT_SLOT_COUNT = 9;
    public static final int SLOT_COUNT = 12;

    /**
     * Caps how many positions the linkage flood fill accepts in one break.
     */
    private static final int LINKAGE_LIMIT = 64;
    /**
     * Reach is this plus the reach enchantment level; for example, level 2 scans distances 1
     * through 3 in front of the house.
     */
    private static final int BASE_REACH = 1;

    /**
     * Fraction of the current break; each full break happens once it reaches 1.0, after which it
     * restarts at zero.
     */
    private float breakProgress;
    /**
     * Together with `breakingState`, identifies the current target; a change in either one
     * restarts progress and clears the old crack.
     */
    @Nullable
    private BlockPos breakingPos;
    @Nullable
    private BlockState breakingState;

    public BreakerHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BREAKER_HOUSE.get(), MachineHouseType.BREAKER, pos, state, SLOT_COUNT);
    }

    /**
     * Any failed condition (client side, no villager, or a powered house) resets progress, which
     * also clears the crack overlay. The block entity is marked changed only when blocks were
     * actually broken.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, BreakerHouseBlockEntity blockEntity) {
        if (level instanceof ServerLevel serverLevel && blockEntity.hasVillager() && !level.hasNeighborSignal(pos)) {
            if (blockEntity.tickBreak(serverLevel, state)) {
                blockEntity.setChanged();
            }
        } else {
            blockEntity.resetProgress();
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        if (slot == TOOL_SLOT) {
            return isToolStack(stack);
        }
        if (slot == MEMORY_SLOT) {
            return stack.is(ModItems.ITEM_MEMORY.get());
        }
        // Outputs, and any slot other than the three named ones, refuse placement, so the output
        // slots only fill through `insertDrop`.
        return false;
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        // Automation may insert only into the tool and memory slots, and never into the villager
        // slot.
        return (slot == TOOL_SLOT && isToolStack(stack))
                || (slot == MEMORY_SLOT && stack.is(ModItems.ITEM_MEMORY.get()));
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        // Automation may extract only from the output slots, so the tool and memory stay in place.
        return isOutputSlot(slot);
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // The bottom face exposes only the output slots 3 through 11; every other face defers to
        // the parent class.
        return side == Direction.DOWN ? createSlotArray(OUTPUT_SLOT_START, OUTPUT_SLOT_COUNT) : super.getSlotsForFace(side);
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.breaker(containerId, inventory, this, this.worldPosition);
    }

    /**
     * Returns true only when blocks were broken this tick. Burning is turned off whenever the tool
     * also has Silk Touch. Drops are computed and checked for space before progress advances, so
     * full outputs stall the machine without losing progress.
     */
    private boolean tickBreak(ServerLevel serverLevel, BlockState houseState) {
        Direction facing = houseState.getValue(MachineHouseBlock.FACING);
        ItemStack tool = createEffectiveTool();
        int reachLevel = getEffectiveEnchantmentLevel(ModEnchantments.REACH);
        boolean hasLinkage = getEffectiveEnchantmentLevel(ModEnchantments.LINKAGE) > 0;
        boolean hasMagnet = getEffectiveEnchantmentLevel(ModEnchantments.MAGNET) > 0;
        boolean hasBurning = getEffectiveEnchantmentLevel(ModEnchantments.BURNING) > 0
                && !hasEffectiveEnchantment(Enchantments.SILK_TOUCH);
        BlockPos targetPos = findTargetPos(serverLevel, facing, tool, reachLevel, hasBurning);
        if (targetPos == null) {
            resetProgress();
            return false;
        }

        BlockState targetState = serverLevel.getBlockState(targetPos);
        float hardness = targetState.getDestroySpeed(serverLevel, targetPos);
        // A negative destroy speed marks an unbreakable block.
        if (targetState.isAir() || hardness < 0.0F) {
            resetProgress();
            return false;
        }

        // A new position, or the same position with a different state, starts the break over from
        // zero.
        if (!targetPos.equals(breakingPos) || !targetState.equals(breakingState)) {
            if (breakingPos != null) {
                clearCrack(serverLevel, breakingPos);
            }
            breakingPos = targetPos;
            breakingState = targetState;
            breakProgress = 0.0F;
        }

        // With linkage, the break spreads to connected blocks of the same block type; without it,
        // only the target is broken.
        List<BlockPos> targets = hasLinkage
                ? collectLinkedBlocks(serverLevel, targetPos, targetState)
                : List.of(targetPos);
        List<ItemStack> dropsToStore = collectDropsToStore(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        // If the drops would not fit, the method returns before adding progress, so the break
        // waits here until output space frees up.
        if (!canInsertDrops(dropsToStore)) {
            return false;
        }

        breakProgress += destroyProgress(targetState, targetPos, serverLevel, tool, hardness);
        if (breakProgress < 1.0F) {
            updateCrack(serverLevel, targetPos);
            return false;
        }

        breakProgress = 0.0F;
        clearCrack(serverLevel, targetPos);
        targets = hasLinkage
                ? collectLinkedBlocks(serverLevel, targetPos, targetState)
                : List.of(targetPos);
        dropsToStore = collectDropsToStore(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        if (!canInsertDrops(dropsToStore)) {
            return false;
        }
        // The drops were gathered while the blocks still existed, because `getDrops` reads the
        // live state and block entity.
        breakTargets(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        for (ItemStack drop : dropsToStore) {
            // `insertDrop` shrinks its argument, so each drop is passed as a copy.
            insertDrop(drop.copy());
        }
        return true;
    }

    /**
     * Quarry mode: keeps the current target while it stays valid and inside the area; otherwise it
     * scans the box for a new one. There is no linkage, a single block is broken per completion,
     * and magnet is forced on. Unlike `tickBreak`, it marks the block entity changed itself.
     */
    public boolean tickBreakArea(ServerLevel serverLevel, AABB area) {
        if (!hasVillager() || serverLevel.hasNeighborSignal(this.worldPosition)) {
            resetProgress();
            return false;
        }
        ItemStack tool = createEffectiveTool();
        boolean hasBurning = getEffectiveEnchantmentLevel(ModEnchantments.BURNING) > 0
                && !hasEffectiveEnchantment(Enchantments.SILK_TOUCH);
        // With a single target equal to the origin, its drops are stored whether or not magnet is
        // set.
        boolean hasMagnet = true;
        BlockPos targetPos = breakingPos != null
                && isValidQuarryTarget(serverLevel, breakingPos, tool, hasBurning)
                && contains(area, breakingPos)
                ? breakingPos
                : findQuarryTarget(serverLevel, area, tool, hasBurning);
        if (targetPos == null) {
            resetProgress();
            return false;
        }

        BlockState targetState = serverLevel.getBlockState(targetPos);
        float hardness = targetState.getDestroySpeed(serverLevel, targetPos);
        if (targetState.isAir() || hardness < 0.0F) {
            resetProgress();
            return false;
        }

        if (!targetPos.equals(breakingPos) || !targetState.equals(breakingState)) {
            if (breakingPos != null) {
                clearCrack(serverLevel, breakingPos);
            }
            breakingPos = targetPos;
            breakingState = targetState;
            breakProgress = 0.0F;
        }

        List<BlockPos> targets = List.of(targetPos);
        List<ItemStack> dropsToStore = collectDropsToStore(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        if (!canInsertDrops(dropsToStore)) {
            return false;
        }

        breakProgress += destroyProgress(targetState, targetPos, serverLevel, tool, hardness);
        if (breakProgress < 1.0F) {
            updateCrack(serverLevel, targetPos);
            return false;
        }

        breakProgress = 0.0F;
        clearCrack(serverLevel, targetPos);
        dropsToStore = collectDropsToStore(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        if (!canInsertDrops(dropsToStore)) {
            return false;
        }
        breakTargets(serverLevel, targetPos, targetState, targets, tool, hasBurning, hasMagnet);
        for (ItemStack drop : dropsToStore) {
            insertDrop(drop.copy());
        }
        this.setChanged();
        return true;
    }

    /**
     * Converts the box into inclusive block coordinates clamped to the build height; for example,
     * minX 0.0 and maxX 16.0 give x from 0 to 15. The first valid block found, scanning x then z
     * inside each layer, is returned.
     */
    @Nullable
    private BlockPos findQuarryTarget(ServerLevel serverLevel, AABB area, ItemStack tool, boolean hasBurning) {
        int minX = (int) Math.floor(area.minX);
        int minY = Math.max(serverLevel.getMinBuildHeight(), (int) Math.floor(area.minY));
        int minZ = (int) Math.floor(area.minZ);
        int maxX = (int) Math.ceil(area.maxX) - 1;
        int maxY = Math.min(serverLevel.getMaxBuildHeight() - 1, (int) Math.ceil(area.maxY) - 1);
        int maxZ = (int) Math.ceil(area.maxZ) - 1;

        // Scan from the top layer down
        for (int y = maxY; y >= minY; y--) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos target = new BlockPos(x, y, z);
                    if (isValidQuarryTarget(serverLevel, target, tool, hasBurning)) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Besides excluding air and unbreakable blocks, this skips replaceable blocks that hold fluid,
     * such as plain fluid blocks, while a non-replaceable block containing fluid still qualifies.
     */
    private boolean isValidQuarryTarget(ServerLevel serverLevel, BlockPos target, ItemStack tool, boolean hasBurning) {
        if (!serverLevel.getWorldBorder().isWithinBounds(target)) {
            return false;
        }
        BlockState targetState = serverLevel.getBlockState(target);
        return !targetState.isAir()
                && (targetState.getFluidState().isEmpty() || !targetState.canBeReplaced())
                && targetState.getDestroySpeed(serverLevel, target) >= 0.0F
                && matchesItemMemory(serverLevel, target, targetState, tool, hasBurning);
    }

    private static boolean contains(AABB area, BlockPos pos) {
        // The test is half-open, like the box conversion: with maxX 16.0, a block at x 15 is
        // inside and a block at x 16 is not.
        return pos.getX() >= area.minX && pos.getX() < area.maxX
                && pos.getY() >= area.minY && pos.getY() < area.maxY
                && pos.getZ() >= area.minZ && pos.getZ() < area.maxZ;
    }

    @Nullable
    private BlockPos findTargetPos(ServerLevel serverLevel, Direction facing, ItemStack tool, int reachLevel, boolean hasBurning) {
        int reach = BASE_REACH + reachLevel;
        for (int distance = 1; distance <= reach; distance++) {
            BlockPos targetPos = this.worldPosition.relative(facing, distance);
            if (!serverLevel.getWorldBorder().isWithinBounds(targetPos)) {
                continue;
            }
            BlockState targetState = serverLevel.getBlockState(targetPos);
            if (!targetState.isAir()
                    && targetState.getDestroySpeed(serverLevel, targetPos) >= 0.0F
                    && matchesItemMemory(serverLevel, targetPos, targetState, tool, hasBurning)) {
                return targetPos;
            }
        }
        return null;
    }

    private float destroyProgress(BlockState state, BlockPos pos, ServerLevel serverLevel, ItemStack tool, float hardness) {
        // A hardness of zero or less finishes the break in a single tick.
        if (hardness <= 0.0F) {
            return 1.0F;
        }
        float toolSpeed = tool.isEmpty() ? 1.0F : tool.getDestroySpeed(state);
        // A tool counts as suitable only when it speeds up this block; otherwise base speed 1
        // applies and efficiency is ignored.
        boolean suitableTool = toolSpeed > 1.0F;
        float speed = suitableTool ? toolSpeed : 1.0F;
        int efficiency = suitableTool ? ModEnchantments.getLevel(tool, Enchantments.EFFICIENCY) : 0;
        if (efficiency > 0 && speed > 1.0F) {
            speed += efficiency * efficiency + 1;
        }
        // Example: tool speed 6 with efficiency 2 gives 6 + 5 = 11, and on hardness 1.5 the tick
        // adds 11 / 1.5 / 30 ≈ 0.244, so the break takes five ticks. With no tool, the same block
        // adds 1 / 1.5 / 100 ≈ 0.0067 per tick, about 150 ticks.
        return speed / hardness / (suitableTool ? 30.0F : 100.0F);
    }

    private List<ItemStack> getDrops(BlockState state, ServerLevel serverLevel, BlockPos pos, @Nullable BlockEntity blockEntity, ItemStack tool) {
        // Blocks that need the correct tool drop nothing when mined bare-handed or with the wrong
        // tool.
        if (state.requiresCorrectToolForDrops() && (tool.isEmpty() || !tool.isCorrectToolForDrops(state))) {
            return List.of();
        }
        return Block.getDrops(state, serverLevel, pos, blockEntity, null, tool);
    }

    /**
     * Only the origin's drops are stored unless magnet is on; the other linked blocks drop their
     * items in the world through `breakTargets`. Each drop is smelted when burning is on, then
     * filtered through the item memory.
     */
    private List<ItemStack> collectDropsToStore(ServerLevel serverLevel, BlockPos origin, BlockState originState, List<BlockPos> targets, ItemStack tool, boolean hasBurning, boolean hasMagnet) {
        List<ItemStack> dropsToStore = new ArrayList<>();
        for (BlockPos target : targets) {
            if (!target.equals(origin) && !hasMagnet) {
                continue;
            }
            BlockState state = serverLevel.getBlockState(target);
            if (!canBreakLinkedTarget(serverLevel, target, state, originState)
                    || !matchesItemMemory(serverLevel, target, state, tool, hasBurning)) {
                continue;
            }
            BlockEntity blockEntity = serverLevel.getBlockEntity(target);
            for (ItemStack drop : getDrops(state, serverLevel, target, blockEntity, tool)) {
                ItemStack result = hasBurning ? smeltDrop(serverLevel, drop) : drop;
                if (!result.isEmpty() && isAllowedByItemMemory(result)) {
                    dropsToStore.add(result.copy());
                }
            }
        }
        return dropsToStore;
    }

    private void breakTargets(ServerLevel serverLevel, BlockPos origin, BlockState originState, List<BlockPos> targets, ItemStack tool, boolean hasBurning, boolean hasMagnet) {
        for (BlockPos target : targets) {
            BlockState state = serverLevel.getBlockState(target);
            // Uses the same filters as `collectDropsToStore`, so the blocks broken here are the
            // same blocks whose drops were counted.
            if (!canBreakLinkedTarget(serverLevel, target, state, originState)
                    || !matchesItemMemory(serverLevel, target, state, tool, hasBurning)) {
                continue;
            }
            boolean storeDrops = target.equals(origin) || hasMagnet;
            BlockEntity blockEntity = serverLevel.getBlockEntity(target);
            // World drops are read before `removeBlock`, while the state and block entity are
            // still present.
            List<ItemStack> worldDrops = storeDrops
                    ? List.of()
                    : getDrops(state, serverLevel, target, blockEntity, tool);
            serverLevel.levelEvent(2001, target, Block.getId(state));
            serverLevel.removeBlock(target, false);
            state.spawnAfterBreak(serverLevel, target, tool, false);
            // Drops not stored are smelted and filtered the same way, then spawned at the broken
            // block's own position.
            if (!storeDrops) {
                for (ItemStack drop : worldDrops) {
                    ItemStack result = hasBurning ? smeltDrop(serverLevel, drop) : drop;
                    if (!result.isEmpty() && isAllowedByItemMemory(result)) {
                        Block.popResource(serverLevel, target, result.copy());
                    }
                }
            }
        }
    }

    /**
     * Matches on block type only, so other states of the origin's block still link. The origin
     * itself always passes the same-block test.
     */
    private boolean canBreakLinkedTarget(ServerLevel serverLevel, BlockPos target, BlockState state, BlockState originState) {
        return serverLevel.getWorldBorder().isWithinBounds(target)
                && !state.isAir()
                && state.is(originState.getBlock())
                && state.getDestroySpeed(serverLevel, target) >= 0.0F;
    }

    /**
     * Breadth-first flood fill through the 26 surrounding positions, diagonals included. Positions
     * that do not match are marked visited but not expanded, so the chain spreads only through
     * matching blocks. It stops once 64 positions are accepted, and the origin comes first when it
     * matches.
     */
    private List<BlockPos> collectLinkedBlocks(Level level, BlockPos origin, BlockState originState) {
        List<BlockPos> result = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(origin);
        visited.add(origin);

        while (!queue.isEmpty() && result.size() < LINKAGE_LIMIT) {
            BlockPos current = queue.removeFirst();
            BlockState state = level.getBlockState(current);
            if (!state.is(originState.getBlock()) || state.getDestroySpeed(level, current) < 0.0F) {
                continue;
            }

            result.add(current);
            addLinkedNeighbors(current, visited, queue);
        }
        return result;
    }

    private void addLinkedNeighbors(BlockPos current, Set<BlockPos> visited, ArrayDeque<BlockPos> queue) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    if (x == 0 && y == 0 && z == 0) {
                        continue;
                    }
                    BlockPos next = current.offset(x, y, z);
                    // `visited.add` returns false for a position already seen, so each position is
                    // queued at most once.
                    if (visited.add(next)) {
                        queue.addLast(next);
                    }
                }
            }
        }
    }

    /**
     * Looks up a smelting recipe for a single item and scales the result by the stack size; a
     * stack of 3 whose recipe yields 1 gives 3. Items with no recipe come back as an unchanged
     * copy.
     */
    private ItemStack smeltDrop(ServerLevel serverLevel, ItemStack stack) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return serverLevel.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SingleRecipeInput(stack.copyWithCount(1)), serverLevel)
                .map(holder -> {
                    ItemStack result = holder.value().getResultItem(serverLevel.registryAccess()).copy();
                    result.setCount(result.getCount() * stack.getCount());
                    return result;
                })
                .orElse(stack.copy());
    }

    /**
     * An enchanted book in the tool slot mines as an empty hand, but its enchantments still count,
     * because the enchantment level methods read the slot stack directly.
     */
    private ItemStack createEffectiveTool() {
        ItemStack baseTool = this.items.get(TOOL_SLOT).copy();
        if (baseTool.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (baseTool.getItem() instanceof EnchantedBookItem) {
            return ItemStack.EMPTY;
        }
        return baseTool.copyWithCount(1);
    }

    private int getEffectiveEnchantmentLevel(ResourceKey<Enchantment> enchantment) {
        return ModEnchantments.getLevel(this.items.get(TOOL_SLOT), enchantment);
    }

    private boolean hasEffectiveEnchantment(ResourceKey<Enchantment> enchantment) {
        return getEffectiveEnchantmentLevel(enchantment) > 0;
    }

    /**
     * With no memory item, or an empty memory, every block matches. Otherwise a block matches when
     * at least one of its drops, after smelting, passes the filter, so blocks that drop nothing
     * never match.
     */
    private boolean matchesItemMemory(ServerLevel serverLevel, BlockPos targetPos, BlockState targetState, ItemStack tool, boolean hasBurning) {
        ItemStack memory = this.items.get(MEMORY_SLOT);
        if (!memory.is(ModItems.ITEM_MEMORY.get()) || ItemMemoryItem.getStoredItemCount(memory) <= 0) {
            return true;
        }

        BlockEntity blockEntity = serverLevel.getBlockEntity(targetPos);
        for (ItemStack drop : getDrops(targetState, serverLevel, targetPos, blockEntity, tool)) {
            ItemStack result = hasBurning ? smeltDrop(serverLevel, drop) : drop;
            if (!result.isEmpty() && isAllowedByItemMemory(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Items are compared by item type only, ignoring components. In whitelist mode a match allows
     * the stack; in blacklist mode a match rejects it.
     */
    private boolean isAllowedByItemMemory(ItemStack stack) {
        ItemStack memory = this.items.get(MEMORY_SLOT);
        if (!memory.is(ModItems.ITEM_MEMORY.get()) || ItemMemoryItem.getStoredItemCount(memory) <= 0) {
            return true;
        }

        boolean matched = false;
        List<ItemStack> storedItems = this.level == null
                ? ItemMemoryItem.getStoredItems(memory)
                : ItemMemoryItem.getStoredItems(memory, this.level.registryAccess());
        for (ItemStack stored : storedItems) {
            if (!stored.isEmpty() && ItemStack.isSameItem(stored, stack)) {
                matched = true;
                break;
            }
        }
        return ItemMemoryItem.isWhitelist(memory) == matched;
    }

    // Simulates inserting the drops into copies of the output slots
    private boolean canInsertDrops(List<ItemStack> drops) {
        // The simulated slots carry over from drop to drop, so several drops compete for the same
        // space. For example, two drops of 40 identical items with one empty slot: the first fills
        // it with 40, the second merges 24 into it, and the remaining 16 fail.
        ItemStack[] simulation = new ItemStack[OUTPUT_SLOT_COUNT];
        for (int i = 0; i < OUTPUT_SLOT_COUNT; i++) {
            simulation[i] = this.items.get(OUTPUT_SLOT_START + i).copy();
        }

        for (ItemStack drop : drops) {
            ItemStack remaining = drop.copy();
            for (ItemStack simulatedStack : simulation) {
                if (remaining.isEmpty()) {
                    break;
                }
                if (simulatedStack.isEmpty() || !ItemStack.isSameItemSameComponents(simulatedStack, remaining)) {
                    continue;
                }
                int move = Math.min(remaining.getCount(), simulatedStack.getMaxStackSize() - simulatedStack.getCount());
                if (move > 0) {
                    simulatedStack.grow(move);
                    remaining.shrink(move);
                }
            }

            // After merging into matching stacks, the remainder fills empty slots, at most one
            // full stack per slot.
            for (int i = 0; i < simulation.length && !remaining.isEmpty(); i++) {
                if (simulation[i].isEmpty()) {
                    int move = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                    simulation[i] = remaining.copyWithCount(move);
                    remaining.shrink(move);
                }
            }

            if (!remaining.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same two passes in the same slot order as `canInsertDrops`, so drops accepted there
     * are placed the same way here. Any amount that still does not fit is dropped from the stack
     * and lost.
     */
    private void insertDrop(ItemStack drop) {
        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT && !drop.isEmpty(); i++) {
            ItemStack existing = this.items.get(i);
            if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, drop)) {
                continue;
            }
            int move = Math.min(drop.getCount(), existing.getMaxStackSize() - existing.getCount());
            if (move > 0) {
                existing.grow(move);
                drop.shrink(move);
            }
        }

        for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT && !drop.isEmpty(); i++) {
            if (this.items.get(i).isEmpty()) {
                int move = Math.min(drop.getCount(), drop.getMaxStackSize());
                this.items.set(i, drop.copyWithCount(move));
                drop.shrink(move);
            }
        }
    }

    private static boolean isOutputSlot(int slot) {
        return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
    }

    public static boolean isToolStack(ItemStack stack) {
        // Accepts any damageable item or an enchanted book; books contribute only their
        // enchantments.
        return !stack.isEmpty() && (stack.isDamageableItem() || stack.is(Items.ENCHANTED_BOOK));
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        // Only the progress is saved; the target position and state are not.
        tag.putFloat("BreakProgress", breakProgress);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        breakProgress = tag.getFloat("BreakProgress");
        // With no target loaded, the next break tick treats its target as new and restarts
        // progress from zero.
        breakingPos = null;
        breakingState = null;
    }

    private void resetProgress() {
        // The crack can only be cleared on a server level; the fields are reset in either case.
        if (this.level instanceof ServerLevel serverLevel && breakingPos != null) {
            clearCrack(serverLevel, breakingPos);
        }
        breakProgress = 0.0F;
        breakingPos = null;
        breakingState = null;
    }

    private void updateCrack(ServerLevel serverLevel, BlockPos pos) {
        // Maps progress to crack stages 0 through 9; for example, 0.45 gives stage 4.
        int stage = Math.max(0, Math.min(9, (int) (breakProgress * 10.0F)));
        serverLevel.destroyBlockProgress(crackId(), pos, stage);
    }

    private void clearCrack(ServerLevel serverLevel, BlockPos pos) {
        // Stage -1 removes this machine's crack overlay from the position.
        serverLevel.destroyBlockProgress(crackId(), pos, -1);
    }

    private int crackId() {
        // A hash of the whole packed position serves as the breaker id, so updates and clearing
        // from this machine replace each other.
        return Long.hashCode(this.worldPosition.asLong());
    }
}
