// Stand-in for Minecraft's CriteriaTriggers: only the members the mod calls, written from its callers.
package net.minecraft.advancements;

public class CriteriaTriggers {
}
