/*
 * Keeps one game-time deadline for the whole server in the overworld's saved-data storage. get
 * fetches or creates the single instance. startCooldown sets the deadline and marks the data dirty
 * so that save writes it, and load reads it back.
 */
package com.oblelix.util;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;

public final class ContraptionTraderSavedData extends SavedData {
    private static final String NAME = "oblelix_contraption_trader";
    private static final String COOLDOWN_UNTIL = "CooldownUntil";

    private long cooldownUntil;

    public static ContraptionTraderSavedData get(ServerLevel level) {
        // The data always comes from the overworld's storage, so callers in any dimension share
        // the same deadline.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                ContraptionTraderSavedData::new,
                ContraptionTraderSavedData::load,
                DataFixTypes.LEVEL
        ), NAME);
    }

    public boolean isOnCooldown(long gameTime) {
        // The comparison is strict, so the cooldown has already ended at the tick equal to
        // cooldownUntil.
        return gameTime < cooldownUntil;
    }

    public long cooldownUntil() {
        return cooldownUntil;
    }

    public void startCooldown(long gameTime, long duration) {
        // For example, gameTime 1000 with duration 200 gives a deadline of 1200. setDirty is what
        // makes the new value get saved.
        cooldownUntil = gameTime + duration;
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLong(COOLDOWN_UNTIL, cooldownUntil);
        return tag;
    }

    private static ContraptionTraderSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        ContraptionTraderSavedData data = new ContraptionTraderSavedData();
        data.cooldownUntil = tag.getLong(COOLDOWN_UNTIL);
        return data;
    }
}
