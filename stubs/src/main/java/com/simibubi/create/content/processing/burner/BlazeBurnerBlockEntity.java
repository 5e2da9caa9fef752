// Stand-in for Create's BlazeBurnerBlockEntity: a burner block entity holding (and saving) the fuel item it was given.
package com.simibubi.create.content.processing.burner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlazeBurnerBlockEntity extends BlockEntity {
    private ItemStack fuel = ItemStack.EMPTY;

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Takes the item as fuel when none is held (or when overflow is forced); reached by the mod through reflection. */
    private boolean tryUpdateFuel(ItemStack itemStack, boolean forceOverflow, boolean simulate) {
        if (!fuel.isEmpty() && !forceOverflow) return false;
        if (!simulate) {
            fuel = itemStack.copy();
            setChanged();
        }
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!fuel.isEmpty()) tag.put("Fuel", fuel.save(registries));
    }
}
