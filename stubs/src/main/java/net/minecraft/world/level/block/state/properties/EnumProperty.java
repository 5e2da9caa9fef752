// Stand-in for Minecraft's EnumProperty: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public class EnumProperty<T extends Enum<T> & StringRepresentable> {
}
