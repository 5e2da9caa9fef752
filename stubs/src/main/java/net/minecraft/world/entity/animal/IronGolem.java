// Stand-in for Minecraft's IronGolem: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

public class IronGolem {
}
