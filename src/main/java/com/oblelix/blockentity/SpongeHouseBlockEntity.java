/*
 * Runs a sponge machine house that, while a villager is present, pulls water or lava out of a
 * sphere around it, then must burn one fuel item to dry before it can absorb again. The lavaMode
 * flag, flipped by a toggle, picks the fluid. Server ticks drive the cycle, and the wet and
 * lavaMode flags are the shared state: both are saved to NBT and exposed to the menu through a
 * two-entry ContainerData. Slots 1 to 3 hold fuel, and the valid fuel depends on the mode.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;

public class SpongeHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int TOGGLE_FLUID_BUTTON = 720;
    public static final int MODE_WATER = 0;
    public static final int MODE_LAVA = 1;
    /**
     * Slot 0 is left to the base class and fuel uses slots 1, 2 and 3, so SLOT_COUNT is 4.
     */
    public static final int FUEL_SLOT_START = 1;
    public static final int FUEL_SLOT_COUNT = 3;
    public static final int SLOT_COUNT = FUEL_SLOT_START + FUEL_SLOT_COUNT;

    private boolean wet;
    private boolean lavaMode;
    /**
     * Index 0 mirrors wet and index 1 mirrors lavaMode, each as 0 or 1. Unknown indices read as 0,
     * and writes to them are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> wet ? 1 : 0;
                case 1 -> lavaMode ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                wet = value != 0;
            } else if (index == 1) {
                // Only the exact MODE_LAVA value selects lava; any other value, not just
                // MODE_WATER, selects water.
                lavaMode = value == MODE_LAVA;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public SpongeHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPONGE_HOUSE.get(), MachineHouseType.SPONGE, pos, state, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpongeHouseBlockEntity blockEntity) {
        // Absorbing and drying run only on the server and only while the house has a villager.
        if (level.isClientSide || !blockEntity.hasVillager()) {
            return;
        }

        // Absorbs only while dry, and only when one of the six neighbouring blocks holds the
        // selected fluid. If the sweep removes nothing, wet stays false.
        if (!blockEntity.wet && blockEntity.isTouchingSelectedFluid(level, pos)) {
            if (blockEntity.absorbSelectedFluid(level, pos)) {
                blockEntity.wet = true;
                blockEntity.setChanged();
            }
        }

        // Drying can happen in the same tick as absorbing if matching fuel is present. Without
        // fuel the house stays wet and absorbs nothing more.
        if (blockEntity.wet && blockEntity.consumeFuel()) {
            blockEntity.wet = false;
            level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
            blockEntity.setChanged();
        }
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isWet() {
        return wet;
    }

    public boolean isLavaMode() {
        return lavaMode;
    }

    /**
     * Flipping the mode does not check fuel already in the slots. Items meant for the other mode
     * stay in place but are not consumed until the mode matches them again.
     */
    public void toggleFluidMode() {
        lavaMode = !lavaMode;
        setChanged();
    }

    private boolean isTouchingSelectedFluid(Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            BlockState state = level.getBlockState(pos.relative(direction));
            if (isSelectedFluid(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sweeps the 7x7x7 cube but keeps only targets within squared distance 18: offset (3,3,0)
     * gives 18 and is cleared, while (3,3,1) gives 19 and is skipped. Fluid blocks become air, and
     * in water mode waterlogged blocks are drained instead. Flag 3 makes each change update
     * neighbours and reach clients.
     */
    private boolean absorbSelectedFluid(Level level, BlockPos pos) {
        boolean absorbed = false;
        for (BlockPos target : BlockPos.betweenClosed(pos.offset(-3, -3, -3), pos.offset(3, 3, 3))) {
            if (pos.distSqr(target) > 18.0D) {
                continue;
            }

            BlockState state = level.getBlockState(target);
            if (!isSelectedFluid(state)) {
                continue;
            }

            if (state.getBlock() instanceof LiquidBlock) {
                level.setBlock(target, Blocks.AIR.defaultBlockState(), 3);
                absorbed = true;
            } else if (!lavaMode && state.hasProperty(BlockStateProperties.WATERLOGGED)
                    && state.getValue(BlockStateProperties.WATERLOGGED)) {
                level.setBlock(target, state.setValue(BlockStateProperties.WATERLOGGED, false), 3);
                absorbed = true;
            }
        }
        return absorbed;
    }

    private boolean isSelectedFluid(BlockState state) {
        // Matches any fluid state in the tag, so flowing fluid counts as well as source blocks.
        return state.getFluidState().is(lavaMode ? FluidTags.LAVA : FluidTags.WATER);
    }

    private boolean consumeFuel() {
        // Scans slots 1 to 3 in order and uses one item from the first stack that fits the current
        // mode. Returns false if no stack fits.
        for (int i = 0; i < FUEL_SLOT_COUNT; i++) {
            int slot = FUEL_SLOT_START + i;
            ItemStack stack = items.get(slot);
            if (isFuelForMode(stack, lavaMode)) {
                stack.shrink(1);
                // An emptied stack is replaced with ItemStack.EMPTY so the slot holds the shared
                // empty stack.
                if (stack.isEmpty()) {
                    items.set(slot, ItemStack.EMPTY);
                }
                return true;
            }
        }
        return false;
    }

    public static boolean isFuelForMode(ItemStack stack, boolean lavaMode) {
        // Lava mode burns ice; water mode burns coal or charcoal.
        return lavaMode ? stack.is(Blocks.ICE.asItem()) : stack.is(Items.COAL) || stack.is(Items.CHARCOAL);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Fuel slots accept only the current mode's fuel, while slot 0 follows the base class
        // rules.
        return slot >= FUEL_SLOT_START && slot < SLOT_COUNT
                ? isFuelForMode(stack, lavaMode)
                : super.canPlaceItem(slot, stack);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation may insert only into the fuel slots, never slot 0, and only the current
        // mode's fuel.
        return slot >= FUEL_SLOT_START && slot < SLOT_COUNT && isFuelForMode(stack, lavaMode);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean("Wet", wet);
        tag.putBoolean("LavaMode", lavaMode);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Missing keys read as false, so data without them loads as dry and in water mode.
        wet = tag.getBoolean("Wet");
        lavaMode = tag.getBoolean("LavaMode");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.sponge(containerId, inventory, this, worldPosition);
    }
}
