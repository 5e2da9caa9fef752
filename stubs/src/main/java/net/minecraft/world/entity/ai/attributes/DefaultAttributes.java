// Stand-in for Minecraft's DefaultAttributes: the attribute suppliers per entity type, as the host
// collected them from NeoForge's EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import standin.Host;

public class DefaultAttributes {
    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        return Host.ENTITY_ATTRIBUTES.get(type);
    }
}
