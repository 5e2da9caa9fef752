/*
 * A machine house block fixed to the MOVING type; its only code is the constructor.
 */
package com.oblelix.block;

import com.oblelix.blockentity.MachineHouseType;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class MovingHouseBlock extends MachineHouseBlock {
    public MovingHouseBlock(BlockBehaviour.Properties properties) {
        super(properties, MachineHouseType.MOVING);
    }
}
