// Stand-in for Minecraft's Player: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.player;

public abstract class Player {
}
