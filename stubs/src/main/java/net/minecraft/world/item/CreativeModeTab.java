// Stand-in for Minecraft's CreativeModeTab: only the members the mod calls, written from its callers.
package net.minecraft.world.item;

public class CreativeModeTab {
}
