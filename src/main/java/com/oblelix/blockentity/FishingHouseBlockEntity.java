/*
 * Simulates fishing into surface water in front of the block while it has a villager and a
 * redstone signal. Each server tick finds the water target, casts a line with a random wait when
 * idle or when the target has moved, and counts the wait down while showing particles. When the
 * wait ends, it rolls the vanilla fishing loot table. Loot is stored only if every stack fits the
 * five product slots, which is checked by a trial insert that is then rolled back; otherwise a new
 * roll is tried 20 ticks later. The fishing flag and the wait are exposed to the menu through
 * ContainerData, and both are saved in NBT along with the water position.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class FishingHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int PRODUCT_SLOT_START = 1;
    public static final int PRODUCT_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 6;
    /**
     * Each cast waits 400 plus a random 0..2000 ticks, so 400 to 2400 ticks in all.
     */
    private static final int MIN_WAIT_TIME = 400;
    private static final int MAX_EXTRA_WAIT_TIME = 2000;
    /**
     * Water is searched from 2 up to this many blocks ahead along the block's facing.
     */
    private static final int MAX_CAST_DISTANCE = 8;
    /**
     * How many blocks below the front block are tested in each column.
     */
    private static final int WATER_SEARCH_DEPTH = 4;

    private int waitTime;
    private boolean fishing;
    @Nullable
    private BlockPos waterPos;

    /**
     * Index 0 is the fishing flag as 0 or 1, and index 1 is the remaining wait in ticks; writes
     * clamp the wait to non-negative.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> fishing ? 1 : 0;
                case 1 -> waitTime;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                fishing = value != 0;
            } else if (index == 1) {
                waitTime = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public FishingHouseBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.FISHING_HOUSE.get(), MachineHouseType.FISHING, worldPosition, blockState, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isFishing() {
        return fishing;
    }

    @Nullable
    public BlockPos getWaterPos() {
        return waterPos;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FishingHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Losing the redstone signal or the villager cancels the cast; stopFishing returns early
        // when already idle.
        if (!level.hasNeighborSignal(pos) || !blockEntity.hasVillager()) {
            blockEntity.stopFishing();
            return;
        }

        // Searched again every tick, so adding or removing water changes the target.
        BlockPos waterPos = findWaterPos(level, pos, state);
        if (waterPos == null) {
            blockEntity.stopFishing();
            return;
        }

        boolean changed = false;
        // A new cast is needed when idle or when the nearest surface water has moved, and the wait
        // restarts from a fresh random value.
        if (!blockEntity.fishing || !waterPos.equals(blockEntity.waterPos)) {
            blockEntity.castLine(level, waterPos);
            changed = true;
        }
        // The decrement also runs on the tick of a fresh cast, so a wait of 400 reaches 0 after
        // 400 ticks.
        if (blockEntity.waitTime > 0) {
            blockEntity.waitTime--;
            blockEntity.spawnWaitingParticles(serverLevel, waterPos);
        }
        if (blockEntity.waitTime <= 0) {
            // A catch that fits splashes and recasts at once; one that doesn't fit sets a 20-tick
            // wait, after which a completely new set of loot is rolled.
            if (blockEntity.collectFishingLoot(serverLevel, waterPos)) {
                blockEntity.splash(serverLevel, waterPos);
                blockEntity.castLine(level, waterPos);
            } else {
                blockEntity.waitTime = 20;
            }
            changed = true;
        }
        if (changed) {
            blockEntity.setChanged();
        }
    }

    private static @Nullable BlockPos findWaterPos(Level level, BlockPos pos, BlockState state) {
        // Blocks without a FACING property are treated as facing south.
        Direction facing = state.hasProperty(MachineHouseBlock.FACING) ? state.getValue(MachineHouseBlock.FACING) : Direction.SOUTH;
        // The nearest distance wins; within a column the search starts at the front block's own
        // level and goes down to 4 below.
        for (int distance = 2; distance <= MAX_CAST_DISTANCE; distance++) {
            BlockPos front = pos.relative(facing, distance);
            for (int yOffset = 0; yOffset >= -WATER_SEARCH_DEPTH; yOffset--) {
                BlockPos candidate = front.offset(0, yOffset, 0);
                // Accepts only water with no water above it, i.e. the top of a water column; e.g.
                // facing north with water one block down and air at the block's level, distance 2
                // returns the block two north and one down.
                if (level.getFluidState(candidate).is(FluidTags.WATER)
                    && !level.getFluidState(candidate.above()).is(FluidTags.WATER)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private void castLine(Level level, BlockPos waterPos) {
        fishing = true;
        // Stored as an immutable copy so a mutable position passed in cannot change the target
        // later.
        this.waterPos = waterPos.immutable();
        // nextInt(2001) yields 0..2000, so the wait is 400..2400 ticks.
        waitTime = MIN_WAIT_TIME + level.random.nextInt(MAX_EXTRA_WAIT_TIME + 1);
        level.playSound(null, worldPosition, SoundEvents.FISHING_BOBBER_THROW, SoundSource.BLOCKS, 0.35F, 1.0F);
    }

    private void stopFishing() {
        // When already idle, returns without setChanged, so an unpowered block is not marked dirty
        // every tick.
        if (!fishing && waitTime == 0 && waterPos == null) {
            return;
        }
        fishing = false;
        waitTime = 0;
        waterPos = null;
        setChanged();
    }

    private boolean collectFishingLoot(ServerLevel level, BlockPos waterPos) {
        LootTable lootTable = level.getServer().reloadableRegistries().getLootTable(BuiltInLootTables.FISHING);
        // The roll is made at the water block's center with an unenchanted fishing rod as the
        // tool.
        LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(waterPos))
            .withParameter(LootContextParams.TOOL, new ItemStack(Items.FISHING_ROD))
            .create(LootContextParamSets.FISHING);
        List<ItemStack> loot = lootTable.getRandomItems(params);
        // An empty roll counts as a catch, so the line is still recast.
        if (loot.isEmpty()) {
            return true;
        }
        // All or nothing: if any stack would not fit, nothing is added and the caller tries again
        // later.
        if (!canAddAll(loot)) {
            return false;
        }
        for (ItemStack stack : loot) {
            addProduct(stack);
        }
        return true;
    }

    private void spawnWaitingParticles(ServerLevel level, BlockPos waterPos) {
        // Runs only when the game time is a multiple of 6.
        if (level.getGameTime() % 6 != 0) {
            return;
        }
        // A random offset of up to 0.35 blocks either way around the water block's center; y sits
        // just above the block's top.
        double x = waterPos.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 0.7;
        double y = waterPos.getY() + 1.02;
        double z = waterPos.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 0.7;
        level.sendParticles(ParticleTypes.FISHING, x, y, z, 2, 0.15, 0.0, 0.15, 0.02);
        // Bubbles appear on about one in three of these ticks, and splashes on about one in five.
        if (level.random.nextInt(3) == 0) {
            level.sendParticles(ParticleTypes.BUBBLE, x, waterPos.getY() + 0.85, z, 2, 0.12, 0.02, 0.12, 0.01);
        }
        if (level.random.nextInt(5) == 0) {
            level.sendParticles(ParticleTypes.SPLASH, x, y, z, 1, 0.08, 0.0, 0.08, 0.02);
        }
    }

    private void splash(ServerLevel level, BlockPos waterPos) {
        double x = waterPos.getX() + 0.5;
        double y = waterPos.getY() + 1.02;
        double z = waterPos.getZ() + 0.5;
        level.sendParticles(ParticleTypes.SPLASH, x, y, z, 12, 0.35, 0.0, 0.35, 0.08);
        level.sendParticles(ParticleTypes.FISHING, x, y, z, 8, 0.28, 0.0, 0.28, 0.04);
        level.playSound(null, waterPos, SoundEvents.FISHING_BOBBER_SPLASH, SoundSource.BLOCKS, 0.6F, 1.0F);
    }

    /**
     * Snapshots copies of the product slots and applies the stacks one by one, so later stacks see
     * the space used by earlier ones. It then restores the snapshot, leaving the inventory
     * unchanged whatever the result.
     */
    private boolean canAddAll(List<ItemStack> loot) {
        // Sized to SLOT_COUNT so that slot numbers index it directly; index 0 stays null and is
        // never restored.
        ItemStack[] saved = new ItemStack[SLOT_COUNT];
        for (int i = PRODUCT_SLOT_START; i < SLOT_COUNT; i++) {
            saved[i] = items.get(i).copy();
        }
        boolean fits = true;
        for (ItemStack stack : loot) {
            if (!canAddProduct(stack)) {
                fits = false;
                break;
            }
            addProduct(stack);
        }
        for (int i = PRODUCT_SLOT_START; i < SLOT_COUNT; i++) {
            items.set(i, saved[i]);
        }
        return fits;
    }

    /**
     * Walks the product slots in order: an empty slot accepts everything still remaining, and
     * same-item stacks below their maximum absorb part of it; e.g. 10 cod with slot 1 at 60/64 cod
     * leaves 6, then an empty slot 2 returns true.
     */
    private boolean canAddProduct(ItemStack result) {
        if (result.isEmpty()) {
            return true;
        }
        ItemStack remaining = result.copy();
        for (int i = PRODUCT_SLOT_START; i < SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) {
                return true;
            }
            if (ItemStack.isSameItemSameComponents(stack, remaining) && stack.getCount() < stack.getMaxStackSize()) {
                remaining.shrink(stack.getMaxStackSize() - stack.getCount());
                if (remaining.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addProduct(ItemStack result) {
        // Works on a copy because canAddAll sends the same loot stacks through here before the
        // real insert; e.g. 10 cod with slot 1 at 60/64 moves 4 there and puts the other 6 into an
        // empty slot 2.
        ItemStack remaining = result.copy();
        for (int i = PRODUCT_SLOT_START; i < SLOT_COUNT && !remaining.isEmpty(); i++) {
            ItemStack stack = items.get(i);
            if (stack.isEmpty()) {
                items.set(i, remaining.copy());
                remaining.setCount(0);
            } else if (ItemStack.isSameItemSameComponents(stack, remaining) && stack.getCount() < stack.getMaxStackSize()) {
                int moving = Math.min(remaining.getCount(), stack.getMaxStackSize() - stack.getCount());
                stack.grow(moving);
                remaining.shrink(moving);
            }
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the villager slot accepts items through this check, so product slots cannot be
        // filled this way.
        return slot == VILLAGER_SLOT && isValidVillagerSlotStack(stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        // Automation may extract only from the product slots.
        return slot >= PRODUCT_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("WaitTime", waitTime);
        tag.putBoolean("Fishing", fishing);
        // The water position is written only when it is set; loading uses the presence of WaterX
        // to restore null.
        if (waterPos != null) {
            tag.putInt("WaterX", waterPos.getX());
            tag.putInt("WaterY", waterPos.getY());
            tag.putInt("WaterZ", waterPos.getZ());
        }
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A negative stored wait is clamped to 0.
        waitTime = Math.max(0, tag.getInt("WaitTime"));
        fishing = tag.getBoolean("Fishing");
        waterPos = tag.contains("WaterX")
            ? new BlockPos(tag.getInt("WaterX"), tag.getInt("WaterY"), tag.getInt("WaterZ"))
            : null;
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return MachineHouseMenu.fishing(id, inventory, this, worldPosition);
    }
}
