// Stand-in for Minecraft's Level: blocks, block entities and entities held in memory; only the members the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<Long, Runnable> blockEntityTickers = new LinkedHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<Explosion> explosions = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    /** The one biome everywhere: plains, keyed like a registered biome. */
    private final Holder<Biome> biome = new Holder.Reference<>(
            ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace("plains")), new Biome(0x3F76E4));
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public RegistryAccess registryAccess() { return registryAccess; }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends Registry<? extends T>> key) {
        return registryAccess.lookupOrThrow(key);
    }

    @Override
    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public MinecraftServer getServer() { return null; }

    public abstract RecipeManager getRecipeManager();

    @Override
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** Daytime is the first 13000 ticks of each 24000-tick day. */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 13000L; }

    public boolean isRaining() { return raining; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    /**
     * Always the origin here, while Minecraft reads the shared spawn from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return BlockPos.ZERO; }

    public DamageSources damageSources() { return damageSources; }

    // ---- blocks

    @Override
    public int getHeight() { return 384; }

    /**
     * Fixed at y -64 in every dimension, as the height above is fixed at 384; Minecraft takes both
     * from the dimension type.
     */
    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Unset positions read as plain air, even outside the build height, where Minecraft gives
        // void air.
        BlockState state = blocks.get(pos.asLong());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Every chunk inside the build height counts as loaded, and hasChunk answers true for any
     * chunk; Minecraft asks its chunk source.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public boolean hasChunkAt(BlockPos pos) { return isLoaded(pos); }

    // Marks the chunk for saving; the host saves no chunks, so nothing is left to mark.
    public void blockEntityChanged(BlockPos pos) {}

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    /**
     * Builds a new chunk object on every call rather than returning one loaded chunk as Minecraft
     * does.
     */
    public LevelChunk getChunkAt(BlockPos pos) { return new LevelChunk(this, new ChunkPos(pos)); }

    /** The y of the first free block above the highest block the heightmap type counts. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /**
     * Stores the state, runs onRemove on the old and onPlace on the new state, creates or refreshes the block
     * entity, then tells clients, neighbours and neighbour shapes as the flags ask.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state.isAir()) blocks.remove(key); else blocks.put(key, state);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, moved);
        } else if (!old.is(state.getBlock()) && old.hasBlockEntity()) {
            removeBlockEntity(pos);
        }
        // When onRemove has changed the stored state, the rest is skipped and true is returned;
        // Minecraft's chunk checks only that the block is unchanged and otherwise makes setBlock
        // return false.
        if (getBlockState(pos) != state) return true;
        if (!isClientSide) state.onPlace(this, pos, old, moved);
        if (state.hasBlockEntity() && state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity existing = blockEntities.get(key);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) setBlockEntity(created);
            } else {
                existing.setBlockState(state);
                updateTicker(existing);
            }
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, old.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
                // A neighbour whose updated shape is air is just set, with no drops, whereas
                // Minecraft destroys it and drops its items unless UPDATE_SUPPRESS_DROPS is set;
                // directions follow Direction.values() and no indirect neighbour updates are made.
                if (updated != neighbor) setBlock(neighborPos, updated, neighbourFlags, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState fluidBlock = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, fluidBlock, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos), entity, ItemStack.EMPTY);
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    /** Client notification of a block change; the server level forwards it to its listeners. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) neighborChanged(pos.relative(direction), block, pos);
    }

    public void neighborChanged(BlockPos pos, Block block, BlockPos fromPos) {
        getBlockState(pos).handleNeighborChanged(this, pos, block, fromPos, false);
    }

    /** Only comparators re-read a block's analog output, and there are none here. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
    }

    public void blockEvent(BlockPos pos, Block block, int id, int param) {
        // Runs the event at once; Minecraft's server level queues block events and runs them later
        // in the tick.
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, id, param);
    }

    // ---- redstone

    /** Signal a block at pos sends towards direction; a solid block passes on strong power it receives. */
    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return isRedstoneConductor(state) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    public int getDirectSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getDirectSignal(this, pos, direction); }

    public int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) best = Math.max(best, getDirectSignal(pos.relative(direction), direction));
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) { return getBestNeighborSignal(pos) > 0; }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) best = Math.max(best, getSignal(pos.relative(direction), direction));
        return best;
    }

    /**
     * A fixed rule of this stub, where Minecraft gives each block its own conductor property.
     */
    private static boolean isRedstoneConductor(BlockState state) {
        return state.canOcclude() && state.blocksMotion() && !state.isSignalSource();
    }

    // ---- block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity blockEntity = blockEntities.get(pos.asLong());
        return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!getBlockState(pos).hasBlockEntity()) return;
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        BlockEntity previous = blockEntities.put(pos.asLong(), blockEntity);
        if (previous != null && previous != blockEntity) previous.setRemoved();
        updateTicker(blockEntity);
        blockEntity.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos.asLong());
        blockEntityTickers.remove(pos.asLong());
        if (removed != null) removed.setRemoved();
    }

    private void updateTicker(BlockEntity blockEntity) {
        long key = blockEntity.getBlockPos().asLong();
        BlockState state = blockEntity.getBlockState();
        Runnable ticker = state.getBlock() instanceof EntityBlock entityBlock ? bindTicker(entityBlock, state, blockEntity) : null;
        if (ticker == null) blockEntityTickers.remove(key); else blockEntityTickers.put(key, ticker);
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> Runnable bindTicker(EntityBlock block, BlockState state, T blockEntity) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) blockEntity.getType());
        if (ticker == null) return null;
        return () -> {
            BlockPos pos = blockEntity.getBlockPos();
            BlockState current = getBlockState(pos);
            if (!blockEntity.isRemoved() && blockEntity.getType().isValid(current)) ticker.tick(this, pos, current, blockEntity);
        };
    }

    /** Runs every block entity's ticker once. */
    public void tickBlockEntities() {
        for (Runnable ticker : List.copyOf(blockEntityTickers.values())) ticker.run();
    }

    public <T> T getCapability(BlockCapability<T, ?> capability, BlockPos pos, Object context) {
        return capability.getCapabilityUnchecked(this, pos, context);
    }

    /**
     * Does nothing here, while NeoForge uses this call to invalidate cached capabilities at the
     * position.
     */
    public void invalidateCapabilities(BlockPos pos) {
    }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        // An entity whose id is already stored replaces the old one; Minecraft's server level
        // refuses an entity whose UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Live entities, in the order they were added. */
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : entities.values()) if (!entity.isRemoved()) list.add(entity);
        return list;
    }

    /** Ticks every live entity once and forgets removed ones. */
    public void tickEntities() {
        for (Entity entity : entityList()) if (!entity.isRemoved()) entity.tick();
        entities.values().removeIf(Entity::isRemoved);
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> result = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (entity != except && entity.getBoundingBox().intersects(box) && predicate.test(entity)) result.add(entity);
        }
        return result;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, entity -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> result = new ArrayList<>();
        for (Entity entity : entityList()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) result.add(cast);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, entity -> true); }

    /**
     * Only players whose boxes lie within 30 million blocks of the origin are found, while
     * Minecraft's server level returns its whole player list.
     */
    public List<? extends Player> players() { return getEntitiesOfClass(Player.class, new AABB(-3.0E7, -3.0E7, -3.0E7, 3.0E7, 3.0E7, 3.0E7)); }

    public Player getPlayerByUUID(java.util.UUID uuid) {
        for (Player player : players()) if (player.getUUID().equals(uuid)) return player;
        return null;
    }

    /** Nearest non-spectator player within distance (any distance when negative); true also skips creative players. */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean skipCreative) {
        Player nearest = null;
        double best = -1.0D;
        for (Player player : players()) {
            if (player.isSpectator() || skipCreative && player.isCreative()) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0D || d < distance * distance) && (best < 0.0D || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    /** True when no block collision shape overlaps the entity's box. */
    public boolean noCollision(Entity entity) { return noBlockCollision(entity.getBoundingBox()); }

    public boolean noCollision(AABB box) { return noBlockCollision(box); }

    /**
     * Only block collision shapes count, with no entity context; Minecraft also counts collidable
     * entities and the world border.
     */
    private boolean noBlockCollision(AABB box) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            for (AABB part : shape.toAabbs()) if (part.move(pos).intersects(box)) return false;
        }
        return true;
    }

    /** True when the state's collision shape at pos would not overlap an entity. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        for (AABB part : shape.toAabbs()) {
            AABB placed = part.move(pos);
            // Only living entities other than the context's own entity block here, while Minecraft
            // tests every entity that blocks building and excludes none.
            for (Entity entity : getEntities(null, placed)) {
                if (entity instanceof net.minecraft.world.entity.LivingEntity && entity != context.getEntity()) return false;
            }
        }
        return true;
    }

    /** Walks the ray in small steps and stops at the first block shape (or fluid, as asked) it meets. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        // Samples points 0.05 blocks apart, so a ray of length 1 gives 20 steps and 21 points; the
        // hit is the first sample inside a shape or a counted fluid's whole block, unlike
        // Minecraft's exact block-by-block clip, so thin shapes can be skipped.
        int steps = Math.max(1, (int) Math.ceil(length / 0.05D));
        for (int i = 0; i <= steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            BlockState state = getBlockState(pos);
            boolean hit = context.hitsFluid(state);
            if (!hit) {
                for (AABB part : context.getBlockShape(state, this, pos).toAabbs()) {
                    if (part.move(pos).contains(point)) { hit = true; break; }
                }
            }
            if (hit) return new BlockHitResult(point, Direction.getNearest(-delta.x, -delta.y, -delta.z), pos, false);
        }
        return BlockHitResult.miss(to, Direction.getNearest(delta.x, delta.y, delta.z), BlockPos.containing(to.x, to.y, to.z));
    }

    // ---- biomes, light, tint

    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return biome; }

    /**
     * Always full brightness, while Minecraft's client level darkens the bottom and sides when
     * shade is true.
     */
    @Override
    public float getShade(Direction direction, boolean shade) { return 1.0F; }

    @Override
    public LevelLightEngine getLightEngine() { return lightEngine; }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    // ---- effects: sounds, particles and events reach no listener here

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void levelEvent(Player except, int type, BlockPos pos, int data) {
    }

    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }

    public void gameEvent(Holder<GameEvent> event, BlockPos pos, GameEvent.Context context) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        gameEvent(event, pos, GameEvent.Context.of(entity));
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /** Every blast this level was asked for, oldest first: blasts break and burn nothing here, so this record is what they leave. */
    public List<Explosion> explosions() { return explosions; }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(source, new Vec3(x, y, z), radius, fire, interaction);
        explosions.add(explosion);
        return explosion;
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
