/*
 * A machine house with five slots, where slots 1 to 4 accept only wool-tagged items and the
 * remaining slot accepts whatever isValidVillagerSlotStack allows. Players and automation follow
 * the same placement rule, but automation can take only from the wool slots. The menu is a
 * CostumeHouseMenu bound to this entity and its position.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class CostumeHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int WOOL_START = 1;
    public static final int WOOL_COUNT = 4;
    public static final int SLOT_COUNT = WOOL_START + WOOL_COUNT;

    public CostumeHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.COSTUME_HOUSE.get(), MachineHouseType.COSTUME, pos, state, SLOT_COUNT);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == VILLAGER_SLOT ? isValidVillagerSlotStack(stack) : slot >= WOOL_START && slot < SLOT_COUNT && stack.is(ItemTags.WOOL);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, Direction side) {
        // Because this reuses the player rule, automation can also insert into the villager slot
        // whenever isValidVillagerSlotStack accepts the stack.
        return canPlaceItem(slot, stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        // The villager slot is left out, so automation cannot pull the villager stack.
        return slot >= WOOL_START && slot < SLOT_COUNT;
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CostumeHouseMenu(id, inventory, this, worldPosition);
    }
}
