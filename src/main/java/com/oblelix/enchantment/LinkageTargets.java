/*
 * Gathers the block positions that one break should take along with the origin, dispatching on the
 * linkage mode to a straight line, a diagonal staircase, a flood fill or a 3x3 plane. Each shape
 * keeps only positions that pass matches: the origin's block type and not unbreakable. Results are
 * in discovery order. The line, staircase and flood fill stop at LIMIT positions, and the plane
 * holds at most nine.
 */
package com.oblelix.enchantment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class LinkageTargets {

    /**
     * Caps the line and staircase walks at 64 steps and the flood fill at 64 collected blocks.
     */
    public static final int LIMIT = 64;

    private LinkageTargets() {}

    public static List<BlockPos> collect(Level level, Player player, BlockPos origin, BlockState originState, Direction miningFace, LinkageMode mode) {
        return switch (mode) {
            case STRAIGHT -> collectStraight(level, origin, originState, miningFace);
            case STAIRS -> collectStairs(level, player, origin, originState);
            case VEIN -> collectAdjacent(level, origin, originState);
            case THREE_BY_THREE -> collectThreeByThree(level, origin, originState, miningFace);
        };
    }

    private static List<BlockPos> collectStraight(Level level, BlockPos origin, BlockState originState, Direction miningFace) {
        List<BlockPos> result = new ArrayList<>();
        Direction inward = miningFace.getOpposite();
        // Distance 0 tests the origin itself, so a non-matching origin yields an empty list; the
        // walk stops at the first gap.
        for (int distance = 0; distance < LIMIT; distance++) {
            BlockPos target = origin.relative(inward, distance);
            if (!matches(level, target, originState)) break;
            result.add(target);
        }
        return result;
    }

    private static List<BlockPos> collectStairs(Level level, Player player, BlockPos origin, BlockState originState) {
        List<BlockPos> result = new ArrayList<>();
        Direction horizontal = player.getDirection();
        // Looking up climbs, otherwise descends.
        int verticalStep = player.getXRot() < 0.0F ? 1 : -1;
        for (int distance = 0; distance < LIMIT; distance++) {
            // Example: facing north and looking down, step 2 lands two blocks north and two blocks
            // down from the origin.
            BlockPos target = origin.relative(horizontal, distance).offset(0, verticalStep * distance, 0);
            if (!matches(level, target, originState)) break;
            result.add(target);
        }
        return result;
    }

    /**
     * Breadth-first search over all 26 neighbours, including edge and corner diagonals, so nearer
     * blocks are collected first.
     */
    private static List<BlockPos> collectAdjacent(Level level, BlockPos origin, BlockState originState) {
        List<BlockPos> result = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(origin);
        visited.add(origin);
        // The cap ends the search at 64 blocks even when queued positions remain.
        while (!queue.isEmpty() && result.size() < LIMIT) {
            BlockPos current = queue.removeFirst();
            // Non-matching positions stay in visited, so they are never rechecked, and their
            // neighbours are not expanded.
            if (!matches(level, current, originState)) continue;
            result.add(current);
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x != 0 || y != 0 || z != 0) {
                            BlockPos next = current.offset(x, y, z);
                            if (visited.add(next)) queue.addLast(next);
                        }
                    }
                }
            }
        }
        return result;
    }

    private static List<BlockPos> collectThreeByThree(Level level, BlockPos origin, BlockState originState, Direction miningFace) {
        List<BlockPos> result = new ArrayList<>(9);
        // The origin is added without a matches check, unlike the other modes.
        result.add(origin);
        for (int first = -1; first <= 1; first++) {
            for (int second = -1; second <= 1; second++) {
                if (first == 0 && second == 0) continue;
                // The plane is perpendicular to the face's axis; mining a north face (axis Z)
                // spans x and y around the origin.
                BlockPos target = switch (miningFace.getAxis()) {
                    case X -> origin.offset(0, first, second);
                    case Y -> origin.offset(first, 0, second);
                    case Z -> origin.offset(first, second, 0);
                };
                if (matches(level, target, originState)) result.add(target);
            }
        }
        return result;
    }

    private static boolean matches(Level level, BlockPos pos, BlockState originState) {
        BlockState state = level.getBlockState(pos);
        // A negative destroy speed marks unbreakable blocks such as bedrock; comparing blocks
        // rather than states lets blocks with different properties match.
        return state.is(originState.getBlock()) && state.getDestroySpeed(level, pos) >= 0.0F;
    }
}
