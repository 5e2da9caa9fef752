// Stand-in for Minecraft's Raider: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.raid;

public abstract class Raider {
}
