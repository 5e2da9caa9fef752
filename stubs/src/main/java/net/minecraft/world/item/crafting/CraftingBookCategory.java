// Stand-in for Minecraft's CraftingBookCategory: the recipe book tab of a crafting recipe.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

public enum CraftingBookCategory {
    BUILDING("building"), REDSTONE("redstone"), EQUIPMENT("equipment"), MISC("misc");

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(CraftingBookCategory::byName, CraftingBookCategory::getSerializedName);

    private final String name;

    CraftingBookCategory(String name) { this.name = name; }

    public String getSerializedName() { return name; }

    static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory c : values()) if (c.name.equals(name)) return c;
        // An unknown name falls back to MISC in this stub, whereas Minecraft's codec for this enum
        // reports a decoding error.
        return MISC;
    }
}
