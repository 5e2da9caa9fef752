/*
 * Rewrites outgoing time packets for a player who stands in a fixed_day or fixed_night area of a
 * world dimension, so that regular time updates can't override the pinned time. Other packets,
 * other dimensions and players outside those traits pass through unchanged.
 */
package com.oblelix.world.trait;

import com.oblelix.world.WorldHouseManager;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class WorldHouseTimePackets {
    private static final ResourceLocation FIXED_DAY = id("fixed_day");
    private static final ResourceLocation FIXED_NIGHT = id("fixed_night");

    private WorldHouseTimePackets() {
    }

    public static Packet<?> replace(ServerPlayer player, Packet<?> packet) {
        if (!(packet instanceof ClientboundSetTimePacket)
                || !WorldHouseManager.isWorldDimension(player.level().dimension())) {
            return packet;
        }

        ServerLevel level = player.serverLevel();
        // Both checks use the player's block position; when both traits apply, day is shown.
        boolean fixedDay = WorldHouseManager.hasTraitAt(level, player.blockPosition(), FIXED_DAY);
        boolean fixedNight = WorldHouseManager.hasTraitAt(level, player.blockPosition(), FIXED_NIGHT);
        if (!fixedDay && !fixedNight) {
            return packet;
        }

        ServerLevel overworld = player.server.overworld();
        long source = overworld.getDayTime();
        long day = Math.floorDiv(source, 24000L) * 24000L;
        // Uses the same math as TimeTrait: an overworld day time of 50000 gives 54000 for day or
        // 66000 for night, with daylight off.
        long shownTime = fixedDay ? day + 6000L : day + 18000L;
        return new ClientboundSetTimePacket(overworld.getGameTime(), shownTime, false);
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("oblelix", path);
    }
}
