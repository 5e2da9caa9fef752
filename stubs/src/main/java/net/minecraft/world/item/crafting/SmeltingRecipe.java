// Stand-in for Minecraft's SmeltingRecipe: one ingredient cooked into a result, with experience and cooking time.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class SmeltingRecipe implements Recipe<SingleRecipeInput> {
    final String group;
    final Ingredient ingredient;
    final ItemStack result;
    final float experience;
    final int cookingTime;

    public SmeltingRecipe(String group, Ingredient ingredient, ItemStack result, float experience, int cookingTime) {
        this.group = group;
        this.ingredient = ingredient;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    @Override
    public boolean matches(SingleRecipeInput input, Level level) { return ingredient.test(input.item()); }

    @Override
    public ItemStack assemble(SingleRecipeInput input, HolderLookup.Provider registries) { return result.copy(); }

    @Override
    public boolean canCraftInDimensions(int w, int h) { return true; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(ingredient);
        return list;
    }

    @Override
    public String getGroup() { return group; }

    public float getExperience() { return experience; }

    @Override
    public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SMELTING_RECIPE; }

    @Override
    public RecipeType<?> getType() { return RecipeType.SMELTING; }

    public static class Serializer implements RecipeSerializer<SmeltingRecipe> {
        /**
         * Minecraft's smelting recipe also carries a cooking-book category, read from an optional
         * "category" field and sent in the network form after the group. This stub has no such
         * field, so this codec ignores a "category" key and the stream form below leaves it out.
         */
        private static final MapCodec<SmeltingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
                Ingredient.CODEC_NONEMPTY.fieldOf("ingredient").forGetter(r -> r.ingredient),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(r -> r.experience),
                Codec.INT.optionalFieldOf("cookingtime", 200).forGetter(r -> r.cookingTime)
        ).apply(i, SmeltingRecipe::new));

        private static final StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public SmeltingRecipe decode(RegistryFriendlyByteBuf buf) {
                return new SmeltingRecipe(buf.readUtf(), Ingredient.CONTENTS_STREAM_CODEC.decode(buf), ItemStack.STREAM_CODEC.decode(buf),
                        buf.readFloat(), buf.readVarInt());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, SmeltingRecipe recipe) {
                buf.writeUtf(recipe.group);
                Ingredient.CONTENTS_STREAM_CODEC.encode(buf, recipe.ingredient);
                ItemStack.STREAM_CODEC.encode(buf, recipe.result);
                buf.writeFloat(recipe.experience);
                buf.writeVarInt(recipe.cookingTime);
            }
        };

        @Override
        public MapCodec<SmeltingRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, SmeltingRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
