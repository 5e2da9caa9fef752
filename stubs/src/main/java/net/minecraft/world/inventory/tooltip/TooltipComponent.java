// Stand-in for Minecraft's TooltipComponent: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
