/*
 * Spawns, converts and protects structure-themed wandering traders. FinalizeSpawn tags spawn-egg
 * and spawner wandering traders with the variant for their surroundings. On join, an egg-tagged
 * trader is cancelled and replaced by that variant's entity, while a spawner-tagged one is
 * configured in place. Every 200 server ticks, each living non-spectator player builds up waiting
 * time for a variant whose environment they stand in and, after 24,000 ticks, gets a trader
 * nearby. Its UUID, kept in the player's persistent data, blocks another until it is gone, after
 * which a 48,000-tick cooldown runs. Ocean monument traders are also pushed down to a floor each
 * tick, some variants cannot be targeted, and ancient city traders raise no vanilla game events.
 */
package com.oblelix.event;

import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.registry.ModEntityTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "oblelix")
public final class StructureTraderSpawner {
    /**
     * The wait counter grows by this amount at each check, so it tracks ticks spent in the
     * environment.
     */
    private static final int CHECK_INTERVAL = 200;
    /**
     * Waiting time needed before a spawn; 120 checks of 200 ticks reach it.
     */
    private static final int ENTRY_DELAY = 24_000;
    /**
     * Applied when a recorded trader is dead or can no longer be found.
     */
    private static final int RESPAWN_COOLDOWN = 48_000;
    /**
     * Also the horizontal radius around every player inside which no spawn position is accepted.
     */
    private static final int MIN_SPAWN_DISTANCE = 5;
    private static final int MAX_SPAWN_DISTANCE = 12;
    /**
     * Half-width of the box around the player searched for an existing trader of the same variant.
     */
    private static final double EXISTING_TRADER_RANGE = 48.0D;
    /**
     * Each of these three prefixes is joined with a variant id to form one key per variant in the
     * player's persistent data.
     */
    private static final String WAIT_PREFIX = "ObleLixStructureTraderWait_";
    private static final String ACTIVE_TRADER_PREFIX = "ObleLixStructureTraderActive_";
    private static final String COOLDOWN_PREFIX = "ObleLixStructureTraderRespawnCooldown_";
    /**
     * Set when an ocean trader reaches the water surface; cleared once it stands on a floor or
     * leaves the water.
     */
    private static final String OCEAN_DIVE_TAG = "ObleLixOceanTraderDiving";
    /**
     * Written by onFinalizeSpawn for spawn-egg traders and read on join to swap the entity.
     */
    private static final String ENVIRONMENT_SPAWN_TAG = "ObleLixEnvironmentTraderSpawn";
    private static final String ENVIRONMENT_CONFIGURE_TAG = "ObleLixEnvironmentTraderConfigure";

