// Stand-in for Minecraft's Pillager: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster;

public class Pillager {
}
