/*
 * Keeps the persistent registry of named worlds, stored once in the overworld's data storage. Each
 * WorldEntry holds a slot, radius, traits, dimension, spawn height, a prepared flag and the set of
 * house IDs that use it. An entry is removed when its last house detaches. Separate per-player
 * travel records hold a slot and a return position. Every mutation calls setDirty so the data is
 * written through save, and load rebuilds the maps while skipping malformed records.
 */
package com.oblelix.world;

import com.oblelix.world.trait.WorldHouseTraitRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldHouseSavedData extends SavedData {
   private static final String NAME = "oblelix_worlds";
   /**
    * Slot handed to the next create call. registerExisting raises it past any slot it is given, so
    * later creates do not reuse that slot.
    */
   private int nextSlot;
   /**
    * Keys are always normalized names, and find normalizes its argument, so " Foo " and "Foo"
    * reach the same entry. Letter case is kept.
    */
   private final Map<String, WorldEntry> worlds = new HashMap<>();
   private final Map<UUID, PlayerTravel> playerTravels = new HashMap<>();

   /**
    * Always read from the overworld, so every dimension shares one instance. The factory builds an
    * empty instance when nothing is stored and otherwise uses load, with no data-fix type.
    */
   public static WorldHouseSavedData get(MinecraftServer server) {
      return server.overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(WorldHouseSavedData::new, WorldHouseSavedData::load, null), NAME);
   }

   public WorldEntry find(String name) {
      return this.worlds.get(normalizeName(name));
   }

   /**
    * If the name is empty after normalization, a random six-digit name is used. The slot is taken
    * from nextSlot, which is then incremented.
    */
   public WorldEntry create(String name, UUID houseId, int radiusChunks, Collection<ResourceLocation> traitIds) {
      String normalized = normalizeName(name);
      if (normalized.isEmpty()) {
         normalized = this.createRandomNumericName();
      }

      WorldEntry entry = new WorldEntry(normalized, UUID.randomUUID(), this.nextSlot++, 0, WorldHouseManager.normalizeRadius(radiusChunks),
            traitIds, WorldHouseTraitRegistry.dimensionFor(traitIds), false);
      entry.houseIds.add(houseId);
      this.worlds.put(normalized, entry);
      this.setDirty();
      return entry;
   }

   /**
    * Marks dirty only when the house ID was not already attached.
    */
   public void attach(WorldEntry entry, UUID houseId) {
      if (entry.houseIds.add(houseId)) {
         this.setDirty();
      }
   }

   /**
    * When the name matches an entry with the same worldId, the house is simply attached. If the
    * name is empty, or is taken by a different world (including when worldId is null), a random
    * name is chosen so the existing entry is kept. A null worldId becomes a fresh UUID. The new
    * entry has no traits, uses the default dimension and starts as prepared.
    */
   public WorldEntry registerExisting(String requestedName, UUID worldId, int requestedSlot, int spawnY, int radiusChunks, UUID houseId) {
      String normalized = normalizeName(requestedName);
      WorldEntry existing = normalized.isEmpty() ? null : this.worlds.get(normalized);
      if (existing != null && existing.worldId.equals(worldId)) {
         this.attach(existing, houseId);
         return existing;
      }

      if (normalized.isEmpty() || existing != null) {
         normalized = this.createRandomNumericName();
      }

      WorldEntry entry = new WorldEntry(normalized, worldId == null ? UUID.randomUUID() : worldId, requestedSlot, spawnY,
            WorldHouseManager.normalizeRadius(radiusChunks), Set.of(), WorldHouseManager.DIMENSION.location(), true);
      entry.houseIds.add(houseId);
      this.worlds.put(normalized, entry);
      // Example: with nextSlot 3 and requestedSlot 7, nextSlot becomes 8.
      this.nextSlot = Math.max(this.nextSlot, requestedSlot + 1);
      this.setDirty();
      return entry;
   }

   /**
    * Returns true when no entry remains under the name, either because it never existed or because
    * this was its last house. Returns false while other houses still reference it.
    */
   public boolean detach(String name, UUID houseId) {
      WorldEntry entry = this.find(name);
      if (entry == null) {
         return true;
      }

      entry.houseIds.remove(houseId);
      if (entry.houseIds.isEmpty()) {
         this.worlds.remove(entry.name);
         this.setDirty();
         return true;
      }

      // Marks dirty even when houseId was not in the set.
      this.setDirty();
      return false;
   }

   public void setSpawnY(WorldEntry entry, int spawnY) {
      entry.spawnY = spawnY;
      this.setDirty();
   }

   public void setPrepared(WorldEntry entry, boolean prepared) {
      if (entry.prepared != prepared) {
         entry.prepared = prepared;
         this.setDirty();
      }
   }

   /**
    * These slot lookups scan every entry linearly. If two entries share a slot, findFirst follows
    * HashMap iteration order.
    */
   public boolean isAllocated(int slot) {
      return this.worlds.values().stream().anyMatch(entry -> entry.slot == slot);
   }

   public int radiusForSlot(int slot) {
      // Falls back to 5 chunks when no entry holds the slot, the same default load uses when
      // RadiusChunks is absent.
      return this.worlds.values().stream().filter(entry -> entry.slot == slot).findFirst().map(WorldEntry::radiusChunks).orElse(5);
   }

   public WorldEntry entryForSlot(int slot) {
      return this.worlds.values().stream().filter(entry -> entry.slot == slot).findFirst().orElse(null);
   }

   public int registrationCount(String name) {
      WorldEntry entry = this.find(name);
      return entry == null ? 0 : entry.houseIds.size();
   }

   public void setPlayerTravel(UUID playerId, int slot, int radiusChunks, ResourceLocation returnDimension, double returnX, double returnY, double returnZ) {
      this.playerTravels.put(playerId, new PlayerTravel(slot, WorldHouseManager.normalizeRadius(radiusChunks), returnDimension, returnX, returnY, returnZ));
      this.setDirty();
   }

   public PlayerTravel getPlayerTravel(UUID playerId) {
      return this.playerTravels.get(playerId);
   }

   public void clearPlayerTravel(UUID playerId) {
      if (this.playerTravels.remove(playerId) != null) {
         this.setDirty();
      }
   }

   public static String normalizeName(String name) {
      if (name == null) {
         return "";
      }

      String normalized = name.strip().replaceAll("[\\p{Cntrl}]", "");
      return normalized.length() > 32 ? normalized.substring(0, 32) : normalized;
   }

   /**
    * Draws values from 100000 to 999999 and retries until the name is unused, so the result is
    * always six digits.
    */
   private String createRandomNumericName() {
      ThreadLocalRandom random = ThreadLocalRandom.current();
      String name;
      do {
         name = Integer.toString(random.nextInt(100000, 1000000));
      } while (this.worlds.containsKey(name));

      return name;
   }

   /**
    * Layout: NextSlot, a Worlds list of compounds with the entry fields plus Traits (strings) and
    * Houses (compounds with Id), and a PlayerTravels list keyed by Player UUID.
    */
   public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
      tag.putInt("NextSlot", this.nextSlot);
      ListTag list = new ListTag();
      for (WorldEntry entry : this.worlds.values()) {
         CompoundTag worldTag = new CompoundTag();
         worldTag.putString("Name", entry.name);
         worldTag.putUUID("WorldId", entry.worldId);
         worldTag.putInt("Slot", entry.slot);
         worldTag.putInt("SpawnY", entry.spawnY);
         worldTag.putInt("RadiusChunks", entry.radiusChunks);
         worldTag.putString("Dimension", entry.dimension.toString());
         worldTag.putBoolean("Prepared", entry.prepared);
         ListTag traitTags = new ListTag();
         for (ResourceLocation traitId : entry.traitIds) {
            traitTags.add(StringTag.valueOf(traitId.toString()));
         }

         worldTag.put("Traits", traitTags);
         ListTag houseTags = new ListTag();
         for (UUID houseId : entry.houseIds) {
            CompoundTag houseTag = new CompoundTag();
            houseTag.putUUID("Id", houseId);
            houseTags.add(houseTag);
         }

         worldTag.put("Houses", houseTags);
         list.add(worldTag);
      }

      tag.put("Worlds", list);
      ListTag travelList = new ListTag();
      for (Map.Entry<UUID, PlayerTravel> entry : this.playerTravels.entrySet()) {
         PlayerTravel travel = entry.getValue();
         CompoundTag travelTag = new CompoundTag();
         travelTag.putUUID("Player", entry.getKey());
         travelTag.putInt("Slot", travel.slot);
         travelTag.putInt("RadiusChunks", travel.radiusChunks);
         travelTag.putString("ReturnDimension", travel.returnDimension.toString());
         travelTag.putDouble("ReturnX", travel.returnX);
         travelTag.putDouble("ReturnY", travel.returnY);
         travelTag.putDouble("ReturnZ", travel.returnZ);
         travelList.add(travelTag);
      }

      tag.put("PlayerTravels", travelList);
      return tag;
   }

   private static WorldHouseSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
      WorldHouseSavedData data = new WorldHouseSavedData();
      data.nextSlot = tag.getInt("NextSlot");
      // Tag type 10 reads compound elements and 8 reads string elements. A missing list yields
      // nothing to iterate.
      ListTag list = tag.getList("Worlds", 10);
      for (int i = 0; i < list.size(); i++) {
         CompoundTag worldTag = list.getCompound(i);
         // The name is normalized again so the map key matches what find produces. Records with an
         // empty name or no WorldId are dropped.
         String name = normalizeName(worldTag.getString("Name"));
         if (!name.isEmpty() && worldTag.hasUUID("WorldId")) {
            int radiusChunks = worldTag.contains("RadiusChunks") ? worldTag.getInt("RadiusChunks") : 5;
            Set<ResourceLocation> traitIds = new HashSet<>();
            ListTag traitTags = worldTag.getList("Traits", 8);
            for (int traitIndex = 0; traitIndex < traitTags.size(); traitIndex++) {
               // A trait that fails to parse, or for which normalizeId gives null, is skipped.
               ResourceLocation traitId = WorldHouseTraitRegistry.normalizeId(ResourceLocation.tryParse(traitTags.getString(traitIndex)));
               if (traitId != null) {
                  traitIds.add(traitId);
               }
            }

            // An unparseable or missing dimension falls back to the default world-house dimension.
            ResourceLocation dimension = ResourceLocation.tryParse(worldTag.getString("Dimension"));
            if (dimension == null) {
               dimension = WorldHouseManager.DIMENSION.location();
            }

            // A record without a Prepared flag counts as prepared. Missing Slot or SpawnY read as
            // 0.
            WorldEntry entry = new WorldEntry(name, worldTag.getUUID("WorldId"), worldTag.getInt("Slot"), worldTag.getInt("SpawnY"),
                  WorldHouseManager.normalizeRadius(radiusChunks), traitIds, dimension,
                  !worldTag.contains("Prepared") || worldTag.getBoolean("Prepared"));
            ListTag houseTags = worldTag.getList("Houses", 10);
            for (int houseIndex = 0; houseIndex < houseTags.size(); houseIndex++) {
               CompoundTag houseTag = houseTags.getCompound(houseIndex);
               if (houseTag.hasUUID("Id")) {
                  entry.houseIds.add(houseTag.getUUID("Id"));
               }
            }

            data.worlds.put(name, entry);
         }
      }

      ListTag travelList = tag.getList("PlayerTravels", 10);
      for (int i = 0; i < travelList.size(); i++) {
         CompoundTag travelTag = travelList.getCompound(i);
         ResourceLocation returnDimension = ResourceLocation.tryParse(travelTag.getString("ReturnDimension"));
         // A travel record is kept only when it has a player UUID and a parseable return
         // dimension. The radius is normalized again on load.
         if (travelTag.hasUUID("Player") && returnDimension != null) {
            data.playerTravels.put(travelTag.getUUID("Player"),
                  new PlayerTravel(travelTag.getInt("Slot"), WorldHouseManager.normalizeRadius(travelTag.getInt("RadiusChunks")), returnDimension,
                        travelTag.getDouble("ReturnX"), travelTag.getDouble("ReturnY"), travelTag.getDouble("ReturnZ")));
         }
      }

      return data;
   }

   /**
    * Fields are changed only through the outer class, which marks the data dirty. The constructor
    * copies traitIds into a private set, and the traitIds accessor returns an immutable copy, so
    * callers cannot alter the stored traits.
    */
   public static final class WorldEntry {
      private final String name;
      private final UUID worldId;
      private final int slot;
      private int spawnY;
      private final int radiusChunks;
      private final Set<ResourceLocation> traitIds;
      private final ResourceLocation dimension;
      private boolean prepared;
      private final Set<UUID> houseIds = new HashSet<>();

      private WorldEntry(String name, UUID worldId, int slot, int spawnY, int radiusChunks, Collection<ResourceLocation> traitIds, ResourceLocation dimension, boolean prepared) {
         this.name = name;
         this.worldId = worldId;
         this.slot = slot;
         this.spawnY = spawnY;
         this.radiusChunks = radiusChunks;
         this.traitIds = new HashSet<>(traitIds);
         this.dimension = dimension;
         this.prepared = prepared;
      }

      public String name() {
         return this.name;
      }

      public UUID worldId() {
         return this.worldId;
      }

      public int slot() {
         return this.slot;
      }

      public int spawnY() {
         return this.spawnY;
      }

      public int radiusChunks() {
         return this.radiusChunks;
      }

      public Set<ResourceLocation> traitIds() {
         return Set.copyOf(this.traitIds);
      }

      public ResourceLocation dimension() {
         return this.dimension;
      }

      public boolean prepared() {
         return this.prepared;
      }
   }

   /**
    * The radius is normalized in setPlayerTravel and load before a record is built.
    */
   public record PlayerTravel(int slot, int radiusChunks, ResourceLocation returnDimension, double returnX, double returnY, double returnZ) {
   }
}
