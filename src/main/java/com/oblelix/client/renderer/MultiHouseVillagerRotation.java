/*
 * Turns a house's villager toward a linked neighbouring house by working out a yaw offset in
 * degrees. offset first finds the partner position with findLinkedPartner, then turns the
 * one-block step to it into a Direction with directionTo, and compares that with the two sides of
 * the house's facing. A cartography house uses its own linked target. Any other house uses an
 * adjacent cartography house whose target points back at it.
 */
package com.oblelix.client.renderer;

import com.oblelix.blockentity.CartographyHouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

final class MultiHouseVillagerRotation {
    private static final float TURN_DEGREES = 45.0f;

    private MultiHouseVillagerRotation() {
    }

    /**
     * A partner on the facing's clockwise side gives -45, and one on the counter-clockwise side
     * gives +45. A partner in front, behind, not adjacent or missing gives 0. Example: facing
     * NORTH, the clockwise side is EAST, so a partner at x+1 yields -45.
     */
    static float offset(BlockEntity house, Direction facing) {
        BlockPos partner = findLinkedPartner(house);
        if (partner == null) {
            return 0.0f;
        }

        Direction partnerDirection = directionTo(house.getBlockPos(), partner);
        if (partnerDirection == facing.getClockWise()) {
            return -TURN_DEGREES;
        }
        if (partnerDirection == facing.getCounterClockWise()) {
            return TURN_DEGREES;
        }
        return 0.0f;
    }

    private static BlockPos findLinkedPartner(BlockEntity house) {
        Level level = house.getLevel();
        if (level == null) {
            return null;
        }

        // A cartography house returns its own target straight away, so its neighbours are never
        // scanned, even when that target is null.
        if (house instanceof CartographyHouseBlockEntity cartographyHouse) {
            return cartographyHouse.getLinkedTarget();
        }

        BlockPos housePos = house.getBlockPos();
        // Returns the first horizontal neighbour, in Plane iteration order, whose linked target
        // equals this house's position.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = housePos.relative(direction);
            BlockEntity blockEntity = level.getBlockEntity(candidate);
            if (!(blockEntity instanceof CartographyHouseBlockEntity cartographyHouse)) {
                continue;
            }
            BlockPos target = cartographyHouse.getLinkedTarget();
            if (housePos.equals(target)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The Y difference is ignored. Diagonal or farther positions give null, which never matches a
     * facing side, so offset returns 0.
     */
    private static Direction directionTo(BlockPos from, BlockPos to) {
        int x = to.getX() - from.getX();
        int z = to.getZ() - from.getZ();
        if (x == 1 && z == 0) {
            return Direction.EAST;
        }
        if (x == -1 && z == 0) {
            return Direction.WEST;
        }
        if (x == 0 && z == 1) {
            return Direction.SOUTH;
        }
        if (x == 0 && z == -1) {
            return Direction.NORTH;
        }
        return null;
    }
}
