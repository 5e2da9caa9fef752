// Stand-in for Minecraft's DataFixTypes: only the members the mod calls, written from its callers.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
