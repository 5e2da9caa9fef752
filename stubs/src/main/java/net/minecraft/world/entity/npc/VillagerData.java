// Stand-in for Minecraft's VillagerData: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

public class VillagerData {
}
