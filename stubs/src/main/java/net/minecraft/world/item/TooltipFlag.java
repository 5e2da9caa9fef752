// Stand-in for Minecraft's TooltipFlag: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public interface TooltipFlag {
}
