/*
 * Manages private worlds that each occupy a square slot on a shared grid inside dedicated
 * dimensions, and ties them to house block entities. Creating or linking a house writes a world
 * entry into WorldHouseSavedData, builds a spawn platform with a return house, and queues a
 * background pass that force-loads the slot's chunks one per idle tick. Entering is refused until
 * that pass marks the entry prepared. Entering then records the return point in the player's
 * persistent data and in saved data, reference-counts forced chunk tickets per slot, and sends a
 * client-only border. Per-tick boundary checks rebuild lost travel data, run trait hooks and send
 * players home when they leave the slot's square, while deletion needs repeated presses within a
 * time window and first evicts anyone inside.
 */
package com.oblelix.world;

import com.oblelix.blockentity.WorldHouseBlockEntity;
import com.oblelix.mixin.ChunkMapAccessor;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModChunkTickets;
import com.oblelix.world.trait.WorldHouseTraitContext;
import com.oblelix.world.trait.WorldHouseTraitRegistry;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheCenterPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * All state is static. The per-server maps are weak-keyed on the server object, while PLAYER_SLOTS
 * and DELETE_CONFIRMATIONS are keyed by UUID alone and kept only in memory, so none of them
 * survives a restart.
 */
public final class WorldHouseManager {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.create(
        Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("oblelix", "world_house"));
    /**
     * Dimensions counted as private-world dimensions by getActiveSlot, boundary enforcement and
     * trait lookups; an entry's own dimension is checked separately through entryUsesDimension.
     */
    private static final Set<ResourceLocation> WORLD_DIMENSIONS = Set.of(
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_nether"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_end"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_flat"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village_plains"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village_desert"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village_savanna"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village_snowy"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village_taiga"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_village"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_fixed_day"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_fixed_night"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_fixed_clear"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_fixed_rain"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_fixed_thunder"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_no_mob_spawns"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_double_mob_cap"),
        ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_triple_ore_generation"));
    /**
     * Radii are in chunks; normalizeRadius accepts only 3, 5, 7 or 10 and maps anything else to
     * DEFAULT_RADIUS.
     */
    public static final int DEFAULT_RADIUS = 5;
    public static final int MAX_RADIUS = 10;
    /**
     * Slot centers are SPACING blocks (256 chunks) apart, and GRID_WIDTH slots fill one row before
     * the next row starts, so slot 1025 sits at block (4096, 0, 4096).
     */
    private static final int SPACING = 4096, GRID_WIDTH = 1024;
    /**
     * Keys in the player's persistent data. SLOT_TAG marks a player as travelling in a slot, and
     * clearTravelData removes every one of these keys together.
     */
    private static final String SLOT_TAG = "ObleLixWorldSlot";
    private static final String RADIUS_TAG = "ObleLixWorldRadius";
    private static final String RETURN_DIM_TAG = "ObleLixReturnDimension";
    private static final String RETURN_X_TAG = "ObleLixReturnX";
    private static final String RETURN_Y_TAG = "ObleLixReturnY";
    private static final String RETURN_Z_TAG = "ObleLixReturnZ";
    private static final String TRACKING_REFRESH_AT_TAG = "ObleLixTrackingRefreshAt";
    private static final String TRACKING_REFRESH_COUNT_TAG = "ObleLixTrackingRefreshCount";
    /**
     * Per server, how many players currently hold each slot's forced chunks. Tickets are set when
     * a count goes from 0 to 1 and cleared when it falls back to 0.
     */
    private static final Map<MinecraftServer, Map<Integer, Integer>> ACTIVE_SLOT_COUNTS = new WeakHashMap<>();
    /**
     * Per-server queue of worlds still being prepared; the queue is removed once it holds no
     * tasks.
     */
    private static final Map<MinecraftServer, PreparationQueue> PREPARATION_QUEUES = new WeakHashMap<>();
    /**
     * World ids whose preparation finished and whose forced chunks stay set with no player inside;
     * entering or deleting the world drops the id.
     */
    private static final Map<MinecraftServer, Set<UUID>> HELD_PREPARED_WORLDS = new WeakHashMap<>();

    /**
     * The slot whose chunk tickets each player currently holds a reference on. It is compared with
     * the persistent SLOT_TAG to detect when tickets must be taken again, for example after a
     * restart empties this map.
     */
    private static final Map<UUID, Integer> PLAYER_SLOTS = new HashMap<>();
    /**
     * Pending delete press counts, per player and house pair.
     */
    private static final Map<DeleteConfirmationKey, DeleteConfirmation> DELETE_CONFIRMATIONS = new HashMap<>();
    /**
     * Largest allowed gap in server ticks between consecutive delete presses; a longer gap
     * restarts the count at one.
     */
    private static final int DELETE_CONFIRMATION_TICKS = 100;

    private WorldHouseManager() {
    }

