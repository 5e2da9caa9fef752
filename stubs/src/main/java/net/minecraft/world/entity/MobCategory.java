// Stand-in for Minecraft's MobCategory: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER, CREATURE, AMBIENT, WATER_CREATURE, MISC
}
