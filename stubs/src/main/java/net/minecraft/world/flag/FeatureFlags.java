// Stand-in for Minecraft's FeatureFlags: only the members the mod calls, written from its callers.
package net.minecraft.world.flag;

public class FeatureFlags {
}
