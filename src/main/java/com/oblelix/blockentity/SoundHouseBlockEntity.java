/*
 * Holds a villager in slot 0 and a music memory item in slot 1, and records tracks onto that
 * memory. Recording first checks canRecordMusic, then works on a copy of the memory stack with
 * MusicMemoryItem.addMusic. Only when that succeeds is the copy written back, the entity marked
 * dirty, and a block update sent. Automation may insert only memory items.
 */
package com.oblelix.blockentity;

import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SoundHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int MEMORY_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    public SoundHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOUND_HOUSE.get(), MachineHouseType.SOUND, pos, state, SLOT_COUNT);
    }

    public boolean recordMusic(String displayName, String fileName, String filePath) {
        // Overload for callers that have no duration; it passes -1.
        return recordMusic(displayName, fileName, filePath, -1L);
    }

    public boolean recordMusic(String displayName, String fileName, String filePath, long durationSeconds) {
        if (!canRecordMusic()) {
            return false;
        }
        // Works on a copy, so the stored stack is replaced only when addMusic reports success.
        ItemStack memory = items.get(MEMORY_SLOT).copy();
        boolean recorded = MusicMemoryItem.addMusic(memory, displayName, fileName, filePath, durationSeconds);
        if (recorded) {
            items.set(MEMORY_SLOT, memory);
            setChanged();
            if (level != null) {
                // Sends the changed block so clients receive the new memory contents.
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            }
        }
        return recorded;
    }

    public boolean canRecordMusic() {
        ItemStack memory = items.get(MEMORY_SLOT);
        return hasVillager() && memory.is(ModItems.MUSIC_MEMORY.get()) && MusicMemoryItem.canRecord(memory);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Slot 0 accepts only stacks the base class accepts as villagers, slot 1 accepts only
        // music memory, and any other slot is refused.
        return slot == 0 ? isValidVillagerSlotStack(stack) : slot == MEMORY_SLOT && stack.is(ModItems.MUSIC_MEMORY.get());
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation can never fill the villager slot, only slot 1 with a music memory.
        return slot == MEMORY_SLOT && stack.is(ModItems.MUSIC_MEMORY.get());
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.sound(containerId, inventory, this, worldPosition);
    }
}
