// Stand-in for Minecraft's Sniffer: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.sniffer;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Sniffer extends Animal {
    public Sniffer(EntityType<? extends Sniffer> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.SNIFFER_FOOD);
    }
}
