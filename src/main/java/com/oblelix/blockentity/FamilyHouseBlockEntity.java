/*
 * Breeds packed villagers. While both parent slots hold adult villager items and a child slot is
 * free, the block consumes food to start a BIRTH_TIME countdown, then puts a baby villager item
 * built from the first parent's data into the first empty child slot. In growth mode, each tick
 * advances the age of every baby in the child slots toward 0. Automation may place food and baby
 * items only in their own slots and may take items only from the child slots, and the mode decides
 * whether babies may leave. The container data syncs the mode, the progress and the birth time to
 * the menu.
 */
package com.oblelix.blockentity;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FamilyHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SECOND_VILLAGER_SLOT = 1;
    public static final int FOOD_SLOT_START = 2;
    public static final int FOOD_SLOT_COUNT = 3;
    public static final int CHILD_SLOT_START = 5;
    public static final int CHILD_SLOT_COUNT = 5;
    /**
     * Layout: the base class's villager slot and slot 1 hold the parents, slots 2–4 hold food and
     * slots 5–9 hold children.
     */
    public static final int SLOT_COUNT = 10;

    /**
     * Ticks in one birth countdown; at 20 ticks per second, 6000 ticks is five minutes.
     */
    private static final int BIRTH_TIME = 6000;
    /**
     * A new child starts at age -24000 and counts up toward 0.
     */
    private static final int CHILD_GROW_TIME = 24000;

    /**
     * 0 means no birth is under way, and food is consumed only when progress starts from 0.
     */
    private int birthProgress;
    /**
     * True by default, and also when the key is absent from saved data.
     */
    private boolean growthMode = true;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> growthMode ? 1 : 0;
                case 1 -> birthProgress;
                case 2 -> BIRTH_TIME;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> growthMode = value != 0;
                case 1 -> birthProgress = Math.max(0, Math.min(BIRTH_TIME, value));
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public FamilyHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FAMILY_HOUSE.get(), MachineHouseType.FAMILY, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isGrowthMode() {
        return growthMode;
    }

    public void toggleMode() {
        growthMode = !growthMode;
        setChanged();
    }

    @Override
    protected int getObleLixInsertSlot() {
        // Fills the first parent slot before the second, and returns -1 when both are full.
        if (items.get(VILLAGER_SLOT).isEmpty()) {
            return VILLAGER_SLOT;
        }
        return items.get(SECOND_VILLAGER_SLOT).isEmpty() ? SECOND_VILLAGER_SLOT : -1;
    }

    @Override
    protected int getObleLixExtractSlot() {
        // Offers an adult villager from either parent slot, checking the first slot first.
        if (isAdultVillagerStack(items.get(VILLAGER_SLOT))) {
            return VILLAGER_SLOT;
        }
        return isAdultVillagerStack(items.get(SECOND_VILLAGER_SLOT)) ? SECOND_VILLAGER_SLOT : -1;
    }

    public static boolean isAdultVillagerStack(ItemStack stack) {
        return isValidVillagerSlotStack(stack);
    }

    /**
     * Accepts only a packed villager item whose stored data marks a baby; an item without data is
     * rejected.
     */
    public static boolean isChildVillagerStack(ItemStack stack) {
        if (!stack.is(ModItems.PACKED_VILLAGER.get())) {
            return false;
        }
        CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
        return villagerTag != null && PackedVillagerItem.isBaby(villagerTag);
    }

    public static boolean isFamilyFood(ItemStack stack) {
        return stack.is(Items.BREAD)
                || stack.is(Items.POTATO)
                || stack.is(Items.CARROT)
                || stack.is(Items.BEETROOT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, FamilyHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        blockEntity.tickBirth(serverLevel);
        if (blockEntity.growthMode) {
            blockEntity.tickChildren();
        }
    }

    /**
     * Progress resets whenever breeding is impossible, so losing a parent or filling every child
     * slot restarts the countdown, and food already eaten for it stays spent.
     */
    private void tickBirth(ServerLevel level) {
        if (!hasBreedingVillagers() || firstEmptyChildSlot() < 0) {
            birthProgress = 0;
            return;
        }

        // Food is paid at the start of each countdown; with no ready stack, progress stays 0 and
        // nothing more happens this tick.
        if (birthProgress == 0) {
            int foodSlot = findReadyFoodSlot();
            if (foodSlot < 0 || !consumeFamilyFood(foodSlot)) {
                return;
            }
        }

        birthProgress++;
        if (birthProgress < BIRTH_TIME) {
            setChanged();
            return;
        }

        int childSlot = firstEmptyChildSlot();
        if (childSlot >= 0) {
            ItemStack child = createChildStack(level);
            // If no villager could be created, the countdown still resets and the food stays
            // spent.
            if (!child.isEmpty()) {
                items.set(childSlot, child);
            }
        }
        birthProgress = 0;
        setChanged();
    }

    /**
     * Adds one to each baby's Age and writes the tag back, so a new child at -24000 reaches 0
     * after 24000 growth-mode ticks.
     */
    private void tickChildren() {
        boolean changed = false;
        for (int i = CHILD_SLOT_START; i < CHILD_SLOT_START + CHILD_SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
            if (villagerTag == null || !PackedVillagerItem.isBaby(villagerTag)) {
                continue;
            }
            // Capped at 0, so an Age of -1 becomes 0 and never 1.
            int age = Math.min(0, villagerTag.getInt("Age") + 1);
            villagerTag.putInt("Age", age);
            PackedVillagerItem.setVillagerData(stack, villagerTag);
            changed = true;
        }
        if (changed) {
            setChanged();
        }
    }

    private boolean hasBreedingVillagers() {
        return isAdultVillagerStack(items.get(VILLAGER_SLOT)) && isAdultVillagerStack(items.get(SECOND_VILLAGER_SLOT));
    }

    /**
     * Returns the first food slot holding enough for one birth, which is 3 bread or 12 potatoes,
     * carrots or beetroot.
     */
    private int findReadyFoodSlot() {
        for (int i = FOOD_SLOT_START; i < FOOD_SLOT_START + FOOD_SLOT_COUNT; i++) {
            ItemStack stack = items.get(i);
            if (requiredFoodCount(stack) > 0 && stack.getCount() >= requiredFoodCount(stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean consumeFamilyFood(int slot) {
        ItemStack stack = items.get(slot);
        int count = requiredFoodCount(stack);
        if (count <= 0 || stack.getCount() < count) {
            return false;
        }
        stack.shrink(count);
        return true;
    }

    private int requiredFoodCount(ItemStack stack) {
        if (stack.is(Items.BREAD)) {
            return 3;
        }
        if (stack.is(Items.POTATO) || stack.is(Items.CARROT) || stack.is(Items.BEETROOT)) {
            return 12;
        }
        return 0;
    }

    private int firstEmptyChildSlot() {
        for (int i = CHILD_SLOT_START; i < CHILD_SLOT_START + CHILD_SLOT_COUNT; i++) {
            if (items.get(i).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Loads a copy of the first parent's data so that the parent item is left unchanged, removes
     * the UUID so the child does not share it, then sets a baby age.
     */
    private ItemStack createChildStack(ServerLevel level) {
        Villager villager = EntityType.VILLAGER.create(level);
        if (villager == null) {
            return ItemStack.EMPTY;
        }

        CompoundTag parentTag = PackedVillagerItem.getVillagerData(items.get(VILLAGER_SLOT));
        if (parentTag != null) {
            CompoundTag loadTag = parentTag.copy();
            loadTag.remove("UUID");
            villager.load(loadTag);
        }

        villager.setAge(-CHILD_GROW_TIME);
        return PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), villager);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Food slots accept only family food and child slots only baby villagers; every other
        // slot, including both parent slots, is refused here.
        if (slot >= FOOD_SLOT_START && slot < FOOD_SLOT_START + FOOD_SLOT_COUNT) {
            return isFamilyFood(stack);
        }
        if (slot >= CHILD_SLOT_START && slot < CHILD_SLOT_START + CHILD_SLOT_COUNT) {
            return isChildVillagerStack(stack);
        }
        return false;
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // Only child slots allow extraction; growth mode lets out only stacks that pass the adult
        // check, while the other mode also lets out babies.
        if (slot < CHILD_SLOT_START || slot >= CHILD_SLOT_START + CHILD_SLOT_COUNT) {
            return false;
        }
        return growthMode
                ? isAdultVillagerStack(stack)
                : isChildVillagerStack(stack) || isAdultVillagerStack(stack);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("BirthProgress", birthProgress);
        tag.putBoolean("GrowthMode", growthMode);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Clamped to 0..BIRTH_TIME, and a missing key reads as 0.
        birthProgress = Math.max(0, Math.min(BIRTH_TIME, tag.getInt("BirthProgress")));
        // A missing GrowthMode key leaves growth mode on.
        growthMode = !tag.contains("GrowthMode") || tag.getBoolean("GrowthMode");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.family(containerId, inventory, this, worldPosition);
    }
}
