/*
 * A machine house that, while a villager is present, turns one magma cream from input slots 1–3
 * into a froglight in output slots 4–6. The froglight colour is chosen by a three-way frog
 * variant. tick counts a cooldown down, and at zero it consumes one input, adds one output and
 * restarts the cooldown. ContainerData shares the variant, cooldown and work time with the menu.
 * saveMachineData and loadMachineData store the variant and cooldown, clamped the same way as the
 * menu setter.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class FrogHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int INPUT_SLOT_START = 1;
    public static final int INPUT_SLOT_COUNT = 3;
    public static final int OUTPUT_SLOT_START = INPUT_SLOT_START + INPUT_SLOT_COUNT;
    public static final int OUTPUT_SLOT_COUNT = 3;
    public static final int SLOT_COUNT = 7;

    private static final int WORK_TIME = 40;

    /**
     * Holds 0 (temperate, ochre), 1 (warm, pearlescent) or 2 (cold, verdant). Every setter and
     * loader keeps it in 0..2.
     */
    private int frogVariant;
    private int cooldown;

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> FrogHouseBlockEntity.this.frogVariant;
                case 1 -> FrogHouseBlockEntity.this.cooldown;
                case 2 -> WORK_TIME;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> FrogHouseBlockEntity.this.frogVariant = Math.floorMod(value, 3);
                // Clamps the cooldown to 0..40.
                case 1 -> FrogHouseBlockEntity.this.cooldown = Math.max(0, Math.min(WORK_TIME, value));
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public FrogHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FROG_HOUSE.get(), MachineHouseType.FROG, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public int getFrogVariantIndex() {
        return frogVariant;
    }

    public Holder<FrogVariant> getFrogVariant() {
        ResourceKey<FrogVariant> variantKey = switch (frogVariant) {
            case 1 -> FrogVariant.WARM;
            case 2 -> FrogVariant.COLD;
            default -> FrogVariant.TEMPERATE;
        };
        return BuiltInRegistries.FROG_VARIANT.getHolderOrThrow(variantKey);
    }

    public void cycleFrogVariant() {
        frogVariant = (frogVariant + 1) % 3;
        setChanged();
    }

    /**
     * After a craft the cooldown is 40, so the next 40 ticks only count down and the craft happens
     * on the 41st tick: one froglight per 41 ticks. Each countdown tick calls setChanged.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FrogHouseBlockEntity blockEntity) {
        if (level.isClientSide || !blockEntity.hasVillager()) {
            return;
        }

        if (blockEntity.cooldown > 0) {
            blockEntity.cooldown--;
            blockEntity.setChanged();
            return;
        }

        int inputSlot = blockEntity.findInputSlot();
        int outputSlot = blockEntity.findOutputSlot();
        // Both an input and room for the output are needed. If the outputs are full, no cream is
        // consumed and the cooldown stays 0, so it retries on every tick.
        if (inputSlot < 0 || outputSlot < 0) {
            return;
        }

        blockEntity.items.get(inputSlot).shrink(1);
        blockEntity.addOutput(outputSlot, new ItemStack(blockEntity.getFroglightItem()));
        blockEntity.cooldown = WORK_TIME;
        blockEntity.setChanged();
    }

    private int findInputSlot() {
        for (int i = INPUT_SLOT_START; i < INPUT_SLOT_START + INPUT_SLOT_COUNT; i++) {
            if (this.items.get(i).is(Items.MAGMA_CREAM)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Takes the first empty slot, or the first slot holding the current variant's froglight that
     * still has room. Since the check uses the current variant, different froglights are never
     * merged.
     */
    private int findOutputSlot() {
        ItemStack output = new ItemStack(getFroglightItem());
        for (int i = OUTPUT_SLOT_START; i < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT; i++) {
            ItemStack stack = this.items.get(i);
            if (stack.isEmpty() || (ItemStack.isSameItemSameComponents(stack, output) && stack.getCount() < stack.getMaxStackSize())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Assumes findOutputSlot already confirmed there is room, so grow does not check the stack
     * limit.
     */
    private void addOutput(int slot, ItemStack output) {
        ItemStack stack = this.items.get(slot);
        if (stack.isEmpty()) {
            this.items.set(slot, output);
        } else {
            stack.grow(output.getCount());
        }
    }

    private Item getFroglightItem() {
        return switch (frogVariant) {
            case 1 -> Items.PEARLESCENT_FROGLIGHT;
            case 2 -> Items.VERDANT_FROGLIGHT;
            default -> Items.OCHRE_FROGLIGHT;
        };
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        return slot >= INPUT_SLOT_START
                && slot < INPUT_SLOT_START + INPUT_SLOT_COUNT
                && stack.is(Items.MAGMA_CREAM);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
        // Automation may take any item from the output slots and nothing from the input slots.
        return slot >= OUTPUT_SLOT_START && slot < OUTPUT_SLOT_START + OUTPUT_SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("FrogVariant", frogVariant);
        tag.putInt("Cooldown", cooldown);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        frogVariant = Math.floorMod(tag.getInt("FrogVariant"), 3);
        cooldown = Math.max(0, Math.min(WORK_TIME, tag.getInt("Cooldown")));
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.frog(containerId, inventory, this, this.worldPosition);
    }
}
