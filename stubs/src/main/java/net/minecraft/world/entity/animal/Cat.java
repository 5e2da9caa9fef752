// Stand-in for Minecraft's Cat: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Cat extends TamableAnimal {
    /**
     * Only a field here; Minecraft syncs and saves the variant.
     */
    private Holder<CatVariant> variant = BuiltInRegistries.CAT_VARIANT.getHolderOrThrow(CatVariant.BLACK);

    public Cat(EntityType<? extends Cat> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.CAT_FOOD);
    }

    public Holder<CatVariant> getVariant() { return variant; }
    public void setVariant(Holder<CatVariant> variant) { this.variant = variant; }
}
