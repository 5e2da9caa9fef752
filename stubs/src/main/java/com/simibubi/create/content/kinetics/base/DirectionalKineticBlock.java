// Stand-in for Create's DirectionalKineticBlock: a kinetic block facing one of six directions.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public abstract class DirectionalKineticBlock extends Block implements IRotate {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    protected DirectionalKineticBlock(Properties properties) {
        super(properties);
    }
}
