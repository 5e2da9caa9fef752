// Stand-in for Minecraft's EnderDragon: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.boss.enderdragon;

public class EnderDragon {
}
