// Stand-in for Minecraft's ServerLevel: the server side of a level, ticked by the server.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();
    private final List<BlockUpdateListener> blockUpdateListeners = new ArrayList<>();
    private final List<Consumer<Entity>> entityAddedListeners = new ArrayList<>();
    private int weatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess(), false);
        this.server = server;
        String folder = dimension == Level.OVERWORLD ? "data"
                : "dimensions/" + dimension.location().getNamespace() + "/" + dimension.location().getPath() + "/data";
        this.dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public RecipeManager getRecipeManager() { return server.getRecipeManager(); }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public StructureManager structureManager() { return structureManager; }

    /** One game tick: time moves on, weather counts down, then entities and block-entity tickers run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here, and chunks, spawning and raids are not ticked as they are
        // in Minecraft.
        gameTime++;
        dayTime++;
        if (weatherTime > 0 && --weatherTime == 0) raining = false;
        tickEntities();
        tickBlockEntities();
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Rain (for weatherTime ticks) or clear weather; thunder is not modelled. */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        // clearTime is ignored here, while Minecraft stores it as the length of the clear weather
        // that follows.
        this.weatherTime = raining ? weatherTime : 0;
        this.raining = raining;
    }

    /**
     * A fresh default instance is returned for every position, unlike Minecraft, which derives it
     * from the difficulty, the day time and how long the chunk has been inhabited.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) { return new DifficultyInstance(); }

    @Override
    public List<ServerPlayer> players() { return getEntitiesOfClass(ServerPlayer.class, everywhere()); }

    private static net.minecraft.world.phys.AABB everywhere() {
        return new net.minecraft.world.phys.AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7);
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entityList()) if (entity.getUUID().equals(uuid)) return entity;
        return null;
    }

    public Iterable<Entity> getAllEntities() { return entityList(); }

    // The host keeps every entity of a level loaded with it.
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /** Adds the entity and hands it to every listener, e.g. the client mirror. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (!super.addFreshEntity(entity)) return false;
        for (Consumer<Entity> listener : List.copyOf(entityAddedListeners)) listener.accept(entity);
        return true;
    }

    public void addEntityAddedListener(Consumer<Entity> listener) { entityAddedListeners.add(listener); }

    public boolean addFreshEntityWithPassengers(Entity entity) {
        // Only the entity itself goes through addFreshEntity here; Minecraft adds each of its
        // passengers as well.
        return addFreshEntity(entity);
    }

    /** Particles are shown by clients only; the count of players they would be sent to. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Every player counts here, whatever their distance, whereas Minecraft counts only players
        // near enough to receive the particles.
        return players().size();
    }

    /** The nearest position (origin first, then rings outwards) whose biome passes the filter. */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> filter, BlockPos origin, int radius,
                                                            int horizontalStep, int verticalStep) {
        int step = Math.max(1, horizontalStep);
        int vStep = Math.max(1, verticalStep);
        for (int ring = 0; ring * step <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int y = getMinBuildHeight(); y < getMaxBuildHeight(); y += vStep) {
                        BlockPos pos = new BlockPos(origin.getX() + dx * step, y, origin.getZ() + dz * step);
                        Holder<Biome> biome = getBiome(pos);
                        if (filter.test(biome)) return Pair.of(pos, biome);
                    }
                }
            }
        }
        return null;
    }

    public void addBlockUpdateListener(BlockUpdateListener listener) { blockUpdateListeners.add(listener); }

    /** Hands the changed block (and its block entity) to every listener, e.g. the client mirror. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity blockEntity = getBlockEntity(pos);
        for (BlockUpdateListener listener : List.copyOf(blockUpdateListeners)) listener.blockUpdated(this, pos, newState, blockEntity);
    }

    @FunctionalInterface
    public interface BlockUpdateListener {
        void blockUpdated(ServerLevel level, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
