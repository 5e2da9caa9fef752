// Stand-in for Minecraft's MobEffects: only the members the mod calls, written from its callers.
package net.minecraft.world.effect;

public class MobEffects {
}