    /**
     * Gives the source house a world. A non-empty name that already exists only attaches the house
     * to that entry; any other name creates a new entry. Returns false for houses already
     * generated, for return houses and for houses without a valid villager. For a new world the
     * center chunk is loaded before the heightmap is read, so the height reflects generated
     * terrain.
     */
    public static boolean generate(ServerPlayer player, WorldHouseBlockEntity source, String name, int radius) {
        if (source.isGenerated() || source.isReturnHouse() || !source.hasValidVillager()) {
            return false;
        }
        WorldHouseSavedData data = WorldHouseSavedData.get(player.server);
        String cleanName = WorldHouseSavedData.normalizeName(name);
        WorldHouseSavedData.WorldEntry entry = cleanName.isEmpty() ? null : data.find(cleanName);
        if (entry != null) {
            data.attach(entry, source.getHouseId());
            source.finishGeneration(entry.name(), entry.worldId(), entry.slot(), entry.spawnY(), entry.radiusChunks());
            schedulePreparation(player.server, entry);
            return true;
        }
        // Traits are rolled from the overworld's random source only for a new world; reusing a
        // name keeps that entry's existing traits.
        Set<ResourceLocation> traitIds = WorldHouseTraitRegistry.roll(player.server.overworld().random);
        entry = data.create(cleanName, source.getHouseId(), radius, traitIds);
        ServerLevel level = levelForEntry(player.server, entry);
        // Undo the registration so the name does not stay attached to a world whose dimension is
        // not loaded.
        if (level == null) {
            data.detach(entry.name(), source.getHouseId());
            player.displayClientMessage(Component.translatable("message.oblelix.world_house.missing"), false);
            return false;
        }
        int slot = entry.slot();
        BlockPos center = center(slot);
        level.getChunk(center.getX() >> 4, center.getZ() >> 4);
        int height = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center.getX(), center.getZ());
        // A column with no usable ground, below the minimum build height plus 5, falls back to 64
        // above the minimum; a minimum of -64 gives height 0.
        if (height < level.getMinBuildHeight() + 5)
            height = level.getMinBuildHeight() + 64;
        // The spawn height is stored in the entry so that houses attaching later through the
        // existing-name path receive the same value.
        data.setSpawnY(entry, height);
        source.finishGeneration(entry.name(), entry.worldId(), slot, height, entry.radiusChunks());
        prepareSpawn(level, center, height, source, slot);
        WorldHouseTraitRegistry.worldCreated(entry.traitIds(), traitContext(level, entry));
        schedulePreparation(player.server, entry);
        return true;
    }

    /**
     * Links a house that has no world yet to the world of an already generated house, so both
     * share one entry and slot. Refuses a house paired with itself, return houses, a target house
     * with no world, and calls on the client side. The configured house is first reconciled with
     * saved data, and the link fails if the entry found by name carries a different world id.
     */
    public static boolean connect(WorldHouseBlockEntity unconfigured, WorldHouseBlockEntity configured) {
        if (unconfigured == configured || unconfigured.isGenerated() || unconfigured.isReturnHouse()
                || !unconfigured.hasValidVillager() || !configured.isGenerated() || configured.isReturnHouse()
                || !(unconfigured.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        ensureRegistered(configured);
        WorldHouseSavedData data = WorldHouseSavedData.get(level.getServer());
        WorldHouseSavedData.WorldEntry entry = data.find(configured.getWorldName());
        if (entry == null || !entry.worldId().equals(configured.getOrCreateWorldId())) {
            return false;
        }
        data.attach(entry, unconfigured.getHouseId());
        unconfigured.finishGeneration(entry.name(), entry.worldId(), entry.slot(), entry.spawnY(),
                entry.radiusChunks());
        schedulePreparation(level.getServer(), entry);
        return true;
    }

    /**
     * Unlinks the house. Players standing in the same slot are sent back first, then the house is
     * detached. Tickets, held status and trait deletion hooks are cleared only when detach reports
     * true, an entry was found and its level is loaded. The block entity is reset in every case
     * that passes the first guard.
     */
    public static void delete(WorldHouseBlockEntity house) {
        if (house.isReturnHouse() || !house.isGenerated()) {
            return;
        }
        ensureRegistered(house);
        int targetSlot = house.getWorldSlot();
        if (house.getLevel() instanceof ServerLevel origin) {
            WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(origin.getServer())
                    .find(house.getWorldName());
            ServerLevel targetLevel = entry == null ? null : levelForEntry(origin.getServer(), entry);
            if (targetLevel != null) {
                // The list is copied because returnToOrigin teleports players out of targetLevel
                // during the loop.
                for (ServerPlayer occupant : List.copyOf(targetLevel.players())) {
                    Integer occupantSlot = getActiveSlot(occupant);
                    // Only players in this slot are returned; other slots can share the same
                    // dimension.
                    if (occupantSlot != null && occupantSlot == targetSlot)
                        returnToOrigin(occupant);
                }
            }
        }
        if (house.getLevel() instanceof ServerLevel level) {
            WorldHouseSavedData data = WorldHouseSavedData.get(level.getServer());
            WorldHouseSavedData.WorldEntry entry = data.find(house.getWorldName());
            boolean removed = data.detach(house.getWorldName(), house.getHouseId());
            ServerLevel targetLevel = entry == null ? null : levelForEntry(level.getServer(), entry);
            if (removed && entry != null && targetLevel != null) {
                releaseEntryTickets(targetLevel, entry);
                Set<UUID> held = HELD_PREPARED_WORLDS.get(level.getServer());
                if (held != null)
                    held.remove(entry.worldId());
                WorldHouseTraitRegistry.worldDeleted(entry.traitIds(), traitContext(targetLevel, entry));
            }
        }
        house.resetGeneration();
    }

    /**
     * Counts delete presses for one player and house. A world with a single registration needs
     * three presses and is reported as completeDelete; a shared world needs two. Each press must
     * come within DELETE_CONFIRMATION_TICKS of the previous one. Example with three required:
     * presses at ticks 0, 50 and 120 return 2, then 1, then delete with 0. A press at tick 160
     * after the one at 50 would be 110 ticks late and restart at 1.
     */
    public static DeleteStatus requestDelete(ServerPlayer player, WorldHouseBlockEntity house) {
        if (house.isReturnHouse() || !house.isGenerated() || !(house.getLevel() instanceof ServerLevel origin)) {
            return new DeleteStatus(0, false, false);
        }
        ensureRegistered(house);
        DeleteConfirmationKey key = new DeleteConfirmationKey(player.getUUID(), house.getHouseId());
        WorldHouseSavedData data = WorldHouseSavedData.get(origin.getServer());
        // Clamped to at least one, so a world with no counted registrations is still treated as
        // the sole registration.
        int registrationCount = Math.max(1, data.registrationCount(house.getWorldName()));
        boolean capturedVillager = registrationCount == 1;
        int requiredPresses = capturedVillager ? 3 : 2;

        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(origin.getServer())
                .find(house.getWorldName());
        ServerLevel targetLevel = entry == null ? null : levelForEntry(origin.getServer(), entry);
        List<ServerPlayer> occupants = targetLevel == null ? List.of()
                : targetLevel.players().stream()
                        .filter(occupant -> Objects.equals(getActiveSlot(occupant), house.getWorldSlot())).toList();
        // An occupied world is never deleted. The pending count is discarded so presses start over
        // once the world is empty, and every online player is told who is inside.
        if (!occupants.isEmpty()) {
            DELETE_CONFIRMATIONS.remove(key);
            String names = occupants.stream()
                    .map(occupant -> occupant.getGameProfile().getName())
                    .collect(Collectors.joining(", "));
            origin.getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.oblelix.world_house.delete_occupied",
                            house.getWorldName(), names),
                    false);
            return new DeleteStatus(requiredPresses, capturedVillager, true);
        }

        int tick = origin.getServer().getTickCount();
        DeleteConfirmation previous = DELETE_CONFIRMATIONS.get(key);
        // A change in the required press count, for example another house registering in between,
        // also restarts the count at one.
        int presses = previous != null && previous.requiredPresses == requiredPresses
                && tick - previous.lastPressTick <= DELETE_CONFIRMATION_TICKS ? previous.presses + 1 : 1;

        if (presses < requiredPresses) {
            DELETE_CONFIRMATIONS.put(key, new DeleteConfirmation(presses, requiredPresses, tick));
            return new DeleteStatus(requiredPresses - presses, capturedVillager, false);
        }

        // Pending confirmations of every player for this house are cleared, so a stale count
        // cannot carry over to a later world on the same house.
        DELETE_CONFIRMATIONS.keySet().removeIf(candidate -> candidate.houseId.equals(house.getHouseId()));
        String removedName = house.getWorldName();
        delete(house);
        player.displayClientMessage(Component.translatable(
                "message.oblelix.world_house.delete_success", removedName), false);
        return new DeleteStatus(0, capturedVillager, false);
    }

    /**
     * Sends the player into the house's slot. An unprepared entry only requeues preparation and
     * returns with no message, so callers wait for isPreparationComplete to report true. The
     * return point is one block above the house and is written to both persistent data and saved
     * data, so restoreTravelData can rebuild it if the tags are lost.
     */
    public static void enter(ServerPlayer player, WorldHouseBlockEntity house) {
        if (!house.isGenerated() || house.getWorldSlot() < 0) {
            return;
        }
        ensureRegistered(house);
        int slot = house.getWorldSlot();
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(player.server).entryForSlot(slot);
        if (entry != null && !isEntryReady(player.server, entry)) {
            schedulePreparation(player.server, entry);
            return;
        }
        ServerLevel level = entry == null ? null : levelForEntry(player.server, entry);
        if (level == null) {
            player.displayClientMessage(Component.translatable("message.oblelix.world_house.missing"), false);
            return;
        }
        CompoundTag data = player.getPersistentData();
        data.putInt(SLOT_TAG, slot);
        data.putInt(RADIUS_TAG, house.getWorldRadius());
        data.putString(RETURN_DIM_TAG, player.level().dimension().location().toString());
        data.putDouble(RETURN_X_TAG, house.getBlockPos().getX() + 0.5);
        data.putDouble(RETURN_Y_TAG, house.getBlockPos().getY() + 1.0);
        data.putDouble(RETURN_Z_TAG, house.getBlockPos().getZ() + 0.5);
        WorldHouseSavedData.get(player.server).setPlayerTravel(player.getUUID(), slot, house.getWorldRadius(),
                player.level().dimension().location(), house.getBlockPos().getX() + 0.5,
                house.getBlockPos().getY() + 1.0, house.getBlockPos().getZ() + 0.5);
        BlockPos center = center(slot);
        // Must be read before acquireWorldChunks records the slot in PLAYER_SLOTS; trait enter
        // hooks fire only when the player did not already hold this slot.
        boolean firstSelfPlayer = !Objects.equals(PLAYER_SLOTS.get(player.getUUID()), slot);
        acquireWorldChunks(player, level, slot);
        // entry is non-null here, because a null entry produced a null level above. The player's
        // ticket reference now covers this world, so it is no longer tracked as held.
        Set<UUID> held = HELD_PREPARED_WORLDS.get(player.server);
        if (held != null)
            held.remove(entry.worldId());
        if (firstSelfPlayer) {
            applyPlayerEntered(player, slot);
        }
        level.getChunk(center.getX() >> 4, center.getZ() >> 4);
        // Recreates the return house if it is missing and refreshes its configuration from the
        // entering house.
        syncReturnHouse(level, center, house.getSpawnY(), house, slot);
        // The player lands two blocks east of the return house at the slot center.
        teleport(player, level, center.getX() + 2.5, house.getSpawnY() + 1.0, center.getZ() + 0.5);
        sendChunkCacheCenter(player, slot);
        sendPrivateWorldBorder(player, center, house.getWorldRadius());
        // Schedules two chunk tracking refreshes, the first 20 ticks from now; enforceBoundary
        // carries them out.
        data.putInt(TRACKING_REFRESH_AT_TAG, player.server.getTickCount() + 20);
        data.putInt(TRACKING_REFRESH_COUNT_TAG, 2);
    }

    /**
     * Brings saved data in line with a generated house. When the entry found by name has the
     * house's world id, the house is attached and its fields are overwritten from the entry.
     * Otherwise the house's own name, id, slot, spawn height and radius are registered as an entry
     * and copied back from the result.
     */
    private static void ensureRegistered(WorldHouseBlockEntity house) {
        if (!(house.getLevel() instanceof ServerLevel level) || !house.isGenerated() || house.isReturnHouse()) {
            return;
        }
        WorldHouseSavedData data = WorldHouseSavedData.get(level.getServer());
        WorldHouseSavedData.WorldEntry entry = data.find(house.getWorldName());
        if (entry != null && entry.worldId().equals(house.getOrCreateWorldId())) {
            data.attach(entry, house.getHouseId());
            house.finishGeneration(entry.name(), entry.worldId(), entry.slot(), entry.spawnY(),
                    entry.radiusChunks());
            return;
        }
        entry = data.registerExisting(house.getWorldName(), house.getOrCreateWorldId(), house.getWorldSlot(),
                house.getSpawnY(), house.getWorldRadius(), house.getHouseId());
        house.finishGeneration(entry.name(), entry.worldId(), entry.slot(), entry.spawnY(), entry.radiusChunks());
    }

    /**
     * Queues preparation for a generated, non-return house on the server; schedulePreparation
     * ignores worlds already prepared or queued.
     */
    public static void ensurePreparation(WorldHouseBlockEntity house) {
        if (!(house.getLevel() instanceof ServerLevel level) || !house.isGenerated() || house.isReturnHouse()) {
            return;
        }
        ensureRegistered(house);
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(level.getServer())
                .find(house.getWorldName());
        if (entry != null) {
            schedulePreparation(level.getServer(), entry);
        }
    }

    /**
     * Reports whether entering is allowed. Houses without a world, return houses and names with no
     * entry count as complete, and a client-side call reports false. An unprepared entry is queued
     * as a side effect.
     */
    public static boolean isPreparationComplete(WorldHouseBlockEntity house) {
        if (!house.isGenerated() || house.isReturnHouse()) {
            return true;
        }
        if (!(house.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(level.getServer())
                .find(house.getWorldName());
        if (entry == null) {
            return true;
        }
        boolean ready = isEntryReady(level.getServer(), entry);
        if (!ready) {
            schedulePreparation(level.getServer(), entry);
        }
        return ready;
    }

    /**
     * Adds at most one task per world id. Slot and radius are copied when the task is queued, and
     * tickPreparations later drops a task whose slot no longer maps to that world id.
     */
    private static void schedulePreparation(MinecraftServer server, WorldHouseSavedData.WorldEntry entry) {
        if (isEntryReady(server, entry)) {
            return;
        }
        PreparationQueue queue = PREPARATION_QUEUES.computeIfAbsent(server, ignored -> new PreparationQueue());
        if (queue.tasks.containsKey(entry.worldId()))
            return;
        queue.tasks.put(entry.worldId(),
                new PreparationTask(entry.worldId(), entry.slot(), entry.radiusChunks()));
        queue.order.addLast(entry.worldId());
    }

    /**
     * Does nothing unless idle is true. Each call takes the front world id, generates one chunk
     * for it and moves it to the back if unfinished, so with worlds A and B queued the ticks
     * alternate A, B, A. A finished task marks the entry prepared and keeps its chunks forced as a
     * held world.
     */
    public static void tickPreparations(MinecraftServer server, boolean idle) {
        if (!PREPARATION_QUEUES.containsKey(server) || PREPARATION_QUEUES.get(server).order.isEmpty()) {
            return;
        }
        if (!idle) {
            return;
        }
        // One chunk per tick, round-robin across the queued worlds.
        int budget = 1;
        PreparationQueue queue = PREPARATION_QUEUES.get(server);
        while (budget-- > 0 && !queue.order.isEmpty()) {
            UUID worldId = queue.order.removeFirst();
            PreparationTask task = queue.tasks.get(worldId);
            if (task == null) {
                continue;
            }
            WorldHouseSavedData data = WorldHouseSavedData.get(server);
            WorldHouseSavedData.WorldEntry entry = data.entryForSlot(task.slot);
            // The slot was freed or given to another world after the task was queued, so the task
            // is dropped.
            if (entry == null || !entry.worldId().equals(task.worldId)) {
                queue.tasks.remove(worldId);
                continue;
            }
            ServerLevel level = levelForEntry(server, entry);
            if (level == null) {
                queue.tasks.remove(worldId);
                continue;
            }
            if (task.generateNext(level)) {
                data.setPrepared(entry, true);
                HELD_PREPARED_WORLDS.computeIfAbsent(server, ignored -> new HashSet<>()).add(entry.worldId());
                queue.tasks.remove(worldId);
            } else {
                queue.order.addLast(worldId);
            }
        }
        // The whole queue is dropped once no tasks remain, so later calls stop at the first check.
        if (queue.tasks.isEmpty()) {
            PREPARATION_QUEUES.remove(server);
        }
    }

    private static boolean isEntryReady(MinecraftServer server, WorldHouseSavedData.WorldEntry entry) {
        return entry.prepared();
    }

    /**
     * Clears the forced tickets over the same square that acquireWorldChunks and PreparationTask
     * force: cx-r-2 through cx+r+1 on each axis, all owned by the slot center.
     */
    private static void releaseEntryTickets(ServerLevel level, WorldHouseSavedData.WorldEntry entry) {
        BlockPos owner = center(entry.slot());
        int cx = centerChunkX(entry.slot()), cz = centerChunkZ(entry.slot()), radius = entry.radiusChunks();
        for (int x = cx - radius - 2; x <= cx + radius + 1; x++) {
            for (int z = cz - radius - 2; z <= cz + radius + 1; z++) {
                ModChunkTickets.setExactChunkForced(level, owner, new ChunkPos(x, z), false);
            }
        }
    }

    /**
     * Builds a 5x5 stone brick floor one block below y and clears three blocks of air above it. It
     * then places a return house at the center, configured with the source's world data and its
     * first item.
     */
    private static void prepareSpawn(ServerLevel level, BlockPos center, int y, WorldHouseBlockEntity source,
            int slot) {
        for (int x = -2; x <= 2; x++)
            for (int z = -2; z <= 2; z++) {
                level.setBlock(new BlockPos(center.getX() + x, y - 1, center.getZ() + z),
                        Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
                for (int h = 0; h < 3; h++)
                    level.setBlock(new BlockPos(center.getX() + x, y + h, center.getZ() + z),
                            Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        BlockPos housePos = new BlockPos(center.getX(), y, center.getZ());
        level.setBlock(housePos, ModBlocks.WORLD_HOUSE.get().defaultBlockState(), Block.UPDATE_ALL);
        if (level.getBlockEntity(housePos) instanceof WorldHouseBlockEntity returnHouse)
            returnHouse.configureReturnHouse(source.getWorldName(), source.getOrCreateWorldId(), slot, y,
                    source.getWorldRadius(), source.getItem(0));
    }

    /**
     * Places the return house as prepareSpawn does but leaves the platform alone; the block is
     * placed only when no house block entity is already there.
     */
    private static void syncReturnHouse(ServerLevel level, BlockPos center, int y, WorldHouseBlockEntity source,
            int slot) {
        BlockPos housePos = new BlockPos(center.getX(), y, center.getZ());
        if (!(level.getBlockEntity(housePos) instanceof WorldHouseBlockEntity)) {
            level.setBlock(housePos, ModBlocks.WORLD_HOUSE.get().defaultBlockState(), Block.UPDATE_ALL);
        }
        if (level.getBlockEntity(housePos) instanceof WorldHouseBlockEntity returnHouse) {
            returnHouse.configureReturnHouse(source.getWorldName(), source.getOrCreateWorldId(), slot, y,
                    source.getWorldRadius(), source.getItem(0));
        }
    }

    /**
     * Sends the player back to the recorded return point. restoreTravelData runs first, so a
     * player whose tags were lost can still be returned; without a return dimension nothing
     * happens. Chunk references are released before the teleport. An unparsable dimension leaves
     * the tags in place and the player where they are, while an unknown dimension falls back to
     * the overworld at the stored coordinates.
     */
    public static void returnToOrigin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        restoreTravelData(player);
        if (!data.contains(RETURN_DIM_TAG)) {
            return;
        }
        releaseWorldChunks(player);
        ResourceLocation dimension = ResourceLocation.tryParse(data.getString(RETURN_DIM_TAG));
        if (dimension == null)
            return;
        ServerLevel level = player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        if (level == null)
            level = player.server.overworld();
        teleport(player, level, data.getDouble(RETURN_X_TAG), data.getDouble(RETURN_Y_TAG),
                data.getDouble(RETURN_Z_TAG));
        clearTravelData(data);
        WorldHouseSavedData.get(player.server).clearPlayerTravel(player.getUUID());
    }

    /**
     * Rebuilds a player's persistent travel tags from saved data while they stand in a world
     * dimension. With no saved record, the slot is derived from the player's chunk, the return
     * point becomes the overworld shared spawn, and that record is saved. The slot must belong to
     * an entry that uses the player's current dimension. Tickets, the chunk cache center and the
     * border are then sent again, as on enter.
     */
    public static void restoreTravelData(ServerPlayer player) {
        if (!isWorldDimension(player.level().dimension()))
            return;
        CompoundTag data = player.getPersistentData();
        if (data.contains(SLOT_TAG) && data.contains(RETURN_DIM_TAG))
            return;

        WorldHouseSavedData savedData = WorldHouseSavedData.get(player.server);
        WorldHouseSavedData.PlayerTravel travel = savedData.getPlayerTravel(player.getUUID());
        if (travel == null) {
            // No saved travel: derive it from the slot the player stands in and return to the overworld spawn.
            int slot = slotContainingChunk(player.server, player.chunkPosition().x, player.chunkPosition().z);
            WorldHouseSavedData.WorldEntry entry = savedData.entryForSlot(slot);
            if (entry == null || !entryUsesDimension(entry, player.level().dimension()))
                return;
            BlockPos spawn = player.server.overworld().getSharedSpawnPos();
            travel = new WorldHouseSavedData.PlayerTravel(slot, entry.radiusChunks(), Level.OVERWORLD.location(),
                    spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5);
            savedData.setPlayerTravel(player.getUUID(), travel.slot(), travel.radiusChunks(),
                    travel.returnDimension(), travel.returnX(), travel.returnY(), travel.returnZ());
        }

        WorldHouseSavedData.WorldEntry entry = savedData.entryForSlot(travel.slot());
        if (entry == null || !entryUsesDimension(entry, player.level().dimension()))
            return;
        data.putInt(SLOT_TAG, travel.slot());
        data.putInt(RADIUS_TAG, travel.radiusChunks());
        data.putString(RETURN_DIM_TAG, travel.returnDimension().toString());
        data.putDouble(RETURN_X_TAG, travel.returnX());
        data.putDouble(RETURN_Y_TAG, travel.returnY());
        data.putDouble(RETURN_Z_TAG, travel.returnZ());
        data.putInt(TRACKING_REFRESH_AT_TAG, player.server.getTickCount() + 20);
        data.putInt(TRACKING_REFRESH_COUNT_TAG, 2);
        // Takes tickets again only when PLAYER_SLOTS does not already hold this slot for the
        // player.
        ensureWorldChunks(player);
        sendChunkCacheCenter(player, travel.slot());
        sendPrivateWorldBorder(player, center(travel.slot()), travel.radiusChunks());
    }

    /**
     * Runs per player in world dimensions. It restores travel data and tickets, sends players with
     * no slot to the overworld spawn, and runs trait tick hooks and pending tracking refreshes. It
     * then returns a player whose X or Z is more than radius*16 blocks from the slot center.
     * Example: radius 5 allows 80 blocks, so X 4177 against center 4096 (81 away) triggers a
     * return.
     */
    public static void enforceBoundary(ServerPlayer player) {
        if (!isWorldDimension(player.level().dimension())) {
            return;
        }
        restoreTravelData(player);
        ensureWorldChunks(player);
        CompoundTag data = player.getPersistentData();
        if (!data.contains(SLOT_TAG)) {
            teleport(player, player.server.overworld(), player.server.overworld().getSharedSpawnPos().getX() + 0.5,
                    player.server.overworld().getSharedSpawnPos().getY() + 1.0,
                    player.server.overworld().getSharedSpawnPos().getZ() + 0.5);
            return;
        }
        BlockPos center = center(data.getInt(SLOT_TAG));
        applyPlayerTick(player, data.getInt(SLOT_TAG));
        refreshChunkTrackingWhenReady(player, data);
        // The radius tag is normalized, so a stored 4 counts as 5; without the tag, the saved
        // radius for the slot is used as it stands.
        int radius = data.contains(RADIUS_TAG) ? normalizeRadius(data.getInt(RADIUS_TAG)) * 16
                : WorldHouseSavedData.get(player.server).radiusForSlot(data.getInt(SLOT_TAG)) * 16;
        if (Math.abs(player.getX() - center.getX()) > radius || Math.abs(player.getZ() - center.getZ()) > radius) {
            returnToOrigin(player);
        }
    }

    /**
     * Acts once the tick reaches TRACKING_REFRESH_AT_TAG while TRACKING_REFRESH_COUNT_TAG is
     * positive, then reschedules 40 ticks later with one fewer remaining. Enter and
     * restoreTravelData set two refreshes, at +20 and +60 ticks.
     */
    private static void refreshChunkTrackingWhenReady(ServerPlayer player, CompoundTag data) {
        int remaining = data.getInt(TRACKING_REFRESH_COUNT_TAG);
        if (remaining <= 0 || player.server.getTickCount() < data.getInt(TRACKING_REFRESH_AT_TAG))
            return;
        ChunkTrackingView refreshed = WorldHouseChunkLoading.trackingView(player, ChunkTrackingView.EMPTY);
        player.setChunkTrackingView(ChunkTrackingView.EMPTY);
        ((ChunkMapAccessor) player.serverLevel().getChunkSource().chunkMap).oblelix$applyChunkTrackingView(player,
                refreshed);
        data.putInt(TRACKING_REFRESH_COUNT_TAG, remaining - 1);
        data.putInt(TRACKING_REFRESH_AT_TAG, player.server.getTickCount() + 40);
    }

    /**
     * Any block entity at pos that reports isGenerated counts, in whatever dimension the level is.
     */
    public static boolean isProtectedWorldHouse(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof WorldHouseBlockEntity house && house.isGenerated();
    }

    /**
     * Row-major mapping: slot 0 is at the origin, and for non-negative slots the coordinates never
     * go negative; slot 3 is at X 12288, Z 0.
     */
    private static BlockPos center(int slot) {
        int x = slot % GRID_WIDTH, z = slot / GRID_WIDTH;
        return new BlockPos(x * SPACING, 0, z * SPACING);
    }

    /**
     * Takes the slot's chunk tickets again and fires enter hooks when the persistent slot differs
     * from the in-memory one, such as after a restart empties PLAYER_SLOTS.
     */
    public static void ensureWorldChunks(ServerPlayer player) {
        Integer target = getActiveSlot(player);
        if (target == null || target.equals(PLAYER_SLOTS.get(player.getUUID()))) {
            return;
        }
        ServerLevel level = player.serverLevel();
        acquireWorldChunks(player, level, target);
        applyPlayerEntered(player, target);
        sendChunkCacheCenter(player, target);
    }

    /**
     * Tells the client which chunk its view is centered on, the slot's center chunk, for example
     * (256, 256) for slot 1025.
     */
    private static void sendChunkCacheCenter(ServerPlayer player, int slot) {
        player.connection.send(new ClientboundSetChunkCacheCenterPacket(centerChunkX(slot), centerChunkZ(slot)));
    }

    /**
     * Moves the player's ticket reference to slot, first releasing any other slot, which also
     * fires that slot's exit hooks. Only the first holder of a slot forces chunks. The radius is
     * read from saved data, so radius 5 forces chunks cx-7 through cx+6 on each axis, a 14x14
     * square.
     */
    private static void acquireWorldChunks(ServerPlayer player, ServerLevel level, int slot) {
        Integer current = PLAYER_SLOTS.get(player.getUUID());
        if (current != null) {
            if (current == slot)
                return;
            releaseWorldChunks(player);
        }
        Map<Integer, Integer> refs = ACTIVE_SLOT_COUNTS.computeIfAbsent(player.server, ignored -> new HashMap<>());
        int old = refs.getOrDefault(slot, 0);
        refs.put(slot, old + 1);
        PLAYER_SLOTS.put(player.getUUID(), slot);
        if (old > 0)
            return;
        BlockPos owner = center(slot);
        int cx = centerChunkX(slot), cz = centerChunkZ(slot);
        int radius = WorldHouseSavedData.get(level.getServer()).radiusForSlot(slot);
        for (int x = cx - radius - 2; x <= cx + radius + 1; x++) {
            for (int z = cz - radius - 2; z <= cz + radius + 1; z++) {
                ModChunkTickets.setExactChunkForced(level, owner, new ChunkPos(x, z), true);
            }
        }
    }

    /**
     * Drops the player's reference and fires exit hooks; the last holder clears the forced chunks.
     * A missing count is treated as one, so it drops to zero.
     */
    public static void releaseWorldChunks(ServerPlayer player) {
        Integer slot = PLAYER_SLOTS.get(player.getUUID());
        if (slot == null)
            return;
        applyPlayerExited(player, slot);
        PLAYER_SLOTS.remove(player.getUUID());
        Map<Integer, Integer> refs = ACTIVE_SLOT_COUNTS.get(player.server);
        if (refs == null)
            return;
        int remaining = refs.getOrDefault(slot, 1) - 1;
        if (remaining > 0) {
            refs.put(slot, remaining);
            return;
        }
        refs.remove(slot);
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(player.server).entryForSlot(slot);
        ServerLevel level = entry == null ? null : levelForEntry(player.server, entry);
        if (level == null)
            return;
        BlockPos owner = center(slot);
        int cx = centerChunkX(slot), cz = centerChunkZ(slot);
        int radius = WorldHouseSavedData.get(level.getServer()).radiusForSlot(slot);
        for (int x = cx - radius - 2; x <= cx + radius + 1; x++) {
            for (int z = cz - radius - 2; z <= cz + radius + 1; z++) {
                ModChunkTickets.setExactChunkForced(level, owner, new ChunkPos(x, z), false);
            }
        }
    }

    /**
     * Returns null outside world dimensions, even when the slot tag is still present.
     */
    public static Integer getActiveSlot(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        return isWorldDimension(player.level().dimension()) && data.contains(SLOT_TAG) ? data.getInt(SLOT_TAG) : null;
    }

    public static int centerChunkX(int slot) {
        return center(slot).getX() >> 4;
    }

    public static int centerChunkZ(int slot) {
        return center(slot).getZ() >> 4;
    }

    /**
     * The inside square is 2*radius chunks wide, from cx-radius up to cx+radius-1; for slot 1025
     * with radius 5 that is chunks 251 through 260 on each axis.
     */
    public static boolean isChunkInside(int slot, int radius, int chunkX, int chunkZ) {
        int cx = centerChunkX(slot), cz = centerChunkZ(slot);
        return chunkX >= cx - radius && chunkX <= cx + radius - 1 && chunkZ >= cz - radius
                && chunkZ <= cz + radius - 1;
    }

    /**
     * A slot column covers chunks from 10 before its center up to 245 after it. Chunk X -3 gives
     * floorDiv(7, 256) = 0, while -11 gives -1 and returns -1. Even a matching column and row
     * return -1 unless the chunk also lies inside that slot's radius square.
     */
    public static int slotContainingChunk(MinecraftServer server, int chunkX, int chunkZ) {
        // Offset so chunks west/north of a slot center still map to that slot.
        int spacingChunks = SPACING / 16, slotX = Math.floorDiv(chunkX + 10, spacingChunks), slotZ = Math
            .floorDiv(chunkZ + 10, spacingChunks);
        if (slotX < 0 || slotX >= GRID_WIDTH || slotZ < 0) {
            return -1;
        }
        int slot = slotZ * GRID_WIDTH + slotX;
        int radius = WorldHouseSavedData.get(server).radiusForSlot(slot);
        return isChunkInside(slot, radius, chunkX, chunkZ) ? slot : -1;
    }

    /**
     * Keeps the player's current rotation; the empty flag set makes all coordinates absolute.
     */
    private static void teleport(ServerPlayer player, ServerLevel level, double x, double y, double z) {
        player.teleportTo(level, x, y, z, Set.of(), player.getYRot(), player.getXRot());
    }

    /**
     * The border exists only in this packet and is sent to one player, so the level's own border
     * is untouched. Its width is radius*32 blocks: radius 5 gives 160 blocks, matching the
     * 80-block limit that enforceBoundary checks.
     */
    private static void sendPrivateWorldBorder(ServerPlayer player, BlockPos center, int radiusChunks) {
        WorldBorder border = new WorldBorder();
        border.setCenter(center.getX(), center.getZ());
        border.setSize(normalizeRadius(radiusChunks) * 32.0D);
        border.setWarningBlocks(5);
        border.setWarningTime(15);
        border.setDamageSafeZone(0.0D);
        border.setDamagePerBlock(1.0D);
        player.connection.send(new ClientboundInitializeBorderPacket(border));
    }

    private static void clearTravelData(CompoundTag data) {
        data.remove(SLOT_TAG);
        data.remove(RADIUS_TAG);
        data.remove(RETURN_DIM_TAG);
        data.remove(RETURN_X_TAG);
        data.remove(RETURN_Y_TAG);
        data.remove(RETURN_Z_TAG);
        data.remove(TRACKING_REFRESH_AT_TAG);
        data.remove(TRACKING_REFRESH_COUNT_TAG);
    }

    /**
     * Bundles the entry's server, level, identity, slot, radius and center for trait hooks.
     */
    private static WorldHouseTraitContext traitContext(ServerLevel level, WorldHouseSavedData.WorldEntry entry) {
        return new WorldHouseTraitContext(level.getServer(), level, entry.worldId(), entry.name(), entry.slot(),
                entry.radiusChunks(), center(entry.slot()));
    }

    private static void applyPlayerEntered(ServerPlayer player, int slot) {
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(player.server).entryForSlot(slot);
        ServerLevel level = entry == null ? null : levelForEntry(player.server, entry);
        if (entry != null && level != null) {
            WorldHouseTraitRegistry.playerEntered(entry.traitIds(), player, traitContext(level, entry));
        }
    }

    /**
     * Uses the player's current level instead of resolving the entry's dimension as the enter and
     * exit hooks do.
     */
    private static void applyPlayerTick(ServerPlayer player, int slot) {
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(player.server).entryForSlot(slot);
        if (entry != null) {
            WorldHouseTraitRegistry.playerTick(entry.traitIds(), player, traitContext(player.serverLevel(), entry));
        }
    }

    private static void applyPlayerExited(ServerPlayer player, int slot) {
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(player.server).entryForSlot(slot);
        ServerLevel level = entry == null ? null : levelForEntry(player.server, entry);
        if (entry != null && level != null) {
            WorldHouseTraitRegistry.playerExited(entry.traitIds(), player, traitContext(level, entry));
        }
    }

    private record DeleteConfirmationKey(UUID playerId, UUID houseId) {
    }

    private record DeleteConfirmation(int presses, int requiredPresses, int lastPressTick) {
    }

    /**
     * remainingPresses is 0 after a delete or for an invalid house; completeDelete is true when
     * the house was the world's only registration; blocked is true when players inside prevented
     * the press.
     */
    public record DeleteStatus(int remainingPresses, boolean completeDelete, boolean blocked) {
    }

    /**
     * tasks holds the work for each world id and order the round-robin sequence. Each queued id
     * appears in order at most once, since it is added only alongside a new task or after being
     * taken from the front.
     */
    private static final class PreparationQueue {
        private final Map<UUID, PreparationTask> tasks = new HashMap<>();
        private final ArrayDeque<UUID> order = new ArrayDeque<>();
    }

    /** Force-loads and generates the chunks around a slot, one chunk per call. */
    private static final class PreparationTask {
        /**
         * side is the width of the forced square, radius*2+4; index counts chunks already
         * processed.
         */
        private final UUID worldId;
        private final int slot, radius, side;
        private int index;

        private PreparationTask(UUID worldId, int slot, int radius) {
            this.worldId = worldId;
            this.slot = slot;
            this.radius = radius;
            this.side = radius * 2 + 4;
        }

        /**
         * Forces and loads the chunk at index in row-major order, starting from the square's
         * north-west corner, then advances. With radius 5 side is 14, so index 15 is one chunk
         * east and one south of the corner, and the 196th call returns true.
         */
        private boolean generateNext(ServerLevel level) {
            if (index >= side * side)
                return true;
            int startX = centerChunkX(slot) - radius - 2, startZ = centerChunkZ(slot) - radius - 2;
            int x = startX + index % side, z = startZ + index / side;
            ModChunkTickets.setExactChunkForced(level, center(slot), new ChunkPos(x, z), true);
            // Loading the chunk here generates it ahead of entry, and the ticket set above keeps
            // it loaded afterwards.
            level.getChunk(x, z);
            index++;
            return index >= side * side;
        }
    }

    /**
     * Any other value, such as 4 or 0, becomes 5.
     */
    public static int normalizeRadius(int radius) {
        return radius == 3 || radius == 5 || radius == 7 || radius == 10 ? radius : DEFAULT_RADIUS;
    }

    public static boolean isWorldDimension(ResourceKey<Level> dimension) {
        return WORLD_DIMENSIONS.contains(dimension.location());
    }

    public static boolean entryUsesDimension(WorldHouseSavedData.WorldEntry entry, ResourceKey<Level> dimension) {
        return entry != null && entry.dimension().equals(dimension.location());
    }

    /**
     * The block's chunk must map to a slot whose entry lives in this level's dimension, because
     * several world dimensions share one slot grid.
     */
    public static boolean hasTraitAt(ServerLevel level, BlockPos pos, ResourceLocation traitId) {
        if (!isWorldDimension(level.dimension())) {
            return false;
        }

        int slot = slotContainingChunk(level.getServer(), pos.getX() >> 4, pos.getZ() >> 4);
        WorldHouseSavedData.WorldEntry entry = WorldHouseSavedData.get(level.getServer()).entryForSlot(slot);
        return entryUsesDimension(entry, level.dimension()) && entry.traitIds().contains(traitId);
    }

    /**
     * Null when the entry's dimension is not loaded on this server; callers treat that as a
     * missing world.
     */
    private static ServerLevel levelForEntry(MinecraftServer server, WorldHouseSavedData.WorldEntry entry) {
        return server.getLevel(ResourceKey.create(Registries.DIMENSION, entry.dimension()));
    }
}
