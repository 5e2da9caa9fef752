// Stand-in for Minecraft's FeatureFlags: the default flag set.
package net.minecraft.world.flag;

public class FeatureFlags {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA;
}
