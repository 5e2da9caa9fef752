package com.oblelix.block;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/**
 * The paints a house can wear, one per painted house block. The serialized name is the lower-case
 * constant name, e.g. DARK_OAK gives "dark_oak", which is also the block id's prefix.
 */
public enum HousePaintVariant implements StringRepresentable {
    OAK,
    BIRCH,
    DARK_OAK,
    SPRUCE,
    JUNGLE,
    ACACIA,
    MANGROVE,
    CHERRY,
    CRIMSON,
    WARPED,
    BAMBOO,
    RED_MUSHROOM,
    BROWN_MUSHROOM,
    WHITE,
    LIGHT_GRAY,
    GRAY,
    BLACK,
    BROWN,
    RED,
    ORANGE,
    YELLOW,
    LIME,
    GREEN,
    CYAN,
    LIGHT_BLUE,
    BLUE,
    PURPLE,
    MAGENTA,
    PINK,
    NETHER_BRICK,
    ANDESITE,
    DIORITE,
    GRANITE,
    STONE_BRICK,
    SANDSTONE,
    BRICK;

    private final String serializedName = name().toLowerCase(Locale.ROOT);

    @Override
    public String getSerializedName() {
        return serializedName;
    }
}
