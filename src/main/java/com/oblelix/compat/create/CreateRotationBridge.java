/*
 * Links the kinetic blocks touching the rotation faces of every Ender House that shares one
 * network key, so rotation entering at one house comes out at the others. refresh first scans each
 * house for kinetic neighbours whose shaft points at it. It publishes the speed of any neighbour
 * this bridge is not driving for that key, then reads back the network speed and forces it onto
 * every other neighbour. Forced speeds live in DRIVEN. getVirtualSpeed and
 * getVirtualStressCapacity read that map, and later refreshes use it to tell real sources from
 * driven blocks and to release blocks that are no longer adjacent.
 */
package com.oblelix.compat.create;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.util.EnderHouseRuntimeNetwork;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mechanical power gateway for a connected set of Ender Houses.
 */
public final class CreateRotationBridge {
    /**
     * Stress capacity reported for any block the bridge currently drives; every other block
     * reports zero.
     */
    private static final float VIRTUAL_STRESS_CAPACITY = 16384.0F;
    /**
     * Network key and speed last forced onto each block; weak keys let an entry vanish once
     * nothing else references its block entity.
     */
    private static final Map<KineticBlockEntity, DriveState> DRIVEN = new WeakHashMap<>();

    private CreateRotationBridge() {}

    public static void refresh(MinecraftServer server, String networkKey) {
        Map<KineticBlockEntity, Direction> kineticNeighbours = new IdentityHashMap<>();
        Set<KineticBlockEntity> externalSources = Collections.newSetFromMap(new IdentityHashMap<>());
        // The overworld clock is shared by all houses whatever their dimension, so publishing and
        // reading the network rotation use one time base.
        long gameTime = server.overworld().getGameTime();
        for (EnderHouseBlockEntity house : EnderHouseRuntimeNetwork.find(server, networkKey)) {
            if (!(house.getLevel() instanceof ServerLevel level)) continue;
            for (Direction localFace : Direction.values()) {
                if (!house.isRotationFace(localFace)) continue;
                Direction worldFace = house.getWorldFace(localFace);
                BlockEntity neighbour = level.getBlockEntity(house.getBlockPos().relative(worldFace));
                if (!(neighbour instanceof KineticBlockEntity kinetic)
                        || !hasShaftTowardHouse(level, kinetic, worldFace.getOpposite())) continue;
                kineticNeighbours.put(kinetic, worldFace);
                DriveState driven = DRIVEN.get(kinetic);
                // A neighbour is a real source when the bridge never drove it, drives it for
                // another key, or it has its own source; otherwise its speed is only our output,
                // and publishing it would feed the network back to itself.
                boolean externallyDriven = driven == null
                        || !driven.networkKey().equals(networkKey)
                        || kinetic.hasSource();
                if (!externallyDriven) continue;
                // Speed is taken relative to the face it enters through, the same conversion used
                // when the network speed is pushed back out.
                float speed = KineticBlockEntity.convertToDirection(kinetic.getTheoreticalSpeed(), worldFace);
                // A stopped neighbour publishes nothing and stays eligible to be driven in the
                // second loop.
                if (speed != 0.0F) {
                    EnderHouseRuntimeNetwork.publishRotation(server, networkKey, speed, gameTime);
                    externalSources.add(kinetic);
                }
            }
        }
        float networkSpeed = EnderHouseRuntimeNetwork.getRotation(server, networkKey, gameTime);
        for (Map.Entry<KineticBlockEntity, Direction> connection : kineticNeighbours.entrySet()) {
            KineticBlockEntity kinetic = connection.getKey();
            // Sources keep their own speed; overwriting them would replace the rotation that feeds
            // the network.
            if (externalSources.contains(kinetic)) continue;
            float directedSpeed = KineticBlockEntity.convertToDirection(networkSpeed, connection.getValue());
            applyVirtualSpeed(kinetic, networkKey, directedSpeed);
        }
        // Iterates a copy because clearVirtualSpeed removes entries from DRIVEN. Blocks driven for
        // this key but not found next to a house this call are released.
        for (Map.Entry<KineticBlockEntity, DriveState> entry : Set.copyOf(DRIVEN.entrySet())) {
            if (entry.getValue().networkKey().equals(networkKey)
                    && !kineticNeighbours.containsKey(entry.getKey())) {
                clearVirtualSpeed(entry.getKey());
            }
        }
    }

    public static float getVirtualSpeed(KineticBlockEntity kinetic) {
        DriveState state = DRIVEN.get(kinetic);
        return state == null ? 0.0F : state.speed();
    }

    public static float getVirtualStressCapacity(KineticBlockEntity kinetic) {
        return DRIVEN.containsKey(kinetic) ? VIRTUAL_STRESS_CAPACITY : 0.0F;
    }

    private static boolean hasShaftTowardHouse(
            ServerLevel level, KineticBlockEntity kinetic, Direction towardHouse) {
        BlockState state = kinetic.getBlockState();
        return state.getBlock() instanceof IRotate rotate
                && rotate.hasShaftTowards(level, kinetic.getBlockPos(), state, towardHouse);
    }

    private static void applyVirtualSpeed(
            KineticBlockEntity kinetic, String networkKey, float speed) {
        DriveState previous = DRIVEN.get(kinetic);
        if (speed == 0.0F) {
            if (previous != null && previous.networkKey().equals(networkKey)) {
                clearVirtualSpeed(kinetic);
            }
            return;
        }
        // Skips when nothing changed, including the block still spinning at the recorded speed, so
        // a block whose speed was changed elsewhere is rewritten.
        if (previous != null
                && previous.networkKey().equals(networkKey)
                && previous.speed() == speed
                && kinetic.getTheoreticalSpeed() == speed) {
            return;
        }
        // Read before detaching so onSpeedChanged receives the old speed.
        float previousSpeed = kinetic.getTheoreticalSpeed();
        // The block is detached, given its new speed and a network id taken from its own position,
        // then reattached, so the kinetic network is rebuilt around the new values.
        kinetic.detachKinetics();
        kinetic.removeSource();
        // Recorded before setSpeed and attachKinetics run, so the entry already exists while those
        // calls execute.
        DRIVEN.put(kinetic, new DriveState(networkKey, speed));
        kinetic.setSpeed(speed);
        kinetic.setNetwork(kinetic.getBlockPos().asLong());
        kinetic.attachKinetics();
        kinetic.onSpeedChanged(previousSpeed);
        kinetic.setChanged();
        kinetic.sendData();
    }

    private static void clearVirtualSpeed(KineticBlockEntity kinetic) {
        // Nothing to undo if the bridge never drove this block; a removed block entity only loses
        // its entry.
        if (DRIVEN.remove(kinetic) == null || kinetic.isRemoved()) return;
        kinetic.detachKinetics();
        kinetic.removeSource();
        kinetic.setSpeed(0.0F);
        // Clears the position-based network id set by applyVirtualSpeed.
        kinetic.setNetwork(null);
        kinetic.attachKinetics();
        kinetic.setChanged();
        kinetic.sendData();
    }

    private record DriveState(String networkKey, float speed) {}
}
