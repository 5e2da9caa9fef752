/*
 * Block entity for a one-slot ELEVATOR machine house: it passes its registered type and slot count
 * to the shared base class and opens the elevator menu.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ElevatorHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;

    public ElevatorHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ELEVATOR_HOUSE.get(), MachineHouseType.ELEVATOR, pos, state, SLOT_COUNT);
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu receives this entity and its world position.
        return MachineHouseMenu.elevator(containerId, inventory, this, worldPosition);
    }
}
