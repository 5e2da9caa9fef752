/*
 * Bundles the server, level and the world's id, name, slot, chunk radius and centre, and passes
 * them to each trait hook.
 */
package com.oblelix.world.trait;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public record WorldHouseTraitContext(
        MinecraftServer server,
        ServerLevel level,
        UUID worldId,
        String worldName,
        int slot,
        int radiusChunks,
        BlockPos center) {
}