    private StructureTraderSpawner() {
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // The exact-type check keeps other entity types that extend WanderingTrader from being
        // converted again.
        if (event.getLevel() instanceof ServerLevel level
                && event.getEntity() instanceof WanderingTrader original
                && original.getType() == EntityType.WANDERING_TRADER) {
            // Spawn-egg traders are swapped for the matching structure trader entity
            StructureTraderVariant variant = StructureTraderVariant.byId(
                    original.getPersistentData().getString(ENVIRONMENT_SPAWN_TAG));
            if (variant != null && variant != StructureTraderVariant.CONTRAPTION) {
                // Cancelling keeps the plain trader out of the level; the replacement takes over
                // its position, rotation and motion.
                event.setCanceled(true);
                WanderingTrader replacement = ModEntityTypes.createStructureTrader(variant, level);
                if (replacement != null) {
                    replacement.moveTo(original.getX(), original.getY(), original.getZ(), original.getYRot(), original.getXRot());
                    replacement.setDeltaMovement(original.getDeltaMovement());
                    variant.configure(replacement, true);
                    level.addFreshEntity(replacement);
                }
                return;
            }

            StructureTraderVariant configuredVariant = StructureTraderVariant.byId(
                    original.getPersistentData().getString(ENVIRONMENT_CONFIGURE_TAG));
            if (configuredVariant != null && configuredVariant != StructureTraderVariant.CONTRAPTION) {
                // The tag is removed before configuring, so a later join of the same entity does
                // not configure it again.
                original.getPersistentData().remove(ENVIRONMENT_CONFIGURE_TAG);
                configuredVariant.configure(original, true);
            }
        }

        // Runs on every server-side join of any trader that resolves to a variant, converted ones
        // included.
        if (!event.getLevel().isClientSide
                && event.getEntity() instanceof WanderingTrader trader
                && StructureTraderVariant.fromTrader(trader) != null) {
            StructureTraderVariant.clearCustomName(trader);
        }
    }

    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof WanderingTrader trader)
                || trader.getType() != EntityType.WANDERING_TRADER) {
            return;
        }

        // Natural and other spawn types are left as vanilla traders.
        if (event.getSpawnType() != MobSpawnType.SPAWN_EGG && !MobSpawnType.isSpawner(event.getSpawnType())) {
            return;
        }

        StructureTraderVariant variant = StructureTraderVariant.forEnvironment(level, trader.blockPosition());
        if (variant != null && variant != StructureTraderVariant.CONTRAPTION) {
            // Egg spawns are replaced on join, while spawner spawns keep their entity and are only
            // configured.
            String tag = event.getSpawnType() == MobSpawnType.SPAWN_EGG
                    ? ENVIRONMENT_SPAWN_TAG
                    : ENVIRONMENT_CONFIGURE_TAG;
            trader.getPersistentData().putString(tag, variant.id());
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickOceanTraderDiving(event);
        long tick = event.getServer().getTickCount();
        // With an interval of 200, spawning is checked on ticks 0, 200, 400 and so on, while
        // diving runs on every tick.
        if (tick % CHECK_INTERVAL != 0L) {
            return;
        }

        for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
            if (player.isAlive() && !player.isSpectator()) {
                trySpawnForPlayer(player);
            }
        }
    }

    // Ocean monument traders that reach the surface sink until they stand on a solid floor
    private static void tickOceanTraderDiving(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof WanderingTrader trader)
                        || StructureTraderVariant.fromTrader(trader) != StructureTraderVariant.OCEAN_MONUMENT) {
                    continue;
                }

                if (!trader.isInWaterOrBubble()) {
                    trader.getPersistentData().remove(OCEAN_DIVE_TAG);
                    continue;
                }

                BlockPos pos = trader.blockPosition();
                // At the surface means the block above the feet holds no fluid.
                boolean atSurface = level.getFluidState(pos.above()).isEmpty();
                if (atSurface) {
                    trader.getPersistentData().putBoolean(OCEAN_DIVE_TAG, true);
                }
                // A trader that has not reached the surface since its last landing is left alone,
                // so one that stays underwater is never pushed.
                if (!trader.getPersistentData().getBoolean(OCEAN_DIVE_TAG)) {
                    continue;
                }

                BlockPos below = pos.below();
                boolean floorBelow = !level.getBlockState(below).getCollisionShape(level, below).isEmpty();
                if (floorBelow) {
                    trader.getPersistentData().remove(OCEAN_DIVE_TAG);
                    trader.setDeltaMovement(trader.getDeltaMovement().x, 0.0D, trader.getDeltaMovement().z);
                    continue;
                }

                // Moves the trader down 0.16 blocks directly and sets the same downward speed,
                // damps horizontal motion to 60%, and clears fall distance so the landing causes
                // no fall damage.
                trader.setPos(trader.getX(), trader.getY() - 0.16D, trader.getZ());
                trader.setDeltaMovement(trader.getDeltaMovement().x * 0.6D, -0.16D, trader.getDeltaMovement().z * 0.6D);
                trader.resetFallDistance();
            }
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Cancelling stops any mob from targeting a trader of the listed variants.
        if (!(event.getNewAboutToBeSetTarget() instanceof WanderingTrader trader)
                || !isUntargetableVariant(StructureTraderVariant.fromTrader(trader))) {
            return;
        }

        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (event.getCause() instanceof WanderingTrader trader
                && StructureTraderVariant.fromTrader(trader) == StructureTraderVariant.ANCIENT_CITY) {
            event.setCanceled(true);
        }
    }

    private static boolean isUntargetableVariant(StructureTraderVariant variant) {
        return variant == StructureTraderVariant.NETHER
                || variant == StructureTraderVariant.MINESHAFT
                || variant == StructureTraderVariant.ANCIENT_CITY
                || variant == StructureTraderVariant.OCEAN_MONUMENT
                || variant == StructureTraderVariant.TRIAL_CHAMBER;
    }

    private static void trySpawnForPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos playerPos = player.blockPosition();
        long gameTime = level.getGameTime();
        CompoundTag data = player.getPersistentData();

        // Variants are visited in declaration order. One whose trader is alive, or whose
        // environment does not match, is skipped, and the wait of a non-matching variant is reset.
        // The first matching variant ends the pass at any return, so at most one variant waits or
        // spawns per check.
        for (StructureTraderVariant variant : StructureTraderVariant.values()) {
            String waitKey = WAIT_PREFIX + variant.id();
            String activeTraderKey = ACTIVE_TRADER_PREFIX + variant.id();
            String cooldownKey = COOLDOWN_PREFIX + variant.id();

            // The trader is searched for in every level. If it is dead or missing, the record and
            // wait are cleared and the cooldown starts from the current game time.
            if (data.hasUUID(activeTraderKey)) {
                Entity activeTrader = findEntity(player, data.getUUID(activeTraderKey));
                if (activeTrader instanceof WanderingTrader trader && trader.isAlive()) {
                    continue;
                }
                data.remove(activeTraderKey);
                data.remove(waitKey);
                data.putLong(cooldownKey, gameTime + RESPAWN_COOLDOWN);
            }

            if (!StructureTraderVariant.matchesEnvironment(level, playerPos, variant)) {
                data.remove(waitKey);
                continue;
            }
            if (data.getLong(cooldownKey) > gameTime) {
                return;
            }

            // Waiting keeps growing when a later step fails, so a blocked spawn is retried at each
            // following check. For example, the 120th check gives 24,000 and allows a spawn.
            long waitedTicks = data.getLong(waitKey) + CHECK_INTERVAL;
            data.putLong(waitKey, waitedTicks);
            if (waitedTicks < ENTRY_DELAY) {
                return;
            }
            if (hasNearbyTrader(level, playerPos, variant)) {
                return;
            }

            BlockPos spawnPos = findSpawnPosition(level, playerPos, variant);
            if (spawnPos == null) {
                return;
            }

            WanderingTrader trader = ModEntityTypes.createStructureTrader(variant, level);
            if (trader == null) {
                return;
            }
            // Centered on the block with a random yaw; the collision check after this guards
            // against the entity's full box overlapping blocks.
            trader.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D,
                    level.random.nextFloat() * 360.0F, 0.0F);
            if (!level.noCollision(trader)) {
                return;
            }

            variant.configure(trader, true);
            // Only a successful add records the UUID and clears the wait and cooldown; otherwise
            // the next check tries again.
            if (level.addFreshEntity(trader)) {
                data.putUUID(activeTraderKey, trader.getUUID());
                data.remove(waitKey);
                data.remove(cooldownKey);
            }
            return;
        }
    }

    /**
     * Searches every level, so a trader in a dimension other than the player's still counts as
     * present.
     */
    private static Entity findEntity(ServerPlayer player, UUID uuid) {
        for (ServerLevel level : player.getServer().getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * The unit box at the position grown by 48 on each side gives a 97-block cube.
     */
    private static boolean hasNearbyTrader(ServerLevel level, BlockPos pos, StructureTraderVariant variant) {
        List<WanderingTrader> traders = level.getEntitiesOfClass(
                WanderingTrader.class,
                new AABB(pos).inflate(EXISTING_TRADER_RANGE),
                trader -> StructureTraderVariant.fromTrader(trader) == variant);
        return !traders.isEmpty();
    }

    /**
     * Up to 48 random columns. Offsets lie in -12..12 on each axis, and columns closer than 5
     * blocks are rejected: for example, (3,4) gives 25 and is kept, while (3,3) gives 18 and is
     * skipped. The corners reach about 17 blocks. Each column tries 11 heights around a start
     * within 4 blocks of the origin.
     */
    private static BlockPos findSpawnPosition(ServerLevel level, BlockPos origin, StructureTraderVariant variant) {
        int minDistanceSquared = MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE;
        int diameter = MAX_SPAWN_DISTANCE * 2 + 1;

        for (int attempt = 0; attempt < 48; attempt++) {
            int offsetX = level.random.nextInt(diameter) - MAX_SPAWN_DISTANCE;
            int offsetZ = level.random.nextInt(diameter) - MAX_SPAWN_DISTANCE;
            if (offsetX * offsetX + offsetZ * offsetZ < minDistanceSquared) {
                continue;
            }

            int x = origin.getX() + offsetX;
            int z = origin.getZ() + offsetZ;
            int startY = origin.getY() + level.random.nextInt(9) - 4;

            // Search outward from startY, alternating up and down: 0, -1, +1, -2, +2, ...
            for (int offset = 0; offset <= 10; offset++) {
                // Offset 9 gives -5 and offset 10 gives +5, so heights from startY-5 to startY+5
                // are covered.
                int y = startY + (offset % 2 == 0 ? offset / 2 : -(offset + 1) / 2);
                BlockPos candidate = new BlockPos(x, y, z);
                if (isValidSpawnPosition(level, candidate, variant)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static boolean isValidSpawnPosition(ServerLevel level, BlockPos pos, StructureTraderVariant variant) {
        // The feet and head must lie inside build height, the feet inside the world border and a
        // loaded chunk.
        if (level.isOutsideBuildHeight(pos) || level.isOutsideBuildHeight(pos.above())
                || !level.getWorldBorder().isWithinBounds(pos) || !level.hasChunkAt(pos)) {
            return false;
        }
        if (isNearAnyPlayer(level, pos)) {
            return false;
        }
        if (!StructureTraderVariant.matchesEnvironment(level, pos, variant)) {
            return false;
        }

        BlockState feet = level.getBlockState(pos);
        BlockState head = level.getBlockState(pos.above());
        boolean feetClear = feet.getCollisionShape(level, pos).isEmpty();
        boolean headClear = head.getCollisionShape(level, pos.above()).isEmpty();
        if (!feetClear || !headClear || isDangerousBlock(feet) || isDangerousBlock(head)) {
            return false;
        }

        boolean feetWater = feet.getFluidState().is(FluidTags.WATER);
        boolean headWater = head.getFluidState().is(FluidTags.WATER);
        // Aquatic variants need feet and head both in water, or both dry with no fluid at all.
        // Other variants reject any fluid, waterlogged blocks included.
        if (variant.aquatic()) {
            if (feetWater != headWater) {
                return false;
            }
            if (!feetWater && (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty())) {
                return false;
            }
        } else if (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty()) {
            return false;
        }

        BlockPos floorPos = pos.below();
        BlockState floor = level.getBlockState(floorPos);
        // The floor's top face must be sturdy enough to stand on, and the floor itself must not be
        // a dangerous block.
        return floor.isFaceSturdy(level, floorPos, Direction.UP) && !isDangerousBlock(floor);
    }

    /**
     * A block counts as dangerous if it holds lava or is one of the listed harmful blocks; it is
     * checked at the feet, the head and the floor.
     */
    private static boolean isDangerousBlock(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA)
                || state.is(Blocks.FIRE)
                || state.is(Blocks.SOUL_FIRE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(Blocks.SOUL_CAMPFIRE)
                || state.is(Blocks.MAGMA_BLOCK)
                || state.is(Blocks.CACTUS)
                || state.is(Blocks.SWEET_BERRY_BUSH)
                || state.is(Blocks.WITHER_ROSE)
                || state.is(Blocks.POWDER_SNOW)
                || state.is(Blocks.POINTED_DRIPSTONE)
                || state.is(Blocks.BUBBLE_COLUMN);
    }

    /**
     * Only horizontal distance is compared, so a player far above or below still blocks the
     * column.
     */
    private static boolean isNearAnyPlayer(ServerLevel level, BlockPos pos) {
        int minDistanceSquared = MIN_SPAWN_DISTANCE * MIN_SPAWN_DISTANCE;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }

            int deltaX = player.blockPosition().getX() - pos.getX();
            int deltaZ = player.blockPosition().getZ() - pos.getZ();
            if (deltaX * deltaX + deltaZ * deltaZ < minDistanceSquared) {
                return true;
            }
        }
        return false;
    }
}
