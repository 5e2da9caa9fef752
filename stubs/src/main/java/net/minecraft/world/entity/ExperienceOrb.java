// Stand-in for Minecraft's ExperienceOrb: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public class ExperienceOrb {
}
