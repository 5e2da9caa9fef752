// Stand-in for NeoForge's ItemCapability: a capability looked up on an item stack; no item registers one here, so lookups find none.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private ItemCapability() {
    }

    public static <T, C> ItemCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) {
        return new ItemCapability<>();
    }

    public T getCapability(ItemStack stack, C context) {
        return null;
    }
}
