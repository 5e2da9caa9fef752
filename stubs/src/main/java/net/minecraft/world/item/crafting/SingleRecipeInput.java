// Stand-in for Minecraft's SingleRecipeInput: only the members the mod calls, written from its callers.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}
