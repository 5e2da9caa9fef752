// Stand-in for Minecraft's FormattedCharSequence: only the members the mod calls, written from its callers.
package net.minecraft.util;

public interface FormattedCharSequence {
}
