/*
 * Keeps, for each running server, the set of block entities that share a network key, plus per-key
 * buffers that move fluid, items and rotation between them. Endpoints register and unregister by
 * dimension and position. find resolves them to loaded, linked block entities and prunes entries
 * that no longer match. Fluid goes through a shared tank of at most 5000, items through five
 * slots, and a rotation speed lapses once it is more than two ticks old. Every public method is
 * synchronized on the class. Each map entry is removed as it empties, so per-server and per-key
 * entries exist only while in use.
 */
package com.oblelix.util;

import com.oblelix.blockentity.EnderHouseBlockEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class EnderHouseRuntimeNetwork {
    public static final int ITEM_TRANSIT_SLOTS = 5;

    private static final int FLUID_TRANSIT_CAPACITY = 5000;
    /**
     * All four maps are nested the same way: server, then network key, then data. Weak keys let a
     * server's entries be collected once nothing else holds that server.
     */
    private static final Map<MinecraftServer, Map<String, Set<Endpoint>>> NETWORKS = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<String, FluidStack>> FLUID_TRANSIT = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<String, ItemStack[]>> ITEM_TRANSIT = new WeakHashMap<>();
    private static final Map<MinecraftServer, Map<String, RotationState>> ROTATION_TRANSIT = new WeakHashMap<>();

    private EnderHouseRuntimeNetwork() {
    }

    public static synchronized void register(MinecraftServer server, String key, ResourceKey<Level> dimension, BlockPos pos) {
        // The position is stored immutable because a mutable position changed after insertion
        // would break HashSet lookups.
        NETWORKS.computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> new HashSet<>())
                .add(new Endpoint(dimension, pos.immutable()));
    }

    public static synchronized void unregister(MinecraftServer server, String key, ResourceKey<Level> dimension, BlockPos pos) {
        Map<String, Set<Endpoint>> byKey = NETWORKS.get(server);
        if (byKey == null) {
            return;
        }
        Set<Endpoint> endpoints = byKey.get(key);
        if (endpoints == null) {
            return;
        }
        // Endpoint equality compares dimension and coordinates, so the position passed here need
        // not be the instance that was stored.
        endpoints.remove(new Endpoint(dimension, pos));
        if (endpoints.isEmpty()) {
            byKey.remove(key);
        }
        if (byKey.isEmpty()) {
            NETWORKS.remove(server);
        }
        // Once a key has no endpoints left, its buffered fluid, items and rotation are discarded.
        // byKey is still a local variable here, so this check works even after the map was dropped
        // from NETWORKS.
        if (!byKey.containsKey(key)) {
            Map<String, FluidStack> transit = FLUID_TRANSIT.get(server);
            if (transit != null) {
                transit.remove(key);
                if (transit.isEmpty()) {
                    FLUID_TRANSIT.remove(server);
                }
            }
            Map<String, ItemStack[]> itemTransit = ITEM_TRANSIT.get(server);
            if (itemTransit != null) {
                itemTransit.remove(key);
                if (itemTransit.isEmpty()) {
                    ITEM_TRANSIT.remove(server);
                }
            }
            Map<String, RotationState> rotationTransit = ROTATION_TRANSIT.get(server);
            if (rotationTransit != null) {
                rotationTransit.remove(key);
                if (rotationTransit.isEmpty()) {
                    ROTATION_TRANSIT.remove(server);
                }
            }
        }
    }

    public static synchronized List<EnderHouseBlockEntity> find(MinecraftServer server, String key) {
        Map<String, Set<Endpoint>> byKey = NETWORKS.get(server);
        if (byKey == null) {
            return List.of();
        }
        Set<Endpoint> endpoints = byKey.get(key);
        if (endpoints == null || endpoints.isEmpty()) {
            return List.of();
        }
        List<EnderHouseBlockEntity> result = new ArrayList<>();
        // Endpoints in a missing dimension are pruned. Those in unloaded chunks are kept but not
        // returned. Those whose block entity is no longer a linked house with this key are pruned.
        endpoints.removeIf(endpoint -> {
            ServerLevel level = server.getLevel(endpoint.dimension());
            if (level == null) {
                return true;
            }
            if (!level.isLoaded(endpoint.pos())) {
                return false;
            }
            BlockEntity blockEntity = level.getBlockEntity(endpoint.pos());
            if (blockEntity instanceof EnderHouseBlockEntity house && house.hasLink() && key.equals(house.getNetworkKey())) {
                result.add(house);
                return false;
            }
            return true;
        });
        if (endpoints.isEmpty()) {
            byKey.remove(key);
        }
        if (byKey.isEmpty()) {
            NETWORKS.remove(server);
        }
        // Sorting by dimension id and then by packed position gives callers a stable order
        // whatever the HashSet iteration order is.
        result.sort((left, right) -> {
            int dimensionCompare = left.getLevel().dimension().location().toString()
                    .compareTo(right.getLevel().dimension().location().toString());
            return dimensionCompare != 0 ? dimensionCompare : Long.compare(left.getBlockPos().asLong(), right.getBlockPos().asLong());
        });
        return result;
    }

    public static synchronized int fillFluid(MinecraftServer server, String key, Direction inputFace, FluidStack offered, IFluidHandler.FluidAction action) {
        // Fluid is accepted only if some endpoint has an output face. hasAnyOutput calls find,
        // which can prune endpoints; Java's reentrant monitor allows that nested synchronized
        // call.
        if (offered.isEmpty() || !hasAnyOutput(server, key)) {
            return 0;
        }
        Map<String, FluidStack> transit = FLUID_TRANSIT.computeIfAbsent(server, ignored -> new HashMap<>());
        FluidStack stored = transit.getOrDefault(key, FluidStack.EMPTY);
        // The buffer holds one fluid with one set of components at a time.
        if (!stored.isEmpty() && !FluidStack.isSameFluidSameComponents(stored, offered)) {
            return 0;
        }
        // For example, with 4200 stored and 1000 offered, 800 is accepted.
        int accepted = Math.min(offered.getAmount(), FLUID_TRANSIT_CAPACITY - stored.getAmount());
        if (accepted <= 0 || action.simulate()) {
            return Math.max(0, accepted);
        }
        if (stored.isEmpty()) {
            // A copy is stored, so the caller's stack is not kept in the buffer.
            transit.put(key, offered.copyWithAmount(accepted));
        } else {
            stored.grow(accepted);
        }
        return accepted;
    }

    public static synchronized FluidStack drainFluid(MinecraftServer server, String key, Direction outputFace, int maximum, FluidStack requested, IFluidHandler.FluidAction action) {
        if (maximum <= 0) {
            return FluidStack.EMPTY;
        }
        Map<String, FluidStack> transit = FLUID_TRANSIT.get(server);
        if (transit == null) {
            return FluidStack.EMPTY;
        }
        FluidStack stored = transit.getOrDefault(key, FluidStack.EMPTY);
        // An empty requested stack matches whatever fluid is stored.
        if (stored.isEmpty() || (!requested.isEmpty() && !FluidStack.isSameFluidSameComponents(stored, requested))) {
            return FluidStack.EMPTY;
        }
        // For example, with 300 stored and a maximum of 1000, 300 is drained and the key's entry
        // is removed when executing.
        int drainedAmount = Math.min(maximum, stored.getAmount());
        FluidStack drained = stored.copyWithAmount(drainedAmount);
        if (action.execute()) {
            stored.shrink(drainedAmount);
            if (stored.isEmpty()) {
                transit.remove(key);
                if (transit.isEmpty()) {
                    FLUID_TRANSIT.remove(server);
                }
            }
        }
        return drained;
    }

    public static synchronized ItemStack getItem(MinecraftServer server, String key, int slot) {
        if (slot < 0 || slot >= ITEM_TRANSIT_SLOTS) {
            return ItemStack.EMPTY;
        }
        Map<String, ItemStack[]> byKey = ITEM_TRANSIT.get(server);
        if (byKey == null) {
            return ItemStack.EMPTY;
        }
        ItemStack[] slots = byKey.get(key);
        // A copy is returned, so callers cannot change the buffer through the result.
        return slots == null || slots[slot].isEmpty() ? ItemStack.EMPTY : slots[slot].copy();
    }

    public static synchronized ItemStack insertItem(MinecraftServer server, String key, int slot, ItemStack offered, boolean simulate) {
        if (slot < 0 || slot >= ITEM_TRANSIT_SLOTS || offered.isEmpty()) {
            return offered;
        }
        ItemStack[] slots = ITEM_TRANSIT
                .computeIfAbsent(server, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> emptyItemSlots());
        ItemStack stored = slots[slot];
        if (!stored.isEmpty() && !ItemStack.isSameItemSameComponents(stored, offered)) {
            return offered;
        }
        // The stack-size limit comes from the stored stack if there is one. For example, with 60
        // stored, a limit of 64 and 10 offered, 4 are accepted and a remainder of 6 is returned.
        int limit = stored.isEmpty() ? offered.getMaxStackSize() : stored.getMaxStackSize();
        int accepted = Math.min(offered.getCount(), limit - stored.getCount());
        if (accepted <= 0) {
            return offered;
        }
        if (!simulate) {
            if (stored.isEmpty()) {
                slots[slot] = offered.copyWithCount(accepted);
            } else {
                stored.grow(accepted);
            }
        }
        // An offer taken whole returns EMPTY; otherwise a new stack holds what was not accepted.
        if (accepted == offered.getCount()) {
            return ItemStack.EMPTY;
        }
        ItemStack remainder = offered.copy();
        remainder.shrink(accepted);
        return remainder;
    }

    public static synchronized ItemStack extractItem(MinecraftServer server, String key, int slot, int maximum, boolean simulate) {
        if (slot < 0 || slot >= ITEM_TRANSIT_SLOTS || maximum <= 0) {
            return ItemStack.EMPTY;
        }
        Map<String, ItemStack[]> byKey = ITEM_TRANSIT.get(server);
        if (byKey == null) {
            return ItemStack.EMPTY;
        }
        ItemStack[] slots = byKey.get(key);
        if (slots == null || slots[slot].isEmpty()) {
            return ItemStack.EMPTY;
        }
        // For example, with 20 in the slot and a maximum of 64, all 20 are extracted.
        int extracted = Math.min(maximum, slots[slot].getCount());
        ItemStack result = slots[slot].copyWithCount(extracted);
        if (!simulate) {
            slots[slot].shrink(extracted);
            if (slots[slot].isEmpty()) {
                // A slot that has been shrunk to nothing is reset to the shared EMPTY stack.
                slots[slot] = ItemStack.EMPTY;
            }
            // The buffer is dropped once all five slots are empty.
            removeEmptyItemBuffer(server, key, byKey, slots);
        }
        return result;
    }

    public static synchronized void setItem(MinecraftServer server, String key, int slot, ItemStack stack) {
        if (slot < 0 || slot >= ITEM_TRANSIT_SLOTS) {
            return;
        }
        Map<String, ItemStack[]> byKey = ITEM_TRANSIT.computeIfAbsent(server, ignored -> new HashMap<>());
        ItemStack[] slots = byKey.computeIfAbsent(key, ignored -> emptyItemSlots());
        // Counts above the stack size are clamped. For example, 100 of an item that stacks to 64
        // stores 64.
        slots[slot] = stack.isEmpty()
                ? ItemStack.EMPTY
                : stack.copyWithCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
        removeEmptyItemBuffer(server, key, byKey, slots);
    }

    private static ItemStack[] emptyItemSlots() {
        ItemStack[] slots = new ItemStack[ITEM_TRANSIT_SLOTS];
        Arrays.fill(slots, ItemStack.EMPTY);
        return slots;
    }

    private static void removeEmptyItemBuffer(MinecraftServer server, String key, Map<String, ItemStack[]> byKey, ItemStack[] slots) {
        // If any slot still holds items, the buffer is kept.
        for (ItemStack stack : slots) {
            if (!stack.isEmpty()) {
                return;
            }
        }
        byKey.remove(key);
        if (byKey.isEmpty()) {
            ITEM_TRANSIT.remove(server);
        }
    }

    public static synchronized void publishRotation(MinecraftServer server, String key, float speed, long gameTime) {
        // Non-finite and zero speeds are ignored, so a stopped source shows up only when its last
        // speed lapses in getRotation.
        if (!Float.isFinite(speed) || speed == 0.0F) {
            return;
        }
        Map<String, RotationState> byKey = ROTATION_TRANSIT.computeIfAbsent(server, ignored -> new HashMap<>());
        RotationState current = byKey.get(key);
        // Within one tick the speed with the largest magnitude wins. A publish from any other tick
        // replaces the stored state outright.
        if (current == null || current.gameTime() != gameTime || Math.abs(speed) > Math.abs(current.speed())) {
            byKey.put(key, new RotationState(speed, gameTime));
        }
    }

    public static synchronized float getRotation(MinecraftServer server, String key, long gameTime) {
        Map<String, RotationState> byKey = ROTATION_TRANSIT.get(server);
        if (byKey == null) {
            return 0.0F;
        }
        RotationState state = byKey.get(key);
        // A published speed counts as stale once it is more than two ticks old.
        if (state == null || gameTime - state.gameTime() > 2L) {
            // For example, a speed published at tick 100 is still returned at tick 102. At tick
            // 103 the entry is removed and 0 is returned.
            byKey.remove(key);
            if (byKey.isEmpty()) {
                ROTATION_TRANSIT.remove(server);
            }
            return 0.0F;
        }
        return state.speed();
    }

    private static boolean hasAnyOutput(MinecraftServer server, String key) {
        for (EnderHouseBlockEntity endpoint : find(server, key)) {
            // The result is true if any found endpoint allows fluid output on any of the six
            // faces.
            for (Direction face : Direction.values()) {
                if (endpoint.allowsFluidOutputFace(face)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Record equality makes duplicate registrations of the same place collapse into one set entry.
     */
    private record Endpoint(ResourceKey<Level> dimension, BlockPos pos) {
    }

    private record RotationState(float speed, long gameTime) {
    }
}
