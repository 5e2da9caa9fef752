/*
 * Links two teleporter houses by position and moves players who stand on one of them to the other.
 * On the server, tick scans every fifth game tick for living players in a thin slab just above the
 * block. Each of those players runs a 60-tick countdown before finishTeleport, which needs
 * villagers in both houses and a link that points both ways. Three static collections, shared by
 * every teleporter house, track per-player countdowns, cooldowns and pads a player must step off
 * first. The link is saved as three integers and reaches menus as 16-bit halves.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class TeleporterHouseBlockEntity extends AbstractMachineHouseBlockEntity
{
    public static final int SLOT_COUNT = 1;
    public static final int DATA_COUNT = 7;

    private static final long TELEPORT_COOLDOWN_TICKS = 40L;
    private static final long TELEPORT_COUNTDOWN_TICKS = 60L;
    /**
     * Static, so a player's cooldown applies at every teleporter house; each value is the game
     * time from which that player may teleport again.
     */
    private static final Map<UUID, Long> TELEPORT_COOLDOWNS = new HashMap<>();
    /**
     * Holds one attempt per player. An attempt whose source or target differs from the current pad
     * is replaced, which restarts the countdown.
     */
    private static final Map<UUID, TeleportAttempt> TELEPORT_ATTEMPTS = new HashMap<>();
    /**
     * Holds player/pad pairs that cannot trigger until the player leaves that pad's area. A pair
     * is added for the target pad on arrival and for the source pad on failure.
     */
    private static final Set<TeleportResetKey> TELEPORT_RESET_REQUIRED = new HashSet<>();

    @Nullable
    private BlockPos linkedPos;

    private final ContainerData data = new ContainerData()
    {
        @Override
        public int get(int index)
        {
            if (index == 0)
            {
                return TeleporterHouseBlockEntity.this.linkedPos == null ? 0 : 1;
            }

            BlockPos linked = TeleporterHouseBlockEntity.this.linkedPos;
            if (linked == null)
            {
                return 0;
            }

            int coordinate = switch (index)
            {
                case 1, 2 -> linked.getX();
                case 3, 4 -> linked.getY();
                case 5, 6 -> linked.getZ();
                default -> 0;
            };

            // Odd indices give the low 16 bits and even indices the high 16 bits, so each
            // coordinate is sent as two values no wider than 16 bits. For example, X = -5
            // (0xFFFFFFFB) gives 0xFFFB at index 1 and 0xFFFF at index 2.
            return (index & 1) == 1 ? coordinate & 0xFFFF : coordinate >>> 16 & 0xFFFF;
        }

        // Ignores writes, so the link cannot be changed through menu data.
        @Override
        public void set(int index, int value)
        {
        }

        @Override
        public int getCount()
        {
            return DATA_COUNT;
        }
    };

    public TeleporterHouseBlockEntity(BlockPos pos, BlockState state)
    {
        super(ModBlockEntities.TELEPORTER_HOUSE.get(), MachineHouseType.TELEPORTER, pos, state, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, TeleporterHouseBlockEntity blockEntity)
    {
        if (!(level instanceof ServerLevel serverLevel))
        {
            return;
        }

        // The countdown is measured against game time, so it still ends 60 ticks after it started,
        // but it is only checked in 5-tick steps.
        if (serverLevel.getGameTime() % 5L == 0L)
        {
            blockEntity.teleportStandingPlayers(serverLevel);
        }
    }

    public boolean hasLink()
    {
        return this.linkedPos != null;
    }

    @Nullable
    public BlockPos getLinkedPos()
    {
        return this.linkedPos;
    }

    public ContainerData getData()
    {
        return this.data;
    }

    public void link(BlockPos targetPos)
    {
        // Stores an immutable copy, so a mutable position passed in cannot later shift the stored
        // link.
        this.linkedPos = targetPos.immutable();
        this.setChanged();
    }

    public void clearLink()
    {
        this.linkedPos = null;
        this.setChanged();
    }

    /**
     * Loads the partner's chunk so the lookup can find it, and clears the partner only if it links
     * back here. A partner already relinked elsewhere keeps its link; this side is cleared either
     * way.
     */
    public void unlinkOtherSide(ServerLevel level)
    {
        if (this.linkedPos == null)
        {
            return;
        }

        BlockPos targetPos = this.linkedPos;
        level.getChunkAt(targetPos);
        if (level.getBlockEntity(targetPos) instanceof TeleporterHouseBlockEntity target && target.isLinkedTo(this.worldPosition))
        {
            target.clearLink();
        }

        this.clearLink();
    }

    private boolean isLinkedTo(BlockPos pos)
    {
        return this.linkedPos != null && this.linkedPos.equals(pos);
    }

    public boolean canTeleportTo(TeleporterHouseBlockEntity target)
    {
        return this.hasVillager()
                && target != null
                && target.hasVillager()
                && this.linkedPos != null
                && this.linkedPos.equals(target.getBlockPos())
                && target.linkedPos != null
                && target.linkedPos.equals(this.worldPosition);
    }

    private void teleportStandingPlayers(ServerLevel level)
    {
        if (this.linkedPos == null)
        {
            return;
        }

        // The box covers the full block width from the top face up to 0.35 above it, so only
        // entities overlapping that slab, such as a player standing on the block, are found.
        AABB area = new AABB(
                this.worldPosition.getX(),
                this.worldPosition.getY() + 1.0D,
                this.worldPosition.getZ(),
                this.worldPosition.getX() + 1.0D,
                this.worldPosition.getY() + 1.35D,
                this.worldPosition.getZ() + 1.0D);

        List<Player> players = level.getEntitiesOfClass(Player.class, area, LivingEntity::isAlive);
        long gameTime = level.getGameTime();
        for (Player player : players)
        {
            if (TELEPORT_RESET_REQUIRED.contains(new TeleportResetKey(player.getUUID(), this.worldPosition)))
            {
                continue;
            }

            // A default of 0 means a player with no recorded teleport is never held back by the
            // cooldown.
            long nextAllowed = TELEPORT_COOLDOWNS.getOrDefault(player.getUUID(), 0L);
            if (nextAllowed > gameTime)
            {
                continue;
            }

            tickTeleportAttempt(level, player, gameTime);
        }

        // Drops this pad's attempts whose player is no longer in the area, and clears their reset
        // flag too. Attempts belonging to other pads are kept.
        TELEPORT_ATTEMPTS.entrySet().removeIf(entry -> {
            TeleportAttempt attempt = entry.getValue();
            if (!attempt.sourcePos().equals(this.worldPosition))
            {
                return false;
            }

            boolean playerLeft = players.stream().noneMatch(player -> player.getUUID().equals(entry.getKey()));
            if (playerLeft)
            {
                TELEPORT_RESET_REQUIRED.remove(new TeleportResetKey(entry.getKey(), this.worldPosition));
            }
            return playerLeft;
        });

        // Releases this pad's remaining reset flags once the player is off the pad, so stepping
        // back on starts a new countdown.
        TELEPORT_RESET_REQUIRED.removeIf(key -> key.sourcePos().equals(this.worldPosition)
                && players.stream().noneMatch(player -> player.getUUID().equals(key.playerId())));
    }

    private void tickTeleportAttempt(ServerLevel level, Player player, long gameTime)
    {
        UUID playerId = player.getUUID();
        TeleportAttempt attempt = TELEPORT_ATTEMPTS.get(playerId);
        // A new attempt starts at the current time with lastSecond -1, so the first countdown
        // message is always shown.
        if (attempt == null || !attempt.matches(this.worldPosition, this.linkedPos))
        {
            attempt = new TeleportAttempt(this.worldPosition.immutable(), this.linkedPos.immutable(), gameTime, -1);
        }

        long elapsed = gameTime - attempt.startedAt();
        if (elapsed >= TELEPORT_COUNTDOWN_TICKS)
        {
            TELEPORT_ATTEMPTS.remove(playerId);
            finishTeleport(level, player);
            return;
        }

        // Example: at elapsed 0 this gives ceil(60/20) = 3; at elapsed 45 it gives ceil(0.75) = 1.
        // A message is sent only when this number changes.
        int remainingSeconds = (int) Math.ceil((TELEPORT_COUNTDOWN_TICKS - elapsed) / 20.0D);
        if (remainingSeconds != attempt.lastSecond())
        {
            player.displayClientMessage(Component.translatable("message.oblelix.teleporter_house.countdown", remainingSeconds), true);
            attempt = attempt.withLastSecond(remainingSeconds);
        }

        // Stored on every pass, so a newly created attempt is recorded even when no message was
        // sent.
        TELEPORT_ATTEMPTS.put(playerId, attempt);
    }

    /**
     * The checks run in order so the player sees the most specific reason. A missing partner block
     * also removes this house's link.
     */
    private void finishTeleport(ServerLevel level, Player player)
    {
        if (this.linkedPos == null)
        {
            failTeleport(player, this.worldPosition, "message.oblelix.teleporter_house.failed.no_link");
            return;
        }

        if (!this.hasVillager())
        {
            failTeleport(player, this.worldPosition, "message.oblelix.teleporter_house.failed.source_no_villager");
            return;
        }

        level.getChunkAt(this.linkedPos);
        if (level.getBlockEntity(this.linkedPos) instanceof TeleporterHouseBlockEntity target)
        {
            if (!target.hasVillager())
            {
                failTeleport(player, this.worldPosition, "message.oblelix.teleporter_house.failed.target_no_villager");
            }
            else if (!this.canTeleportTo(target))
            {
                failTeleport(player, this.worldPosition, "message.oblelix.teleporter_house.failed.no_link");
            }
            else
            {
                TELEPORT_COOLDOWNS.put(player.getUUID(), level.getGameTime() + TELEPORT_COOLDOWN_TICKS);
                // Flags the player at the arrival pad so they do not start a countdown back
                // straight away; the 40-tick cooldown also applies.
                TELEPORT_RESET_REQUIRED.add(new TeleportResetKey(player.getUUID(), this.linkedPos.immutable()));
                // Lands the player centred on the target block, standing on its top face.
                player.teleportTo(this.linkedPos.getX() + 0.5D, this.linkedPos.getY() + 1.0D, this.linkedPos.getZ() + 0.5D);
            }
        }
        else
        {
            this.clearLink();
            failTeleport(player, this.worldPosition, "message.oblelix.teleporter_house.failed.missing_block");
        }
    }

    /**
     * Flags the player at the source pad so a failed teleport is not retried on every countdown
     * until they step off. The reason appears in the action bar.
     */
    private static void failTeleport(Player player, BlockPos sourcePos, String reasonKey)
    {
        TELEPORT_RESET_REQUIRED.add(new TeleportResetKey(player.getUUID(), sourcePos));
        player.displayClientMessage(Component.translatable("message.oblelix.teleporter_house.failed", Component.translatable(reasonKey)), true);
    }

    @Override
    protected void saveMachineData(CompoundTag tag)
    {
        if (this.linkedPos != null)
        {
            tag.putInt("LinkedX", this.linkedPos.getX());
            tag.putInt("LinkedY", this.linkedPos.getY());
            tag.putInt("LinkedZ", this.linkedPos.getZ());
        }
    }

    @Override
    protected void loadMachineData(CompoundTag tag)
    {
        // A link is restored only when all three keys are present; otherwise any stale link is
        // cleared.
        if (tag.contains("LinkedX") && tag.contains("LinkedY") && tag.contains("LinkedZ"))
        {
            this.linkedPos = new BlockPos(tag.getInt("LinkedX"), tag.getInt("LinkedY"), tag.getInt("LinkedZ"));
        }
        else
        {
            this.linkedPos = null;
        }
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player)
    {
        return MachineHouseMenu.teleporter(containerId, inventory, this, this.worldPosition);
    }

    /**
     * lastSecond is the last countdown value shown to the player, or -1 before any message.
     */
    private record TeleportAttempt(BlockPos sourcePos, BlockPos targetPos, long startedAt, int lastSecond)
    {
        private boolean matches(BlockPos sourcePos, @Nullable BlockPos targetPos)
        {
            return targetPos != null && this.sourcePos.equals(sourcePos) && this.targetPos.equals(targetPos);
        }

        private TeleportAttempt withLastSecond(int lastSecond)
        {
            return new TeleportAttempt(this.sourcePos, this.targetPos, this.startedAt, lastSecond);
        }
    }

    private record TeleportResetKey(UUID playerId, BlockPos sourcePos)
    {
    }
}
