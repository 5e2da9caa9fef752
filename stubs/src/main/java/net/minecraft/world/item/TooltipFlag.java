// Stand-in for Minecraft's TooltipFlag: the flag type tooltips are built with; the mod reads none of it.
package net.minecraft.world.item;

public interface TooltipFlag {
}
