// Stand-in for Minecraft's MobEffects: the vanilla effects the mod and its potions name, registered under minecraft: ids.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Unlike Minecraft, these effects carry only a colour, with no category, attribute modifiers or
 * per-tick action, so speed or poison here changes nothing.
 */
public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed", new MobEffect(0x33EBFF));
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(0x8BAFE0));
    public static final Holder<MobEffect> HEAL = register("instant_health", new MobEffect(0xF82423));
    public static final Holder<MobEffect> HARM = register("instant_damage", new MobEffect(0xA9656A));
    public static final Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(0xCD5CAB));
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(0xFF9900));
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", new MobEffect(0x98DAC0));
    public static final Holder<MobEffect> INVISIBILITY = register("invisibility", new MobEffect(0xF6F6F6));
    public static final Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(0x484D48));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(0x87A363));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(0x94A061));

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(id), effect);
    }
}
