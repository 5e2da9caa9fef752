/*
 * Defines the built-in traits and adds them to WorldHouseTraitRegistry through register(), which
 * must run before the registry can roll, resolve or dispatch these ids. Time and weather traits
 * never change the level itself. They send the player's client packets that show a fixed time of
 * day or thunder while inside, and on exit they resend the real time and weather of the level that
 * applies to the player then. Environment and basic traits carry no behaviour here beyond their id
 * and dimension.
 */
package com.oblelix.world.trait;

import com.oblelix.world.WorldHouseManager;

import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;

public final class BuiltinWorldHouseTraits {
    private BuiltinWorldHouseTraits() {
    }

    /**
     * The registry rejects duplicate ids, so a second call to this method throws
     * IllegalArgumentException on fixed_day.
     */
    public static void register() {
        WorldHouseTraitRegistry.register(new TimeTrait("fixed_day", TimeMode.DAY));
        WorldHouseTraitRegistry.register(new TimeTrait("fixed_night", TimeMode.NIGHT));
        WorldHouseTraitRegistry.register(new WeatherTrait("fixed_thunder", WeatherMode.THUNDER));
        WorldHouseTraitRegistry.register(new EnvironmentTrait("village", "world_house_village"));
        WorldHouseTraitRegistry.register(new BasicTrait("no_mob_spawns"));
        WorldHouseTraitRegistry.register(new BasicTrait("triple_ore_generation"));
    }

    /**
     * All built-in ids share the oblelix namespace; fixed_day becomes oblelix:fixed_day.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("oblelix", path);
    }

    /**
     * The record accessor worldDimension replaces the interface default with the given id, so
     * village maps to oblelix:world_house_village.
     */
    private record EnvironmentTrait(ResourceLocation id, ResourceLocation worldDimension) implements WorldHouseTrait {
        private EnvironmentTrait(String traitPath, String dimensionPath) {
            this(BuiltinWorldHouseTraits.id(traitPath), ResourceLocation.fromNamespaceAndPath("oblelix", dimensionPath));
        }
    }

    /**
     * Keeps every default hook and the derived dimension; triple_ore_generation gives
     * oblelix:world_house_triple_ore_generation.
     */
    private record BasicTrait(ResourceLocation id) implements WorldHouseTrait {
        private BasicTrait(String path) {
            this(BuiltinWorldHouseTraits.id(path));
        }
    }

    private enum TimeMode { DAY, NIGHT }

    private static final class TimeTrait implements WorldHouseTrait {
        private final ResourceLocation id;
        private final TimeMode mode;

        private TimeTrait(String path, TimeMode mode) {
            this.id = BuiltinWorldHouseTraits.id(path);
            this.mode = mode;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public void onPlayerEnter(ServerPlayer player, WorldHouseTraitContext context) {
            sync(player, context);
        }

        @Override
        public void onPlayerTick(ServerPlayer player, WorldHouseTraitContext context) {
            // Resent every tick so the level's periodic time update never stays shown.
            sync(player, context);
        }

        @Override
        public void onPlayerExit(ServerPlayer player, WorldHouseTraitContext context) {
            // While the player is still in a world dimension, the overworld's time is sent;
            // otherwise the time of the player's current level is sent. The daylight flag comes
            // from that level's game rule, so the client clock can run again.
            ServerLevel normal = WorldHouseManager.isWorldDimension(player.level().dimension())
                    ? player.server.overworld() : player.serverLevel();
            player.connection.send(new ClientboundSetTimePacket(normal.getGameTime(),
                    normal.getDayTime(), normal.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)));
        }

        /**
         * Keeps the overworld's day count but pins the time within the day. Example: a day time of
         * 50000 gives floorDiv 2 and a day start of 48000, so DAY sends 54000 and NIGHT sends
         * 66000. The false flag keeps the client clock from advancing between packets.
         */
        private void sync(ServerPlayer player, WorldHouseTraitContext context) {
            ServerLevel overworld = context.server().overworld();
            long source = overworld.getDayTime();
            long day = Math.floorDiv(source, 24000L) * 24000L;
            long dayTime = mode == TimeMode.DAY ? day + 6000L : day + 18000L;
            player.connection.send(new ClientboundSetTimePacket(overworld.getGameTime(), dayTime, false));
        }
    }

    private enum WeatherMode { CLEAR, THUNDER }

    private static final class WeatherTrait implements WorldHouseTrait {
        private final ResourceLocation id;
        private final WeatherMode mode;

        private WeatherTrait(String path, WeatherMode mode) {
            this.id = BuiltinWorldHouseTraits.id(path);
            this.mode = mode;
        }

        @Override
        public ResourceLocation id() {
            return id;
        }

        @Override
        public void onPlayerEnter(ServerPlayer player, WorldHouseTraitContext context) {
            sync(player);
        }

        @Override
        public void onPlayerTick(ServerPlayer player, WorldHouseTraitContext context) {
            // Weather is resent only every 40 ticks, at tickCount 0, 40, 80 and so on, not on
            // every tick.
            if (player.tickCount % 40 == 0) {
                sync(player);
            }
        }

        @Override
        public void onPlayerExit(ServerPlayer player, WorldHouseTraitContext context) {
            ServerLevel normal = WorldHouseManager.isWorldDimension(player.level().dimension())
                    ? player.server.overworld() : player.serverLevel();
            // A partial tick of 1.0F reads the level's current rain and thunder strengths.
            sendWeather(player, normal.isRaining(), normal.getRainLevel(1.0F), normal.getThunderLevel(1.0F));
        }

        /**
         * THUNDER sends raining with rain 1 and thunder 1; CLEAR would send no rain with both
         * levels 0.
         */
        private void sync(ServerPlayer player) {
            sendWeather(player, mode != WeatherMode.CLEAR,
                    mode == WeatherMode.CLEAR ? 0.0F : 1.0F,
                    mode == WeatherMode.THUNDER ? 1.0F : 0.0F);
        }
    }

    /**
     * Sends the start or stop rain event first, then the rain strength and the thunder strength,
     * each as its own game event packet.
     */
    private static void sendWeather(ServerPlayer player, boolean raining, float rainLevel, float thunderLevel) {
        player.connection.send(new ClientboundGameEventPacket(raining
                ? ClientboundGameEventPacket.START_RAINING : ClientboundGameEventPacket.STOP_RAINING, 0.0F));
        player.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, rainLevel));
        player.connection.send(new ClientboundGameEventPacket(
                ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, thunderLevel));
    }
}
