// Stand-in for Minecraft's Breeze: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster.breeze;

public class Breeze {
}
