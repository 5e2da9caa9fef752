// Stand-in for Minecraft's ProfilerFiller: only the members the mod calls, written from its callers.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
}
