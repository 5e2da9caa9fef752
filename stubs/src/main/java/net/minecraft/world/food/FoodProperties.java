// Stand-in for Minecraft's FoodProperties: only the members the mod calls, written from its callers.
package net.minecraft.world.food;

public class FoodProperties {
}
