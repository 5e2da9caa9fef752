// Stand-in for Minecraft's Attributes: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
