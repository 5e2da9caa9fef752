// Stand-in for Minecraft's DirectionProperty: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

public class DirectionProperty {
}
