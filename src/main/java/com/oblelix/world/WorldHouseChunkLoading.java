/*
 * Decides which chunks player tickets may load and which chunks a player tracks while in a
 * world-house dimension. Each DistanceManager must first be paired with its ServerLevel through
 * register; allowPlayerTicket looks that pairing up and allows every ticket for a manager it does
 * not know. The map is weak and synchronized, so a pairing disappears once its DistanceManager is
 * collected. Both checks read slot data from WorldHouseSavedData.
 */
package com.oblelix.world;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class WorldHouseChunkLoading {
   /**
    * Keyed by DistanceManager because allowPlayerTicket receives only the manager, not the level.
    */
   private static final Map<DistanceManager, ServerLevel> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

   private WorldHouseChunkLoading() {
   }

   public static void register(DistanceManager distanceManager, ServerLevel level) {
      LEVELS.put(distanceManager, level);
   }

   /**
    * Outside the world dimension the ticket is allowed. Inside it, the chunk must fall in a slot
    * (a negative slot is refused) whose saved entry uses this dimension.
    */
   public static boolean allowPlayerTicket(DistanceManager distanceManager, long packedChunkPos) {
      ServerLevel level = LEVELS.get(distanceManager);
      if (level == null || !WorldHouseManager.isWorldDimension(level.dimension())) {
         return true;
      }

      ChunkPos chunkPos = new ChunkPos(packedChunkPos);
      int slot = WorldHouseManager.slotContainingChunk(level.getServer(), chunkPos.x, chunkPos.z);
      WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(level.getServer()).entryForSlot(slot);
      return slot >= 0 && WorldHouseManager.entryUsesDimension(entry, level.dimension());
   }

   /**
    * With no active slot the player tracks nothing. Otherwise the bounds span 2 × radius chunks
    * per axis around the slot centre: centre 0 and radius 5 give -5 and 4.
    */
   public static ChunkTrackingView trackingView(ServerPlayer player, ChunkTrackingView vanillaView) {
      if (!WorldHouseManager.isWorldDimension(player.level().dimension())) {
         return vanillaView;
      }

      Integer slot = WorldHouseManager.getActiveSlot(player);
      if (slot == null) {
         return ChunkTrackingView.EMPTY;
      }

      int centerX = WorldHouseManager.centerChunkX(slot);
      int centerZ = WorldHouseManager.centerChunkZ(slot);
      int radius = WorldHouseSavedData.get(player.server).radiusForSlot(slot);
      return new WorldHouseChunkTrackingView(centerX - radius, centerX + radius - 1, centerZ - radius, centerZ + radius - 1);
   }
}
