/*
 * Finds which multi blocks belong to one linked group and whether any member of a group is
 * collecting. linkedGroup walks from a start position to each multi's linked target and to
 * horizontal neighbours that link back to the current position. hasActiveCollection then checks
 * the positions it is given.
 */
package com.oblelix.util;

import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.MovingHouseBlockEntity;

import java.util.ArrayDeque;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class MultiHouseLinkage {
    private MultiHouseLinkage() {
    }

    /** Expands all Multis reachable through their target or adjacent back-reference. */
    public static List<BlockPos> linkedGroup(Level level, BlockPos start) {
        // Breadth-first walk whose set keeps discovery order and drops repeats; the add check
        // skips positions that were queued twice. The start and any linked target are included
        // even when they are not multis. Only horizontal neighbours are checked, and a neighbour
        // is added only when it links back to the current position.
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(start.immutable());
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            if (!result.add(current)) {
                continue;
            }
            if (level.getBlockEntity(current) instanceof CartographyHouseBlockEntity multi) {
                BlockPos target = multi.getLinkedTarget();
                if (target != null && !result.contains(target)) {
                    pending.addLast(target.immutable());
                }
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = current.relative(direction);
                if (level.getBlockEntity(candidate) instanceof CartographyHouseBlockEntity multi
                        && current.equals(multi.getLinkedTarget()) && !result.contains(candidate)) {
                    pending.addLast(candidate.immutable());
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Returns true at the first member that is a collecting moving house; an empty group gives
     * false.
     */
    public static boolean hasActiveCollection(Level level, List<BlockPos> group) {
        for (BlockPos pos : group) {
            if (level.getBlockEntity(pos) instanceof MovingHouseBlockEntity moving && moving.isCollecting()) {
                return true;
            }
        }
        return false;
    }

}
