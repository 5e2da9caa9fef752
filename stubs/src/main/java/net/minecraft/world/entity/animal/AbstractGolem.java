// Stand-in for Minecraft's AbstractGolem: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

public abstract class AbstractGolem {
}
