// Stand-in for Minecraft's MobEffectInstance: only the members the mod calls, written from its callers.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
