// Stand-in for Minecraft's FrogVariant: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

public class FrogVariant {
}
