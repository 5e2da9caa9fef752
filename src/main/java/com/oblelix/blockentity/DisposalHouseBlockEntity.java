/*
 * Trash container with 18 trash slots after slot 0. All trash slots are cleared on a rising
 * redstone edge or whenever every one is occupied, but only while a villager is present.
 * wasPowered is saved with the block, so reloading while powered does not count as a new edge.
 * Automation may insert any stack into the trash slots.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DisposalHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int TRASH_SLOT_START = 1;
    public static final int TRASH_SLOT_COUNT = 18;
    public static final int SLOT_COUNT = 19;

    /**
     * Redstone state seen on the last tick that had a villager, used to detect rising edges.
     */
    private boolean wasPowered;

    public DisposalHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISPOSAL_HOUSE.get(), MachineHouseType.DISPOSAL, pos, state, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DisposalHouseBlockEntity blockEntity) {
        // Returning before wasPowered updates means a signal that appeared while no villager was
        // present fires once a villager arrives.
        if (!blockEntity.hasVillager()) {
            return;
        }

        // Empties the trash on a rising redstone edge
        boolean powered = level.hasNeighborSignal(pos);
        if (powered && !blockEntity.wasPowered) {
            blockEntity.disposeAll();
        }
        blockEntity.wasPowered = powered;

        // Checked every tick, so filling the last of the 18 slots empties the trash on the next
        // tick.
        if (blockEntity.isTrashFull()) {
            blockEntity.disposeAll();
        }
    }

    /**
     * Full means none of slots 1 through 18 is empty.
     */
    private boolean isTrashFull() {
        for (int i = TRASH_SLOT_START; i < TRASH_SLOT_START + TRASH_SLOT_COUNT; i++) {
            if (items.get(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public void disposeAll() {
        if (!hasVillager()) {
            return;
        }

        // The sound and setChanged happen only if at least one stack was actually deleted.
        boolean removed = false;
        for (int i = TRASH_SLOT_START; i < TRASH_SLOT_START + TRASH_SLOT_COUNT; i++) {
            if (!items.get(i).isEmpty()) {
                items.set(i, ItemStack.EMPTY);
                removed = true;
            }
        }
        if (removed && level != null) {
            level.playSound(null, worldPosition, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.8F, 1.0F);
            setChanged();
        }
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Any stack is accepted into trash slots; the villager slot refuses automation here.
        return slot >= TRASH_SLOT_START && slot < TRASH_SLOT_START + TRASH_SLOT_COUNT;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean("WasPowered", wasPowered);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // A missing key reads as false, so the first powered tick after loading such data counts
        // as a rising edge.
        wasPowered = tag.getBoolean("WasPowered");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.disposal(containerId, inventory, this, worldPosition);
    }
}
