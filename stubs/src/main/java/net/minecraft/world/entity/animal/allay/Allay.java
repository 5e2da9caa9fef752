// Stand-in for Minecraft's Allay: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.allay;

public class Allay {
}
