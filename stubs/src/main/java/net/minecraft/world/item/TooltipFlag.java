// Stand-in for Minecraft's TooltipFlag: whether tooltips are creative.
package net.minecraft.world.item;

public interface TooltipFlag {
    default boolean isCreative() { return false; }
}
