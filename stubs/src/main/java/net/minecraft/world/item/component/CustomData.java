// Stand-in for Minecraft's CustomData: only the members the mod calls, written from its callers.
package net.minecraft.world.item.component;

public class CustomData {
}
