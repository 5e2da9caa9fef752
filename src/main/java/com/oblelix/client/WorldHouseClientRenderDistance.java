/*
 * Widens the client render distance and turns off smart culling while the player is in a house
 * world dimension. Outside those dimensions, or with no level loaded, the configured settings pass
 * through unchanged.
 */
package com.oblelix.client;

import com.oblelix.world.WorldHouseManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

public final class WorldHouseClientRenderDistance {
    private WorldHouseClientRenderDistance() {
    }

    public static int effective(int configuredDistance) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !WorldHouseManager.isWorldDimension(level.dimension())) {
            return configuredDistance;
        }

        // Only border sizes in the range of house worlds widen the render distance to cover the whole world
        double borderSize = level.getWorldBorder().getSize();
        // The upper bound adds 1.0 of slack, so borders from 96 up to 321 blocks qualify.
        if (borderSize < 96.0
                || borderSize > 320.0 + 1.0) {
            return configuredDistance;
        }

        // Example: a border of 170 blocks gives ceil(10.625) = 11 chunks, so the result is at
        // least 12 and the whole border stays in view from the centre.
        int worldDiameterChunks = Mth.ceil(borderSize / 16.0);
        return Math.max(configuredDistance, worldDiameterChunks + 1);
    }

    public static boolean allowSmartCull(boolean configuredSmartCull) {
        ClientLevel level = Minecraft.getInstance().level;
        return configuredSmartCull
                && (level == null || !WorldHouseManager.isWorldDimension(level.dimension()));
    }
}
