/*
 * Exposes a costume id on an object. An empty id or "classic" means no costume, and a "custom:"
 * prefix marks a player-skin costume.
 */
package com.oblelix.costume;

public interface CostumeWearer {
    String COSTUME_DATA_KEY = "ObleLixCostumeType";
    String CLASSIC_STATE = "classic";

    String obleLix$getCostume();

    void obleLix$setCostume(String costume);

    default boolean obleLix$isWearingCostume() {
        return !obleLix$getCostume().isEmpty()
                && !CLASSIC_STATE.equals(obleLix$getCostume());
    }

    default boolean obleLix$isUsingPlayerSkin() {
        return obleLix$getCostume().startsWith("custom:");
    }
}
