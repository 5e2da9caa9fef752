// Stand-in for Minecraft's CatVariant: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

public class CatVariant {
}
