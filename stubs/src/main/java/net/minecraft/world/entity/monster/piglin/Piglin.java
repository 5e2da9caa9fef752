// Stand-in for Minecraft's Piglin: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster.piglin;

public class Piglin {
}
