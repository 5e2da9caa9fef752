/*
 * Gives the vertical lift applied to a rendered villager, which is nonzero only for a
 * CostumeWearer that reports it is using a player skin.
 */
package com.oblelix.client.renderer;

import com.oblelix.costume.CostumeWearer;

import net.minecraft.world.entity.LivingEntity;

final class VillagerRenderPosition {
    /**
     * Equals 0.0375 blocks.
     */
    private static final float PLAYER_SKIN_Y_OFFSET = 0.75F / 20.0F;

    private VillagerRenderPosition() {
    }

    static float playerSkinYOffset(LivingEntity entity) {
        if (!(entity instanceof CostumeWearer costumeWearer)) {
            return 0.0F;
        }

        return costumeWearer.obleLix$isUsingPlayerSkin()
                ? PLAYER_SKIN_Y_OFFSET
                : 0.0F;
    }
}
