/*
 * A trait is an id plus optional hooks that WorldHouseTraitRegistry calls when a world is created
 * or deleted and when a player enters, ticks in or leaves it. Each hook does nothing by default.
 */
package com.oblelix.world.trait;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public interface WorldHouseTrait {
    /**
     * The registry keys traits by this id and rejects duplicates.
     */
    ResourceLocation id();

    default ResourceLocation worldDimension() {
        // Only the id path is used. Example: no_mob_spawns gives
        // oblelix:world_house_no_mob_spawns.
        return ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_" + id().getPath());
    }

    default void onWorldCreated(WorldHouseTraitContext context) {
    }

    default void onWorldDeleted(WorldHouseTraitContext context) {
    }

    default void onPlayerEnter(ServerPlayer player, WorldHouseTraitContext context) {
    }

    default void onPlayerTick(ServerPlayer player, WorldHouseTraitContext context) {
    }

    default void onPlayerExit(ServerPlayer player, WorldHouseTraitContext context) {
    }
}
