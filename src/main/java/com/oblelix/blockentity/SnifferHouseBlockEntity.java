/*
 * Runs a villager-staffed search machine that spends torchflowers to highlight chosen blocks, mobs
 * and biomes around it. Each server tick first checks for a villager. If a search is running it
 * keeps matching mobs glowing; if idle, it starts a new search once a search slot holds a target
 * and the consume slots hold enough torchflowers, locating any remembered biomes at that moment.
 * Shared state is the absolute end time of the search, the range level, and biome positions tagged
 * by search-slot index, which are dropped whenever that slot changes. A ContainerData view feeds
 * the menu, and a client tick mirrors active machines into a static position set for client-side
 * queries.
 */
package com.oblelix.blockentity;

import com.mojang.datafixers.util.Pair;
import com.oblelix.item.BiomeMemoryItem;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.item.MobMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class SnifferHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SEARCH_SLOT_START = 1;
    public static final int SEARCH_SLOT_COUNT = 5;
    public static final int CONSUME_SLOT_START = 6;
    public static final int CONSUME_SLOT_COUNT = 5;
    /**
     * Slots 1 to 5 hold search targets and 6 to 10 hold torchflowers, giving 11 slots; index 0 is
     * not part of either range.
     */
    public static final int SLOT_COUNT = CONSUME_SLOT_START + CONSUME_SLOT_COUNT;

    /**
     * Also ContainerData index 0, which reports the remaining search ticks and, when set, restarts
     * the timer.
     */
    public static final int RANGE_BUTTON = 0;
    public static final int MIN_RANGE_LEVEL = 1;
    public static final int MAX_RANGE_LEVEL = 4;
    /**
     * Search radius is rangeLevel times 16, so levels 1 to 4 give 16, 32, 48 and 64 blocks.
     */
    public static final int RANGE_STEP = 16;
    public static final int SEARCH_TIME = 300;
    /**
     * Passed straight to findClosestBiome3d as the search radius and the horizontal and vertical
     * sampling steps, in blocks.
     */
    private static final int BIOME_LOCATE_RADIUS = 6400;
    private static final int BIOME_LOCATE_HORIZONTAL_RESOLUTION = 32;
    private static final int BIOME_LOCATE_VERTICAL_RESOLUTION = 64;
    private static final String BIOME_DIRECTIONS_TAG = "BiomeDirections";
    /**
     * Static, so it is shared by every instance; a concurrent key set lets the client tick add and
     * remove while other code takes snapshots.
     */
    private static final Set<BlockPos> CLIENT_ACTIVE_POSITIONS = ConcurrentHashMap.newKeySet();

    /**
     * Absolute game time at which the search ends; the search counts as active only while this is
     * greater than the current game time, and 0 means none.
     */
    private long searchUntilGameTime;
    private int rangeLevel = MIN_RANGE_LEVEL;
    /**
     * Always an immutable list that is replaced rather than edited, so the copies handed out
     * elsewhere never change underneath their callers.
     */
    private List<BiomeDirectionTarget> biomeDirectionTargets = List.of();

    /**
     * Index 0 is remaining ticks, 1 the fixed duration, 2 the range level; any other index reads 0
     * and is ignored on write.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case RANGE_BUTTON -> getSearchRemainingTicks();
                case 1 -> SEARCH_TIME;
                case 2 -> rangeLevel;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == RANGE_BUTTON && level != null) {
                // Restarts the timer from now with the value clamped to 0..300, so writing 500
                // ends the search 300 ticks later and writing -5 ends it immediately.
                searchUntilGameTime = level.getGameTime() + Math.max(0, Math.min(SEARCH_TIME, value));
            } else if (index == 2) {
                rangeLevel = clampRangeLevel(value);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public SnifferHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SNIFFER_HOUSE.get(), MachineHouseType.SNIFFER, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Order matters: the villager check comes first, then an active search blocks any new charge,
     * and torchflowers are only taken when there is something to search for.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, SnifferHouseBlockEntity blockEntity) {
        if (!blockEntity.hasVillager()) {
            // Losing the villager cancels the search and forgets located biomes.
            blockEntity.clearSearchIfActive();
            return;
        }

        // While the timer runs, nothing more is charged; glowing is reapplied every server tick
        // for the whole duration.
        if (blockEntity.isSearchActive()) {
            if (!level.isClientSide) {
                blockEntity.applyMobGlow(level);
            }
            return;
        }

        // Short-circuit keeps torchflowers untouched when no search slot holds a target;
        // consumeTorchflowers itself changes nothing when it returns false.
        if (!blockEntity.hasSearchTarget() || !blockEntity.consumeTorchflowers(blockEntity.getTorchflowerCost())) {
            return;
        }

        // Biomes are located once per search, at its start; on a client level this call returns
        // without changing the stored targets.
        blockEntity.findBiomeDirections(level);
        blockEntity.searchUntilGameTime = level.getGameTime() + SEARCH_TIME;
        blockEntity.setChanged();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, SnifferHouseBlockEntity blockEntity) {
        if (blockEntity.isSearchActive()) {
            // Stores an immutable copy, because the position passed in may be a mutable instance
            // that is reused elsewhere.
            CLIENT_ACTIVE_POSITIONS.add(pos.immutable());
        } else {
            CLIENT_ACTIVE_POSITIONS.remove(pos);
        }
    }

    public static Set<BlockPos> getClientActivePositions() {
        return Set.copyOf(CLIENT_ACTIVE_POSITIONS);
    }

    public static void untrackClientPosition(BlockPos pos) {
        CLIENT_ACTIVE_POSITIONS.remove(pos);
    }

    public Set<Block> getSearchTargetBlocks() {
        return Set.copyOf(getSearchTargetBlockSlots().keySet());
    }

    /**
     * Maps each block to the first search slot, counted 0 to 4, that names it, either as a block
     * item or as a block inside a whitelist item memory; putIfAbsent keeps the earliest slot.
     * Example: stone in slot 1 and a memory holding stone and dirt in slot 3 give stone→0, dirt→2,
     * in slot order.
     */
    public Map<Block, Integer> getSearchTargetBlockSlots() {
        Map<Block, Integer> targets = new LinkedHashMap<>();
        for (int index = SEARCH_SLOT_START; index < SEARCH_SLOT_START + SEARCH_SLOT_COUNT; index++) {
            int slotIndex = index - SEARCH_SLOT_START;
            ItemStack stack = items.get(index);
            if (stack.getItem() instanceof BlockItem blockItem) {
                targets.putIfAbsent(blockItem.getBlock(), slotIndex);
            } else if (isWhitelistItemMemory(stack)) {
                // Uses the registry-aware overload when the entity is in a level, and the plain
                // one otherwise.
                List<ItemStack> storedItems = level == null
                        ? ItemMemoryItem.getStoredItems(stack)
                        : ItemMemoryItem.getStoredItems(stack, level.registryAccess());
                for (ItemStack stored : storedItems) {
                    if (stored.getItem() instanceof BlockItem storedBlockItem) {
                        targets.putIfAbsent(storedBlockItem.getBlock(), slotIndex);
                    }
                }
            }
        }
        return targets;
    }

    public List<BiomeMemorySlot> getBiomeMemorySlots() {
        List<BiomeMemorySlot> targets = new ArrayList<>();
        for (int index = SEARCH_SLOT_START; index < SEARCH_SLOT_START + SEARCH_SLOT_COUNT; index++) {
            ItemStack stack = items.get(index);
            if (!stack.is(ModItems.BIOME_MEMORY.get())) {
                continue;
            }

            // Memories without a stored biome id are skipped rather than producing an entry.
            ResourceLocation biomeId = BiomeMemoryItem.getBiomeId(stack);
            if (biomeId != null) {
                targets.add(new BiomeMemorySlot(biomeId, index - SEARCH_SLOT_START));
            }
        }
        return targets;
    }

    public List<MobMemorySlot> getMobMemorySlots() {
        List<MobMemorySlot> targets = new ArrayList<>();
        for (int index = SEARCH_SLOT_START; index < SEARCH_SLOT_START + SEARCH_SLOT_COUNT; index++) {
            ItemStack stack = items.get(index);
            if (stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack)) {
                // Copies the stack so a later change to the slot cannot alter the memory being
                // matched.
                targets.add(new MobMemorySlot(stack.copy(), index - SEARCH_SLOT_START));
            }
        }
        return targets;
    }

    public List<BiomeDirectionTarget> getBiomeDirectionTargets() {
        return List.copyOf(biomeDirectionTargets);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Any write to a search slot, even re-setting the same stack, discards that slot's located
        // biome because the target may have changed.
        super.setItem(slot, stack);
        if (isSearchSlot(slot)) {
            clearBiomeDirectionsForSlot(slot - SEARCH_SLOT_START);
        }
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack removed = super.removeItem(slot, amount);
        // Unlike setItem, the removal paths clear directions only when something was actually
        // taken out.
        if (!removed.isEmpty() && isSearchSlot(slot)) {
            clearBiomeDirectionsForSlot(slot - SEARCH_SLOT_START);
        }
        return removed;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack removed = super.removeItemNoUpdate(slot);
        if (!removed.isEmpty() && isSearchSlot(slot)) {
            clearBiomeDirectionsForSlot(slot - SEARCH_SLOT_START);
        }
        return removed;
    }

    public boolean isSearchActive() {
        Level level = this.level;
        return level != null && searchUntilGameTime > level.getGameTime();
    }

    public int getSearchRemainingTicks() {
        Level level = this.level;
        if (level == null) {
            return 0;
        }
        long remaining = searchUntilGameTime - level.getGameTime();
        // Clamps to 0..300; an end time already past, such as after a long unload, yields 0
        // instead of a negative count.
        return (int) Math.max(0L, Math.min(SEARCH_TIME, remaining));
    }

    public int getRangeLevel() {
        return rangeLevel;
    }

    public int getSearchRange() {
        return rangeLevel * RANGE_STEP;
    }

    /**
     * One torchflower per range level, so the widest range costs 4 per search.
     */
    public int getTorchflowerCost() {
        return rangeLevel;
    }

    /**
     * Cycles 1→2→3→4→1; glow reads the range each tick, so a change also takes effect during a
     * running search.
     */
    public void cycleRangeLevel() {
        rangeLevel++;
        if (rangeLevel > MAX_RANGE_LEVEL) {
            rangeLevel = MIN_RANGE_LEVEL;
        }
        setChanged();
    }

    private void clearSearchIfActive() {
        // Only resets when a timer value is stored, so idle ticks without a villager do not mark
        // the block dirty repeatedly.
        if (searchUntilGameTime > 0L) {
            searchUntilGameTime = 0L;
            biomeDirectionTargets = List.of();
            setChanged();
        }
    }

    private void findBiomeDirections(Level level) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        List<BiomeDirectionTarget> directions = new ArrayList<>();
        // Positions already claimed are passed on so two memories of the same biome point to
        // different places; memories whose biome is not found simply get no entry.
        List<BlockPos> usedPositions = new ArrayList<>();
        for (BiomeMemorySlot target : getBiomeMemorySlots()) {
            BlockPos located = locateBiome(serverLevel, target.biomeId(), usedPositions);
            if (located != null) {
                directions.add(new BiomeDirectionTarget(located, target.slotIndex()));
                usedPositions.add(located);
            }
        }

        this.biomeDirectionTargets = List.copyOf(directions);
    }

    private void applyMobGlow(Level level) {
        List<MobMemorySlot> targets = getMobMemorySlots();
        if (targets.isEmpty()) {
            return;
        }

        int range = getSearchRange();
        // Box query first, then a sphere test from the block centre; with range 16, rangeSqr is
        // 256, so an entity offset 15,15,15 (675) is dropped even though it lies inside the box.
        int rangeSqr = range * range;
        List<LivingEntity> entities = level.getEntitiesOfClass(LivingEntity.class, new AABB(worldPosition).inflate(range), entity -> {
            double dx = entity.getX() - (worldPosition.getX() + 0.5D);
            double dy = entity.getY() - (worldPosition.getY() + 0.5D);
            double dz = entity.getZ() - (worldPosition.getZ() + 0.5D);
            return targets.stream().anyMatch(target -> MobMemoryItem.matches(target.memory(), entity))
                    && dx * dx + dy * dy + dz * dz <= rangeSqr;
        });

        for (LivingEntity entity : entities) {
            // A 40-tick glow with no particles, refreshed each tick, so it lasts while the mob
            // stays in range and fades within 40 ticks after it leaves or the search ends.
            entity.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, false, false));
        }
    }

    private void clearBiomeDirectionsForSlot(int slotIndex) {
        List<BiomeDirectionTarget> remaining = biomeDirectionTargets.stream()
                .filter(target -> target.slotIndex() != slotIndex)
                .toList();
        // Marks the block dirty only when an entry for that slot was really removed.
        if (remaining.size() != biomeDirectionTargets.size()) {
            biomeDirectionTargets = remaining;
            setChanged();
        }
    }

    private static boolean isSearchSlot(int slot) {
        return slot >= SEARCH_SLOT_START && slot < SEARCH_SLOT_START + SEARCH_SLOT_COUNT;
    }

    @Nullable
    private BlockPos locateBiome(ServerLevel level, ResourceLocation biomeId, List<BlockPos> usedPositions) {
        // Shifted search origins so repeated memories of one biome can resolve to different positions
        int[][] offsets = new int[][]{
                {0, 0},
                {512, 0},
                {-512, 0},
                {0, 512},
                {0, -512}
        };

        // Takes the first result from these origins that is not already claimed; returns null when
        // every origin finds nothing or only claimed positions.
        for (int[] offset : offsets) {
            Pair<BlockPos, Holder<Biome>> result = level.findClosestBiome3d(
                    holder -> holder.unwrapKey().map(key -> key.location().equals(biomeId)).orElse(false),
                    worldPosition.offset(offset[0], 0, offset[1]),
                    BIOME_LOCATE_RADIUS,
                    BIOME_LOCATE_HORIZONTAL_RESOLUTION,
                    BIOME_LOCATE_VERTICAL_RESOLUTION
            );
            if (result != null && !usedPositions.contains(result.getFirst())) {
                return result.getFirst();
            }
        }
        return null;
    }

    private boolean hasSearchTarget() {
        for (int index = SEARCH_SLOT_START; index < SEARCH_SLOT_START + SEARCH_SLOT_COUNT; index++) {
            ItemStack stack = items.get(index);
            // Same acceptance test as canPlaceItem and isSearchTargetStack, so any accepted search
            // stack can start a search.
            if (stack.getItem() instanceof BlockItem
                    || isWhitelistItemMemory(stack)
                    || (stack.is(ModItems.BIOME_MEMORY.get()) && BiomeMemoryItem.hasBiome(stack))
                    || (stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts first and shrinks second, so a shortfall leaves every stack untouched. Example:
     * amount 3 with stacks of 2 and 5 stops counting at 7, then takes 2 from the first and 1 from
     * the second.
     */
    private boolean consumeTorchflowers(int amount) {
        int available = 0;
        for (int index = CONSUME_SLOT_START; index < CONSUME_SLOT_START + CONSUME_SLOT_COUNT; index++) {
            ItemStack stack = items.get(index);
            if (isTorchflower(stack)) {
                available += stack.getCount();
                if (available >= amount) {
                    break;
                }
            }
        }

        if (available < amount) {
            return false;
        }

        int remaining = amount;
        for (int index = CONSUME_SLOT_START; index < CONSUME_SLOT_START + CONSUME_SLOT_COUNT && remaining > 0; index++) {
            ItemStack stack = items.get(index);
            if (isTorchflower(stack)) {
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
                if (stack.isEmpty()) {
                    // Empty stacks are swapped for the shared EMPTY instance once drained.
                    items.set(index, ItemStack.EMPTY);
                }
            }
        }
        return true;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        if (slot == VILLAGER_SLOT) {
            // The villager slot defers to the base-class validation.
            return isValidVillagerSlotStack(stack);
        } else if (slot >= SEARCH_SLOT_START && slot < SEARCH_SLOT_START + SEARCH_SLOT_COUNT) {
            return stack.getItem() instanceof BlockItem
                    || isWhitelistItemMemory(stack)
                    || (stack.is(ModItems.BIOME_MEMORY.get()) && BiomeMemoryItem.hasBiome(stack))
                    || (stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack));
        } else {
            return slot >= CONSUME_SLOT_START && slot < CONSUME_SLOT_START + CONSUME_SLOT_COUNT && isTorchflower(stack);
        }
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation may only feed torchflowers into the consume slots, never villagers or search
        // targets.
        return slot >= CONSUME_SLOT_START && slot < CONSUME_SLOT_START + CONSUME_SLOT_COUNT && isTorchflower(stack);
    }

    private static boolean isTorchflower(ItemStack stack) {
        return stack.is(Items.TORCHFLOWER);
    }

    public static boolean isSearchTargetStack(ItemStack stack) {
        return stack.getItem() instanceof BlockItem
                || isWhitelistItemMemory(stack)
                || (stack.is(ModItems.BIOME_MEMORY.get()) && BiomeMemoryItem.hasBiome(stack))
                || (stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack));
    }

    private static boolean isWhitelistItemMemory(ItemStack stack) {
        // Only whitelist memories holding at least one item count as search targets.
        return stack.is(ModItems.ITEM_MEMORY.get())
                && ItemMemoryItem.isWhitelist(stack)
                && ItemMemoryItem.getStoredItemCount(stack) > 0;
    }

    private static int clampRangeLevel(int value) {
        return Math.max(MIN_RANGE_LEVEL, Math.min(MAX_RANGE_LEVEL, value));
    }

    public record BiomeMemorySlot(ResourceLocation biomeId, int slotIndex) {
    }

    public record MobMemorySlot(ItemStack memory, int slotIndex) {
    }

    public record BiomeDirectionTarget(BlockPos pos, int slotIndex) {
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putLong("SearchUntilGameTime", searchUntilGameTime);
        tag.putInt("RangeLevel", rangeLevel);
        // Each located biome is stored as a compound of its coordinates and its relative slot
        // index.
        ListTag directions = new ListTag();
        for (BiomeDirectionTarget target : biomeDirectionTargets) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("X", target.pos().getX());
            entry.putInt("Y", target.pos().getY());
            entry.putInt("Z", target.pos().getZ());
            entry.putInt("Slot", target.slotIndex());
            directions.add(entry);
        }
        tag.put(BIOME_DIRECTIONS_TAG, directions);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing end time reads as 0, meaning no search; the range level defaults to 1 when
        // absent and is clamped to 1..4 otherwise.
        searchUntilGameTime = tag.getLong("SearchUntilGameTime");
        rangeLevel = tag.contains("RangeLevel") ? clampRangeLevel(tag.getInt("RangeLevel")) : MIN_RANGE_LEVEL;
        List<BiomeDirectionTarget> directions = new ArrayList<>();
        ListTag savedDirections = tag.getList(BIOME_DIRECTIONS_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < savedDirections.size(); i++) {
            CompoundTag entry = savedDirections.getCompound(i);
            directions.add(new BiomeDirectionTarget(
                    new BlockPos(entry.getInt("X"), entry.getInt("Y"), entry.getInt("Z")),
                    entry.getInt("Slot")
            ));
        }
        this.biomeDirectionTargets = List.copyOf(directions);
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu is built from this entity and its position, and the menu reads the
        // ContainerData exposed above.
        return MachineHouseMenu.sniffer(containerId, inventory, this, worldPosition);
    }
}
