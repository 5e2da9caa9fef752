/*
 * Feeds nearby adult animals from five food slots so that they enter love mode, within a daily
 * limit and a per-animal cooldown. The server ticker, or a caller through feedAnimalsInArea, first
 * resets the daily counter when the day index changes. It then gathers eligible animals in a box
 * around the block, takes one item for each from the first slot holding food that animal accepts,
 * and stamps the animal with a one-day cooldown in its own persistent data. Radii and the daily
 * limit are set through the ContainerData, which the menu also reads. They are saved in the
 * block's NBT together with the counter and the day.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class FeedingHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Boolean marker written into each fed animal's persistent data; this class never reads it
     * back.
     */
    public static final String FED_BY_HOUSE_TAG = "ObleLixFedForBreeding";
    public static final String SUPPRESS_BREEDING_XP_TICK_TAG = "ObleLixSuppressBreedingXpTick";
    public static final int FOOD_SLOT_START = 1;
    public static final int FOOD_SLOT_COUNT = 5;
    public static final int SLOT_COUNT = 6;

    /**
     * The ticker runs a feeding pass at most once per this many ticks.
     */
    private static final int WORK_INTERVAL = 20;
    /**
     * Length of a day in ticks, used both to derive the day index from day time and as the
     * per-animal feeding cooldown.
     */
    private static final int DAY_TICKS = 24000;

    private int horizontalRadius = 1;
    private int verticalRadius;
    /**
     * Maximum feeds per day; -1 means unlimited, because every limit check is guarded by
     * dailyLimit >= 0.
     */
    private int dailyLimit = 2;
    private int fedToday;
    /**
     * Day index of the last counter reset; starting at -1 makes the first tick or call reset
     * fedToday.
     */
    private long day = -1;
    /**
     * Ticks since the last feeding pass in tick; feedAnimalsInArea ignores it.
     */
    private int interval;

    /**
     * Index 0 is the horizontal radius, 1 the vertical radius, 2 the daily limit and 3 the
     * fed-today count; other indices read 0 and writes to them are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> horizontalRadius;
                case 1 -> verticalRadius;
                case 2 -> dailyLimit;
                case 3 -> fedToday;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> horizontalRadius = clamp(value, 1, 5);
                case 1 -> verticalRadius = clamp(value, 0, 5);
                // Negative values become -1 (unlimited); other values are rounded up to even and
                // clamped to 2..64, e.g. 3 becomes 4, 0 becomes 2 and 65 becomes 64.
                case 2 -> dailyLimit = value < 0 ? -1 : clamp(value + (value & 1), 2, 64);
                case 3 -> fedToday = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public FeedingHouseBlockEntity(BlockPos worldPosition, BlockState blockState) {
        super(ModBlockEntities.FEEDING_HOUSE.get(), MachineHouseType.FEEDING, worldPosition, blockState, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FeedingHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel) || !blockEntity.hasVillager()) {
            return;
        }

        // Day index from world day time, e.g. day time 50000 gives 50000 / 24000 = 2; checked
        // every tick, so the counter resets even while the interval is still counting.
        long currentDay = serverLevel.getDayTime() / DAY_TICKS;
        if (blockEntity.day != currentDay) {
            blockEntity.day = currentDay;
            blockEntity.fedToday = 0;
        }

        // Pre-increment means a pass runs on the 20th call after a reset, and the counter then
        // restarts at 0.
        if (++blockEntity.interval < WORK_INTERVAL) {
            return;
        }
        blockEntity.interval = 0;
        if (blockEntity.dailyLimit >= 0 && blockEntity.fedToday >= blockEntity.dailyLimit) {
            return;
        }

        // The block's unit box grown by the radii on each side: horizontal radius 1 and vertical
        // radius 0 give a 3x1x3 box.
        AABB area = new AABB(pos).inflate(blockEntity.horizontalRadius, blockEntity.verticalRadius,
            blockEntity.horizontalRadius);
        // Keeps only living adults that can enter love mode and whose cooldown time has passed; a
        // never-fed animal has no key, which reads as 0 and passes.
        List<Animal> animals = serverLevel.getEntitiesOfClass(Animal.class, area, animal -> animal.isAlive()
            && !animal.isBaby()
            && animal.canFallInLove()
            && animal.getPersistentData().getLong(cooldownKey(animal.getUUID())) <= serverLevel.getGameTime());
        for (Animal animal : animals) {
            // Rechecked for each animal because fedToday grows inside the loop.
            if (blockEntity.dailyLimit >= 0 && blockEntity.fedToday >= blockEntity.dailyLimit) {
                break;
            }
            // An animal with no matching food is skipped rather than ending the pass, so a later
            // animal of another kind can still be fed.
            int foodSlot = blockEntity.findFoodSlot(animal);
            if (foodSlot < 0) {
                continue;
            }

            // Enters love mode with no causing player.
            animal.setInLove(null);
            animal.getPersistentData().putBoolean(FED_BY_HOUSE_TAG, true);
            // The cooldown is keyed by the animal's own UUID and expires one day of game time
            // later, independently of the daily counter.
            animal.getPersistentData().putLong(cooldownKey(animal.getUUID()), serverLevel.getGameTime() + DAY_TICKS);
            // Consumes one item from the stack held in the inventory list.
            blockEntity.items.get(foodSlot).shrink(1);
            blockEntity.fedToday++;
            blockEntity.setChanged();
        }
    }

    /**
     * Same feeding pass as tick, but over a caller-supplied area with no interval; returns true
     * when at least one animal was fed and marks the block changed once rather than once per
     * animal.
     */
    public boolean feedAnimalsInArea(ServerLevel serverLevel, AABB area) {
        if (!hasVillager()) {
            return false;
        }
        long currentDay = serverLevel.getDayTime() / DAY_TICKS;
        if (day != currentDay) {
            day = currentDay;
            fedToday = 0;
        }
        if (dailyLimit >= 0 && fedToday >= dailyLimit) {
            return false;
        }

        boolean changed = false;
        List<Animal> animals = serverLevel.getEntitiesOfClass(Animal.class, area, animal -> animal.isAlive()
            && !animal.isBaby()
            && animal.canFallInLove()
            && animal.getPersistentData().getLong(cooldownKey(animal.getUUID())) <= serverLevel.getGameTime());
        for (Animal animal : animals) {
            if (dailyLimit >= 0 && fedToday >= dailyLimit) {
                break;
            }
            int foodSlot = findFoodSlot(animal);
            if (foodSlot < 0) {
                continue;
            }
            animal.setInLove(null);
            animal.getPersistentData().putBoolean(FED_BY_HOUSE_TAG, true);
            animal.getPersistentData().putLong(cooldownKey(animal.getUUID()), serverLevel.getGameTime() + DAY_TICKS);
            items.get(foodSlot).shrink(1);
            fedToday++;
            changed = true;
        }
        if (changed) {
            setChanged();
        }
        return changed;
    }

    /**
     * Returns the first slot from 1 to 5 whose stack feeds this animal, or -1; slot 0 lies outside
     * the food range and is never consumed.
     */
    private int findFoodSlot(Animal animal) {
        for (int i = FOOD_SLOT_START; i < SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty() && isFoodForAnimal(animal, stack)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isFoodForAnimal(Animal animal, ItemStack stack) {
        // Chickens also accept any item in the chicken-food tag, in addition to what isFood
        // reports.
        return animal.isFood(stack) || animal instanceof Chicken && stack.is(ItemTags.CHICKEN_FOOD);
    }

    private static String cooldownKey(UUID uuid) {
        return "ObleLixFed_" + uuid;
    }

    /**
     * Routes through the ContainerData setter so the same clamping and even-rounding apply, then
     * marks the block for saving.
     */
    public void setSlider(int slider, int value) {
        data.set(slider, value);
        setChanged();
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        // Automation may insert only into the five food slots.
        return slot >= FOOD_SLOT_START && slot < SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("HorizontalRadius", horizontalRadius);
        tag.putInt("VerticalRadius", verticalRadius);
        tag.putInt("DailyLimit", dailyLimit);
        tag.putInt("FedToday", fedToday);
        tag.putLong("Day", day);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing horizontal radius falls back to 1, because an absent int reads as 0, which is
        // below the minimum.
        horizontalRadius = tag.contains("HorizontalRadius") ? clamp(tag.getInt("HorizontalRadius"), 1, 5) : 1;
        verticalRadius = clamp(tag.getInt("VerticalRadius"), 0, 5);
        // The daily limit is taken as stored, defaulting to 2 when absent.
        dailyLimit = tag.contains("DailyLimit") ? tag.getInt("DailyLimit") : 2;
        fedToday = tag.getInt("FedToday");
        day = tag.getLong("Day");
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return MachineHouseMenu.feeding(id, inventory, this, worldPosition);
    }
}
