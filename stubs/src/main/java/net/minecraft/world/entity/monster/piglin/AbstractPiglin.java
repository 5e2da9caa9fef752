// Stand-in for Minecraft's AbstractPiglin: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster.piglin;

public abstract class AbstractPiglin {
}
