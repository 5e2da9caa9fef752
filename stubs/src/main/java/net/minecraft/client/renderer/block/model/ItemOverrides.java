// Stand-in for Minecraft's ItemOverrides: a model's item overrides; the mod only passes them on.
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
    public static final ItemOverrides EMPTY = new ItemOverrides();
}
