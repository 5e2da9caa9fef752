/*
 * Holds head, body and leg proportions in percent, each clamped to 50–150 on construction, so 200
 * is stored as 150; the default is 100 for each.
 */
package com.oblelix.costume;

import net.minecraft.util.Mth;

public record PlayerSkinSettings(int headSize, int bodySize, int legSize) {
    public static final PlayerSkinSettings DEFAULT = new PlayerSkinSettings(100, 100, 100);

    public PlayerSkinSettings {
        headSize = Mth.clamp(headSize, 50, 150);
        bodySize = Mth.clamp(bodySize, 50, 150);
        legSize = Mth.clamp(legSize, 50, 150);
    }
}
