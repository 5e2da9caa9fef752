// Stand-in for Minecraft's CollisionContext: only the members the mod calls, written from its callers.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext empty() { return EntityCollisionContext.EMPTY; }

    static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }

    /** The entity the shape is asked for, or null. */
    Entity getEntity();

    record EntityCollisionContext(Entity entity) implements CollisionContext {
        static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);

        @Override
        public Entity getEntity() { return entity; }
    }
}
