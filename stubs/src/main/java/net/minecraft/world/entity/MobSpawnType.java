// Stand-in for Minecraft's MobSpawnType: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public enum MobSpawnType {
}
