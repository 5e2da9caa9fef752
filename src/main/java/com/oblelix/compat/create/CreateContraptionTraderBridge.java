/*
 * Each use of a valid crank adds 10 progress ticks, and reaching 100 spawns the trader and starts
 * a world-wide cooldown. Progress is held only in memory, keyed weakly by level and then by crank
 * position, and is dropped when the pattern is broken, while the cooldown is active, or when
 * progress completes. The cooldown is stored in ContraptionTraderSavedData and measured against
 * overworld game time.
 */
package com.oblelix.compat.create;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.registry.ModEntityTypes;
import com.oblelix.util.ContraptionTraderSavedData;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * Spawns a contraption trader on a free seat when a vertical hand crank on top of a cogwheel is turned long enough.
 */
public final class CreateContraptionTraderBridge {

    /**
     * Ten uses reach REQUIRED_TICKS. A gap longer than 40 ticks between uses resets progress, and
     * the cooldown is 48000 ticks, which is 40 minutes.
     */
    private static final int REQUIRED_TICKS = 100;
    private static final int INPUT_GRACE_TICKS = 40;
    private static final long WORLD_COOLDOWN = 48000L;
    private static final Map<ServerLevel, Map<BlockPos, CrankProgress>> PROGRESS = new WeakHashMap<>();

    private CreateContraptionTraderBridge() {
    }

    public static void onUse(ServerLevel level, BlockPos crankPos, Player player) {
        Pattern pattern = findPattern(level, crankPos);
        // Overworld time gives a single clock, so the same cooldown applies no matter which
        // dimension the crank is in.
        long gameTime = level.getServer().overworld().getGameTime();
        if (pattern == null) {
            clearProgress(level, crankPos);
            return;
        }

        ContraptionTraderSavedData savedData = ContraptionTraderSavedData.get(level);
        if (savedData.isOnCooldown(gameTime)) {
            clearProgress(level, crankPos);
            // Rounds up to whole seconds: 1 tick left shows 0 min 1 s, and 1201 ticks shows 61 s,
            // displayed as 1 min 1 s.
            long seconds = (savedData.cooldownUntil() - gameTime + 19L) / 20L;
            player.displayClientMessage(Component.translatable(
                    "message.oblelix.contraption_trader.cooldown",
                    seconds / 60L,
                    seconds % 60L), true);
            return;
        }

        Map<BlockPos, CrankProgress> levelProgress = PROGRESS.computeIfAbsent(level, ignored -> new HashMap<>());
        CrankProgress previous = levelProgress.get(crankPos);
        // Progress older than the grace window is discarded, so that use starts again from 10.
        if (previous != null && gameTime - previous.lastActiveTick() > INPUT_GRACE_TICKS) {
            previous = null;
        }

        // The percentage equals ticks here because REQUIRED_TICKS is 100; for example, the third
        // use in a row shows 30.
        int ticks = Math.min(REQUIRED_TICKS, (previous == null ? 0 : previous.activeTicks()) + 10);
        if (ticks < REQUIRED_TICKS) {
            // Stored under an immutable copy so that a mutable position passed by the caller
            // cannot change the map key later.
            levelProgress.put(crankPos.immutable(), new CrankProgress(ticks, gameTime));
            player.displayClientMessage(Component.translatable(
                    "message.oblelix.contraption_trader.progress",
                    ticks * 100 / REQUIRED_TICKS), true);
            return;
        }

        // Progress is cleared before the spawn attempt, so a failed spawn also restarts the count.
        // The cooldown starts only when a trader is actually added.
        clearProgress(level, crankPos);
        if (spawnTrader(level, pattern)) {
            savedData.startCooldown(gameTime, WORLD_COOLDOWN);
            player.displayClientMessage(Component.translatable("message.oblelix.contraption_trader.spawned"), true);
        }
    }

    private static Pattern findPattern(ServerLevel level, BlockPos crankPos) {
        BlockState crankState = level.getBlockState(crankPos);
        // The crank must face straight up or down and sit on a cogwheel whose axis is vertical.
        if (!crankState.is(AllBlocks.HAND_CRANK.get())
                || !crankState.hasProperty(DirectionalKineticBlock.FACING)
                || crankState.getValue(DirectionalKineticBlock.FACING).getAxis() != Direction.Axis.Y) {
            return null;
        }

        BlockPos cogPos = crankPos.below();
        BlockState cogState = level.getBlockState(cogPos);
        if (!cogState.is(AllBlocks.COGWHEEL.get())
                || !cogState.hasProperty(BlockStateProperties.AXIS)
                || cogState.getValue(BlockStateProperties.AXIS) != Direction.Axis.Y) {
            return null;
        }

        // The seat must be horizontally adjacent to the cogwheel. The first unoccupied seat, in
        // the iteration order of the horizontal plane, is chosen.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos seatPos = cogPos.relative(direction);
            if (level.getBlockState(seatPos).getBlock() instanceof SeatBlock && !SeatBlock.isSeatOccupied(level, seatPos)) {
                return new Pattern(cogPos, seatPos);
            }
        }
        return null;
    }

    private static boolean spawnTrader(ServerLevel level, Pattern pattern) {
        WanderingTrader trader = ModEntityTypes.CONTRAPTION_TRADER.get().create(level);
        if (trader == null) {
            return false;
        }

        Vec3 seatCenter = Vec3.atBottomCenterOf(pattern.seatPos()).add(0.0, 0.5, 0.0);
        Vec3 cogCenter = Vec3.atCenterOf(pattern.cogPos());
        // Converts the seat-to-cog angle into Minecraft yaw so the trader faces the cog. For a cog
        // directly east (dx=1, dz=0), atan2 gives 0°, and subtracting 90 gives a yaw of -90, which
        // faces east.
        float yaw = (float) (Math.toDegrees(Math.atan2(cogCenter.z - seatCenter.z, cogCenter.x - seatCenter.x)) - 90.0D);
        trader.moveTo(seatCenter.x, seatCenter.y, seatCenter.z, yaw, 0.0F);
        StructureTraderVariant.CONTRAPTION.configure(trader, true);
        if (!level.addFreshEntity(trader)) {
            return false;
        }
        // The trader is seated only after it has been added to the level.
        SeatBlock.sitDown(level, pattern.seatPos(), trader);
        return true;
    }

    private static void clearProgress(ServerLevel level, BlockPos crankPos) {
        Map<BlockPos, CrankProgress> levelProgress = PROGRESS.get(level);
        if (levelProgress != null) {
            levelProgress.remove(crankPos);
        }
    }

    private record Pattern(BlockPos cogPos, BlockPos seatPos) {
    }

    /**
     * activeTicks is the accumulated progress, and lastActiveTick is the overworld game time of
     * the last counted use.
     */
    private record CrankProgress(int activeTicks, long lastActiveTick) {
    }
}
