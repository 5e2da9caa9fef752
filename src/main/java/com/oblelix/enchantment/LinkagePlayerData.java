/*
 * Keeps per-player linkage state in the player's persistent NBT: the chosen mode's ordinal, a
 * game-time deadline until which control counts as active, and the last mining face. isActive
 * stays true only while updateControl is called with active set at least once every ten ticks.
 * Reads fall back to defaults when a tag is absent.
 */
package com.oblelix.enchantment;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

public final class LinkagePlayerData {

    public static final String MODE_TAG = "ObleLixLinkageMode";

    private static final String ACTIVE_UNTIL_TAG = "ObleLixLinkageActiveUntil";
    private static final String FACE_TAG = "ObleLixLinkageFace";

    private LinkagePlayerData() {}

    public static LinkageMode getMode(Player player) {
        CompoundTag tag = player.getPersistentData();
        // A missing tag reads as 0, so a player who never changed mode is in STRAIGHT.
        return LinkageMode.byIndex(tag.getInt(MODE_TAG));
    }

    public static LinkageMode changeMode(Player player, int delta) {
        // Only the sign of delta matters: delta 5 moves one step forward, and stepping back from
        // STRAIGHT wraps to THREE_BY_THREE.
        LinkageMode next = LinkageMode.byIndex(getMode(player).ordinal() + Integer.signum(delta));
        player.getPersistentData().putInt(MODE_TAG, next.ordinal());
        return next;
    }

    public static void updateControl(Player player, boolean active, Direction face) {
        CompoundTag tag = player.getPersistentData();
        // Stays active for ten ticks after the last update.
        tag.putLong(ACTIVE_UNTIL_TAG, active ? player.level().getGameTime() + 10L : Long.MIN_VALUE);
        // A null face keeps whatever face was stored before.
        if (face != null) tag.putInt(FACE_TAG, face.ordinal());
    }

    public static boolean isActive(Player player) {
        // Example: after an active update at tick 100, this holds through tick 110 and fails from
        // tick 111.
        return player.getPersistentData().getLong(ACTIVE_UNTIL_TAG) >= player.level().getGameTime();
    }

    public static Direction getMiningFace(Player player) {
        int index = player.getPersistentData().getInt(FACE_TAG);
        Direction[] values = Direction.values();
        // An out-of-range index falls back to the side facing the player; a missing tag reads as
        // 0, which is Direction.DOWN.
        return index >= 0 && index < values.length ? values[index] : player.getDirection().getOpposite();
    }
}
