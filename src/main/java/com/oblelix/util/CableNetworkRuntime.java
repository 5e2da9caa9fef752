/*
 * Runs transfers for a cable network when a cable ticks. A breadth-first search collects connected
 * cables of the same kind, up to 512, and only the cable with the lowest packed position
 * continues, on a timed phase. Its unconnected outer faces become endpoints: flanged faces are
 * inputs, the rest are outputs. A move happens only with exactly one of each, and then moves items
 * or fluid capped by both faces' amounts. A successful move records what moved in two static
 * fields, which showTransfer reads straight away to animate the shortest cable path.
 */
package com.oblelix.util;

import com.oblelix.block.CableBlock;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.CableBlockEntity;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.registry.ModItems;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public final class CableNetworkRuntime {
    /**
     * Caps the breadth-first search so a huge cable mass is only partly collected each tick.
     */
    private static final int MAX_CABLES = 512;

    private CableNetworkRuntime() {
    }

    public static void tick(CableBlockEntity start) {
        if (!(start.getLevel() instanceof ServerLevel level)) return;
        List<CableBlockEntity> network = network(level, start);
        if (network.isEmpty()) return;
        // Only the cable with the lowest packed position drives transfers for the whole network.
        CableBlockEntity leader = network.stream().min(Comparator.comparingLong(b -> b.getBlockPos().asLong())).orElse(start);
        // Every member calls tick, but non-leaders return here, so the work runs from the leader
        // rather than from every cable.
        if (leader != start) return;
        int interval = transferInterval(level, network);
        // Offsets the schedule by position so networks fire on different ticks; floorMod keeps
        // negative packed longs in range. With interval 40 and a position remainder of 7, it fires
        // at ticks 7, 47, 87 and so on.
        if (Math.floorMod(level.getGameTime(), interval) != Math.floorMod(leader.getBlockPos().asLong(), interval)) return;
        List<Endpoint> inputs = new ArrayList<>();
        List<Endpoint> outputs = new ArrayList<>();
        for (CableBlockEntity cable : network) {
            for (Direction face : Direction.values()) {
                if (!cable.isConnectionMode() || !CableBlock.isConnected(cable.getBlockState(), face)) continue;
                BlockPos external = cable.getBlockPos().relative(face);
                if (level.getBlockState(external).getBlock() instanceof CableBlock) continue;
                if (CableBlock.isFlanged(cable.getBlockState(), face)) inputs.add(new Endpoint(cable, face, external));
                else outputs.add(new Endpoint(cable, face, external));
            }
        }
        // Zero or several inputs or outputs mean there is no single route, so nothing moves.
        if (inputs.size() != 1 || outputs.size() != 1) return;
        Endpoint input = inputs.getFirst();
        Endpoint output = outputs.getFirst();
        if (input.pos.equals(output.pos)) return;
        boolean moved = start.isFluidCable() ? moveFluid(level, input, output) : moveItem(level, input, output);
        // The lane alternates between 0 and 1 on each successive firing window of the interval.
        if (moved) showTransfer(level, network, input, output, (int) (Math.floorDiv(level.getGameTime(), interval) & 1L));
    }

    private static void showTransfer(ServerLevel level, List<CableBlockEntity> network, Endpoint input, Endpoint output, int lane) {
        Map<BlockPos, CableBlockEntity> cables = new HashMap<>();
        for (CableBlockEntity cable : network) cables.put(cable.getBlockPos(), cable);
        // Records each position's predecessor and doubles as the visited set; the start maps to
        // itself so the backtrack loop below knows where to stop.
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos start = input.cable.getBlockPos();
        BlockPos target = output.cable.getBlockPos();
        queue.add(start);
        previous.put(start, start);
        while (!queue.isEmpty() && !previous.containsKey(target)) {
            BlockPos current = queue.removeFirst();
            CableBlockEntity cable = cables.get(current);
            for (Direction direction : Direction.values()) {
                BlockPos next = current.relative(direction);
                // Follows only this cable's own connected faces into positions that belong to the
                // network, and enqueues each position once.
                if (CableBlock.isConnected(cable.getBlockState(), direction) && cables.containsKey(next) && previous.putIfAbsent(next, current) == null) queue.addLast(next);
            }
        }
        // With no path found, nothing is animated even though the move already happened.
        if (!previous.containsKey(target)) return;
        List<BlockPos> path = new ArrayList<>();
        BlockPos current = target;
        while (true) {
            path.add(current);
            if (current.equals(start)) break;
            current = previous.get(current);
        }
        Collections.reverse(path);
        int pathLength = path.size();
        int ticksPerCable = 8;
        for (int index = 0; index < path.size(); index++) {
            BlockPos node = path.get(index);
            // The first and last cables use the endpoint faces; inner cables face their path
            // neighbours.
            Direction from = index == 0 ? input.face : directionTo(node, path.get(index - 1));
            Direction to = index == path.size() - 1 ? output.face : directionTo(node, path.get(index + 1));
            cables.get(node).showTransfer(LAST_ITEM, LAST_FLUID, lane, from, to, index, pathLength, ticksPerCable);
        }
    }

    private static Direction directionTo(BlockPos from, BlockPos to) {
        // Path nodes are adjacent, so the delta is a single unit step.
        return Direction.fromDelta(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
    }

    private static int transferInterval(ServerLevel level, List<CableBlockEntity> network) {
        int strength = 0;
        for (CableBlockEntity cable : network) for (Direction d : Direction.values()) if (CableBlock.isConnected(cable.getBlockState(), d) && level.getBlockEntity(cable.getBlockPos().relative(d)) instanceof BreezeHouseBlockEntity breeze) strength = Math.max(strength, breeze.getStrength());
        // Uses the strongest adjacent breeze house. Strength 0 or less gives 40 ticks, 4 gives 30,
        // and 8 or more gives 20, the lower bound.
        return (strength <= 0 ? 4 : Math.max(2, 4 - (strength / 4))) * 10;
    }

    /**
     * Shared by every network: written by the last successful move and read by showTransfer in the
     * same tick.
     */
    private static ItemStack LAST_ITEM = ItemStack.EMPTY;
    private static Fluid LAST_FLUID = Fluids.EMPTY;

    private static boolean moveItem(ServerLevel level, Endpoint input, Endpoint output) {
        IItemHandler source = level.getCapability(Capabilities.ItemHandler.BLOCK, input.pos, input.face.getOpposite());
        IItemHandler target = level.getCapability(Capabilities.ItemHandler.BLOCK, output.pos, output.face.getOpposite());
        if (source == null || target == null) return false;
        // The per-face amount of both endpoints limits the count, so the smaller setting wins.
        int max = Math.min(input.cable.getAmount(input.face), output.cable.getAmount(output.face));
        // Tries source slots in order and moves from the first slot that passes the filter and
        // fits. If max is 8, the slot holds 5 and the target accepts 3, then 3 are extracted.
        for (int s = 0; s < source.getSlots(); s++) {
            ItemStack simulated = source.extractItem(s, max, true);
            if (simulated.isEmpty() || !matches(output.cable.outputMemory(output.face), simulated, level)) continue;
            ItemStack rem = simulated.copy();
            // Spreads the simulated stack across target slots to learn how much fits in total
            // before extracting for real.
            for (int t = 0; t < target.getSlots() && !rem.isEmpty(); t++) rem = target.insertItem(t, rem, true);
            int accepted = simulated.getCount() - rem.getCount();
            if (accepted <= 0) continue;
            ItemStack extracted = source.extractItem(s, accepted, false);
            for (int t = 0; t < target.getSlots() && !extracted.isEmpty(); t++) extracted = target.insertItem(t, extracted, false);
            LAST_ITEM = simulated.copyWithCount(1);
            LAST_FLUID = Fluids.EMPTY;
            return true;
        }
        return false;
    }

    private static boolean matches(ItemStack memory, ItemStack candidate, ServerLevel level) {
        // Anything that is not an item memory, an empty slot included, lets every item through.
        if (!memory.is(ModItems.ITEM_MEMORY.get())) return true;
        boolean listed = ItemMemoryItem.getStoredItems(memory, level.registryAccess()).stream().anyMatch(s -> !s.isEmpty() && ItemStack.isSameItemSameComponents(s, candidate));
        // A whitelist passes listed items and a blacklist passes unlisted ones; comparing the two
        // booleans covers both cases.
        return ItemMemoryItem.isWhitelist(memory) == listed;
    }

    private static boolean moveFluid(ServerLevel level, Endpoint input, Endpoint output) {
        IFluidHandler source = level.getCapability(Capabilities.FluidHandler.BLOCK, input.pos, input.face.getOpposite());
        IFluidHandler target = level.getCapability(Capabilities.FluidHandler.BLOCK, output.pos, output.face.getOpposite());
        if (source == null || target == null) return false;
        int max = Math.min(input.cable.getAmount(input.face), output.cable.getAmount(output.face));
        FluidStack simulated = source.drain(max, IFluidHandler.FluidAction.SIMULATE);
        if (simulated.isEmpty()) return false;
        int accepted = target.fill(simulated, IFluidHandler.FluidAction.SIMULATE);
        if (accepted <= 0) return false;
        // Drains only what the target said it would accept, then fills with the fluid that was
        // actually drained.
        FluidStack drained = source.drain(Math.min(accepted, simulated.getAmount()), IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return false;
        target.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        LAST_ITEM = ItemStack.EMPTY;
        LAST_FLUID = drained.getFluid();
        return true;
    }

    private static List<CableBlockEntity> network(ServerLevel level, CableBlockEntity start) {
        List<CableBlockEntity> result = new ArrayList<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        q.add(start.getBlockPos());
        while (!q.isEmpty() && result.size() < MAX_CABLES) {
            BlockPos p = q.removeFirst();
            // The seen check runs here, so duplicate queue entries are dropped. Cables of the
            // other kind are marked seen but not added and not expanded.
            if (!seen.add(p) || !(level.getBlockEntity(p) instanceof CableBlockEntity c) || c.isFluidCable() != start.isFluidCable()) continue;
            result.add(c);
            for (Direction d : Direction.values()) if (CableBlock.isConnected(c.getBlockState(), d)) {
                BlockPos n = p.relative(d);
                BlockState ns = level.getBlockState(n);
                // Both cables must be connected toward each other for the neighbour to join.
                if (ns.getBlock() instanceof CableBlock && CableBlock.isConnected(ns, d.getOpposite())) q.add(n);
            }
        }
        return result;
    }

    /**
     * An outer face of a cable, with pos being the block next to that face, which is the block the
     * capabilities are read from.
     */
    private record Endpoint(CableBlockEntity cable, Direction face, BlockPos pos) {
    }
}
