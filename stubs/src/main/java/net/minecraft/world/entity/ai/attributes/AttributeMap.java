// Stand-in for Minecraft's AttributeMap: an entity's attribute values from its type's supplier.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public double getValue(Holder<Attribute> attribute) {
        double base = supplier != null ? supplier.getBaseValue(attribute) : attribute.value().getDefaultValue();
        return attribute.value().sanitizeValue(base);
    }
}
