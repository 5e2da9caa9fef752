/*
 * Lists the machine house kinds, each pairing a string id with a GUI texture location built once
 * in the constructor. The id feeds displayNameKey, and the texture is looked up by guiTexture.
 */
package com.oblelix.blockentity;

import net.minecraft.resources.ResourceLocation;

/**
 * Each type has an id and a GUI texture under the oblelix namespace. Several types share one
 * texture.
 */
public enum MachineHouseType {
    SPAWNER("spawner_house", "2slot_house"),
    FEEDING("feeding_house", "feeding_house"),
    FAMILY("family_house", "family_house"),
    FROG("frog_house", "frog_house"),
    WOOL("wool_house", "wool_house"),
    PIGLIN("piglin_house", "piglin_house"),
    FURNACE("furnace_house", "furnace_house"),
    PLACER("placer_house", "placer_house"),
    BREAKER("breaker_house", "breaker_house"),
    CURE("cure_house", "cure_house.gui.png"),
    CRAFT("craft_house", "craft_house"),
    DISMANTLING("dismantling_house", "dismantling_house"),
    ELEVATOR("elevator_house", "1slot_house"),
    TELEPORTER("teleporter_house", "1slot_house"),
    CHUNK("chunk_house", "1slot_house"),
    EXPERIENCE("experience_house", "1slot_house"),
    ENCHANT("enchant_house", "enchant_house"),
    GRINDSTONE("grindstone_house", "enchant_house"),
    BEEHIVE("beehive_house", "beehive_house"),
    CHICKEN("chicken_house", "chunk_house"),
    FISHING("fishing_house", "fishing_house"),
    MULTI("multi_house", "1slot_house"),
    DISPOSAL("disposal_house", "disposal_house"),
    COLLECTION("collection_house", "collection_house"),
    ENDER("ender_house", "ender_house.gui.png"),
    DJ("dj_house", "dj_house"),
    SPEAKER("speaker_house", "2slot_house"),
    SKELETON("skeleton_house", "2slot_house"),
    PILLAGER("pillager_house", "cure_house.gui.png"),
    GHAST("ghast_house", "2slot_house"),
    CREEPER("creeper_house", "2slot_house"),
    OBSERVER("observer_house", "2slot_house"),
    CAT("cat_house", "cat_house"),
    BLAZE("blaze_house", "blaze_house"),
    BREEZE("breeze_house", "1slot_house"),
    WITCH("witch_house", "2slot_house"),
    HOPPER("hopper_house", "hopper_house"),
    COMPACT("compact_house", "2slot_house"),
    COMPACT_STORAGE("compact_storage_house", "2slot_house"),
    MOVING("moving_house", "2slot_house"),
    SNIFFER("sniffer_house", "sniffer_house"),
    TRADING_TABLE("trading_table", "2slot_house"),
    TRADING_HOUSE("trading_house", "trading_house"),
    COSTUME("costume_house", "costume_house_villager");

    /**
     * Used unchanged in the translation key, so renaming it changes which localized screen name is
     * found.
     */
    private final String id;
    /**
     * Resolved once per constant at class load and shared by every caller.
     */
    private final ResourceLocation guiTexture;

    MachineHouseType(String id, String guiName) {
        this.id = id;
        // Names ending in ".png" are used as the file name as given; others get "_gui.png"
        // appended. Example: HOPPER gives textures/gui/hopper_house_gui.png, while CURE keeps
        // textures/gui/cure_house.gui.png.
        String fileName = guiName.endsWith(".png") ? guiName : guiName + "_gui.png";
        this.guiTexture = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/" + fileName);
    }

    public String id() {
        return id;
    }

    /**
     * Example: HOPPER gives "screen.oblelix.hopper_house".
     */
    public String displayNameKey() {
        return "screen.oblelix." + id;
    }

    public ResourceLocation guiTexture() {
        return guiTexture;
    }
}
