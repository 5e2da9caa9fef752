// Stand-in for Minecraft's Frog: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.frog;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Frog extends Animal {
    /**
     * The variant is a plain, unsaved field here, unlike Minecraft's Frog, which syncs and saves
     * it.
     */
    private Holder<FrogVariant> variant = BuiltInRegistries.FROG_VARIANT.getHolderOrThrow(FrogVariant.TEMPERATE);

    public Frog(EntityType<? extends Frog> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.FROG_FOOD);
    }

    public Holder<FrogVariant> getVariant() { return variant; }
    public void setVariant(Holder<FrogVariant> variant) { this.variant = variant; }
}
