// Stand-in for Minecraft's BedPart: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum BedPart implements StringRepresentable {
    HEAD("head"),
    FOOT("foot");

    private final String name;

    BedPart(String name) { this.name = name; }

    @Override public String getSerializedName() { return name; }
}
