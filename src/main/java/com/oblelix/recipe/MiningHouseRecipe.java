/*
 * Data-driven recipe for a mining house. It matches when the top and bottom stacks of a
 * `MiningHouseRecipeInput` pass their ingredients, and it yields a copy of a fixed result,
 * together with a generation time and a generation chance that callers read through the getters.
 * Recipes come from data through `CODEC` or from the network through `STREAM_CODEC`. Both paths
 * end in the constructor, which clamps the time to at least 1 and the chance to between 0 and 1.
 * The serializer and recipe type are fetched from `ModRecipes` entries each time they are asked
 * for.
 */
package com.oblelix.recipe;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.oblelix.registry.ModRecipes;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class MiningHouseRecipe implements Recipe<MiningHouseRecipeInput> {

    private final Ingredient top;
    private final Ingredient bottom;
    /**
     * Never below 1 once construction has finished.
     */
    private final int generationTime;
    /**
     * Always within 0.0 to 1.0 inclusive once construction has finished.
     */
    private final float generationChance;
    private final ItemStack result;

    public MiningHouseRecipe(Ingredient top, Ingredient bottom, int generationTime, float generationChance, ItemStack result) {
        this.top = top;
        this.bottom = bottom;
        // Clamping happens here, so every source of values gets it: a time of 0 or -5 becomes 1, a
        // chance of 1.5 becomes 1.0, and -0.2 becomes 0.0.
        this.generationTime = Math.max(1, generationTime);
        this.generationChance = Math.clamp(generationChance, 0.0f, 1.0f);
        this.result = result;
    }

    public int getGenerationTime() {
        return generationTime;
    }

    public float getGenerationChance() {
        return generationChance;
    }

    @Override
    public boolean matches(MiningHouseRecipeInput input, Level level) {
        // Each position is tested against its own ingredient, so swapping the top and bottom
        // stacks matches only if both ingredients accept both items.
        return top.test(input.top()) && bottom.test(input.bottom());
    }

    @Override
    public ItemStack assemble(MiningHouseRecipeInput input, HolderLookup.Provider registries) {
        // A copy is returned so that callers who change it cannot alter the stored result.
        return result.copy();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // The input is two fixed positions, not a grid, so the recipe accepts any dimensions.
        return true;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result.copy();
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // The order is top, then bottom, the same as indices 0 and 1 in `MiningHouseRecipeInput`.
        NonNullList<Ingredient> list = NonNullList.create();
        list.add(top);
        list.add(bottom);
        return list;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return ModRecipes.MINING_HOUSE.get();
    }

    @Override
    public RecipeType<?> getType() {
        return ModRecipes.MINING_HOUSE_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<MiningHouseRecipe> {

        /**
         * `top`, `bottom`, `generation_time` and `result` are required. `generation_chance` may be
         * omitted and then defaults to 1.0. Decoded values go through the constructor and are
         * clamped there.
         */
        private static final MapCodec<MiningHouseRecipe> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Ingredient.CODEC.fieldOf("top").forGetter(r -> r.top),
                Ingredient.CODEC.fieldOf("bottom").forGetter(r -> r.bottom),
                Codec.INT.fieldOf("generation_time").forGetter(r -> r.generationTime),
                Codec.FLOAT.optionalFieldOf("generation_chance", 1.0f).forGetter(r -> r.generationChance),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(r -> r.result)
        ).apply(instance, MiningHouseRecipe::new));

        /**
         * The encode and decode sides must use the same field order (top, bottom, time, chance,
         * result), or every field after a mismatch is read from the wrong bytes.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, MiningHouseRecipe> STREAM_CODEC =
                new StreamCodec<>() {
                    @Override
                    public MiningHouseRecipe decode(RegistryFriendlyByteBuf buf) {
                        Ingredient top = Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
                        Ingredient bottom = Ingredient.CONTENTS_STREAM_CODEC.decode(buf);
                        // The time is sent as a VarInt, so small values take fewer bytes.
                        int generationTime = buf.readVarInt();
                        float generationChance = buf.readFloat();
                        ItemStack result = ItemStack.STREAM_CODEC.decode(buf);
                        // Received values were clamped on the sending side, so clamping them again
                        // in the constructor leaves them unchanged.
                        return new MiningHouseRecipe(top, bottom, generationTime, generationChance, result);
                    }

                    @Override
                    public void encode(RegistryFriendlyByteBuf buf, MiningHouseRecipe recipe) {
                        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, recipe.top);
                        Ingredient.CONTENTS_STREAM_CODEC.encode(buf, recipe.bottom);
                        // The time is always at least 1 here, because the constructor clamped it.
                        buf.writeVarInt(recipe.generationTime);
                        buf.writeFloat(recipe.generationChance);
                        ItemStack.STREAM_CODEC.encode(buf, recipe.result);
                    }
                };

        @Override
        public MapCodec<MiningHouseRecipe> codec() {
            return CODEC;
        }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, MiningHouseRecipe> streamCodec() {
            return STREAM_CODEC;
        }
    }
}
