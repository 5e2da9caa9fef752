// Stand-in for Minecraft's Stats: only the members the mod calls, written from its callers.
package net.minecraft.stats;

public class Stats {
}
