// Stand-in for Minecraft's FeatureFlagSet: an opaque set of enabled features (everything is enabled here).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
}
