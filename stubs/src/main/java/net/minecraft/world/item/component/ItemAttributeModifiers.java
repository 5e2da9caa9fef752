// Stand-in for Minecraft's ItemAttributeModifiers: the ATTRIBUTE_MODIFIERS component, attribute modifiers an item gives per slot group.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public record ItemAttributeModifiers(List<Entry> modifiers, boolean showInTooltip) {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers(List.of(), true);

    public record Entry(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
    }

    public ItemAttributeModifiers withModifierAdded(Holder<Attribute> attribute, AttributeModifier modifier, EquipmentSlotGroup slot) {
        List<Entry> list = new ArrayList<>(modifiers);
        list.add(new Entry(attribute, modifier, slot));
        return new ItemAttributeModifiers(List.copyOf(list), showInTooltip);
    }

    /** Applies every modifier active in the slot to the base value, additions first, then base and total multipliers. */
    public double compute(double base, EquipmentSlot slot) {
        double value = base;
        for (Entry e : modifiers) {
            if (!e.slot().test(slot)) continue;
            double amount = e.modifier().amount();
            switch (e.modifier().operation()) {
                case ADD_VALUE -> value += amount;
                case ADD_MULTIPLIED_BASE -> value += amount * base;
                case ADD_MULTIPLIED_TOTAL -> value *= 1.0 + amount;
            }
        }
        return value;
    }
}
