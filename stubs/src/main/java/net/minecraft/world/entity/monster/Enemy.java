// Stand-in for Minecraft's Enemy: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
