// Stand-in for Minecraft's AbstractVillager: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

public abstract class AbstractVillager {
}
