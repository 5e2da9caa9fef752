package com.oblelix.block;

import com.oblelix.blockentity.MachineHouseType;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A machine house block fixed to the HOPPER type. HOPPER_ONLY is toggled from the menu
 * (HopperHouseBlockEntity.toggleHopperOnly) and is off when placed.
 */
public class HopperHouseBlock extends MachineHouseBlock {
    public static final BooleanProperty HOPPER_ONLY = BooleanProperty.create("hopper_only");

    public HopperHouseBlock(BlockBehaviour.Properties properties) {
        super(properties, MachineHouseType.HOPPER);
        registerDefaultState(defaultBlockState().setValue(HOPPER_ONLY, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HOPPER_ONLY);
    }
}
