// Stand-in for Minecraft's Npc: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

public interface Npc {
}
