// Stand-in for Minecraft's Monster: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster;

public abstract class Monster {
}
