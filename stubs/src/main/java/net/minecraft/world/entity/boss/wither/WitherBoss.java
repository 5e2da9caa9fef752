// Stand-in for Minecraft's WitherBoss: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss {
}
