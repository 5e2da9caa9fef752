// Stand-in for Minecraft's VillagerModel: only the members the mod calls, written from its callers.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public class VillagerModel<T extends Entity> {
}
