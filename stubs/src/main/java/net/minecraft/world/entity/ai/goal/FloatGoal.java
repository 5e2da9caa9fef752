// Stand-in for Minecraft's FloatGoal: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal {
}
