// Stand-in for Minecraft's EntityModel: only the members the mod calls, written from its callers.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
