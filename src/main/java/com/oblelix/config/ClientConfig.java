/*
 * Client config with two toggles built into SPEC; setPreferVillagerInventory stores the remembered
 * choice between opening the custom villager inventory and trading.
 */
package com.oblelix.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue SHOW_VILLAGERS_TAB = BUILDER.comment("Show the Villagers creative tab.")
                    .define("showVillagersTab", true);
    public static final ModConfigSpec.BooleanValue PREFER_VILLAGER_INVENTORY = BUILDER.comment(
                    "Open the custom villager inventory instead of trading after it was last selected.")
            .define("preferVillagerInventory", false);
    /**
     * Built after both defines so the spec includes both values.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private ClientConfig() {
    }

    public static void setPreferVillagerInventory(boolean inventory) {
        // Returns early when the value is unchanged, so no config write happens for a repeated
        // choice.
        if (PREFER_VILLAGER_INVENTORY.get() == inventory) return;
        PREFER_VILLAGER_INVENTORY.set(inventory);
        PREFER_VILLAGER_INVENTORY.save();
    }
}
