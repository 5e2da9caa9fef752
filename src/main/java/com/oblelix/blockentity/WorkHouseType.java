/*
 * Lists the work house kinds, each with an id that builds its translation key and GUI texture
 * name, and a flag for whether it has an input slot.
 */
package com.oblelix.blockentity;

import net.minecraft.resources.ResourceLocation;

public enum WorkHouseType {
    IRON("iron_house", false),
    FARMING("farming_house", true),
    SHULKER("shulker_house", true),
    LOGGING("logging_house", true),
    WATER("water_house", false),
    LAVA("lava_house", false);

    private final String id;
    private final boolean hasInputSlot;
    private final String guiName;

    WorkHouseType(String id, boolean hasInputSlot) {
        // The GUI texture name defaults to the id.
        this(id, hasInputSlot, id);
    }

    WorkHouseType(String id, boolean hasInputSlot, String guiName) {
        this.id = id;
        this.hasInputSlot = hasInputSlot;
        this.guiName = guiName;
    }

    public String id() {
        return id;
    }

    public boolean hasInputSlot() {
        return hasInputSlot;
    }

    public int slotCount() {
        // Ten slots for villagers and outputs, plus one when an input slot exists, e.g. FARMING
        // has 11.
        return WorkHouseBlockEntity.OUTPUT_SLOT_START + WorkHouseBlockEntity.OUTPUT_SLOT_COUNT
                + (hasInputSlot ? 1 : 0);
    }

    public String displayNameKey() {
        return "screen.oblelix." + id;
    }

    public ResourceLocation guiTexture() {
        return ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/" + guiName + "_gui.png");
    }
}
