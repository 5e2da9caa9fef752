// Stand-in for Minecraft's MobSpawnType: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, SPAWNER, SPAWN_EGG, BREEDING, COMMAND, EVENT, CONVERSION, TRIAL_SPAWNER;

    public static boolean isSpawner(MobSpawnType type) {
        return type == SPAWNER || type == TRIAL_SPAWNER;
    }
}
