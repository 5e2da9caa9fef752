// Stand-in for Minecraft's Sheep: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

public class Sheep {
}
