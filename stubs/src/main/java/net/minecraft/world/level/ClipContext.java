// Stand-in for Minecraft's ClipContext: only the members the mod calls, written from its callers.
package net.minecraft.world.level;

public class ClipContext {
}
