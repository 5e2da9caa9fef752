// Stand-in for Minecraft's EntityRendererProvider: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
}
