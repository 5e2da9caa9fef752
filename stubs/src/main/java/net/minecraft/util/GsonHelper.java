// Stand-in for Minecraft's GsonHelper: only the members the mod calls, written from its callers.
package net.minecraft.util;

public class GsonHelper {
}
