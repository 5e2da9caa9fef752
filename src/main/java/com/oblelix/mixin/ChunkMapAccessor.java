/*
 * Mixin invoker interface that lets mod code call ChunkMap's private tracking-view method on a
 * ServerPlayer through a prefixed name.
 */
package com.oblelix.mixin;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes ChunkMap's chunk tracking view update for a player. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    @Invoker("applyChunkTrackingView")
    void oblelix$applyChunkTrackingView(ServerPlayer player, ChunkTrackingView view);
}
