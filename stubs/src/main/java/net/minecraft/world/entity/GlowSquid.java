// Stand-in for Minecraft's GlowSquid: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public class GlowSquid {
}
