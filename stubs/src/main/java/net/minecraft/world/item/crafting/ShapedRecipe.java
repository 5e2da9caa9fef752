// Stand-in for Minecraft's ShapedRecipe: a pattern of ingredients (possibly mirrored) giving a result.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ShapedRecipe implements CraftingRecipe {
    final String group;
    final CraftingBookCategory category;
    final int width;
    final int height;
    final NonNullList<Ingredient> ingredients;
    final ItemStack result;
    final List<String> pattern;
    final Map<String, Ingredient> key;

    public ShapedRecipe(String group, CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this(group, category, width, height, ingredients, result, List.of(), Map.of());
    }

    private ShapedRecipe(String group, CraftingBookCategory category, int width, int height, NonNullList<Ingredient> ingredients,
                         ItemStack result, List<String> pattern, Map<String, Ingredient> key) {
        this.group = group;
        this.category = category;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
        this.pattern = pattern;
        this.key = key;
    }

    static DataResult<ShapedRecipe> fromPattern(String group, CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) {
        // Unlike Minecraft, this stub does not trim blank outer rows and columns from the pattern.
        // It does not limit the pattern to three by three, and it does not check that every key
        // symbol is a single non-space character used in the pattern. So a pattern with a blank
        // border keeps its full size here and never matches the trimmed CraftingInput.
        if (pattern.isEmpty()) return DataResult.error(() -> "Empty pattern");
        int w = pattern.get(0).length(), h = pattern.size();
        NonNullList<Ingredient> ingredients = NonNullList.withSize(w * h, Ingredient.EMPTY);
        for (int y = 0; y < h; y++) {
            String row = pattern.get(y);
            if (row.length() != w) return DataResult.error(() -> "Pattern rows must be the same width");
            for (int x = 0; x < w; x++) {
                String symbol = row.substring(x, x + 1);
                if (symbol.equals(" ")) continue;
                Ingredient ingredient = key.get(symbol);
                if (ingredient == null) return DataResult.error(() -> "Pattern references symbol '" + symbol + "' but it's not defined in the key");
                ingredients.set(x + y * w, ingredient);
            }
        }
        return DataResult.success(new ShapedRecipe(group, category, w, h, ingredients, result, pattern, key));
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    @Override
    public NonNullList<Ingredient> getIngredients() { return ingredients; }

    @Override
    public CraftingBookCategory category() { return category; }

    @Override
    public String getGroup() { return group; }

    @Override
    public RecipeSerializer<?> getSerializer() { return RecipeSerializer.SHAPED_RECIPE; }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) { return result; }

    @Override
    public boolean canCraftInDimensions(int w, int h) { return w >= width && h >= height; }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.ingredientCount() != (int) ingredients.stream().filter(i -> !i.isEmpty()).count()) return false;
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!ingredient.test(input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) { return result.copy(); }

    public static class Serializer implements RecipeSerializer<ShapedRecipe> {
        private static final MapCodec<ShapedRecipe> CODEC = RecordCodecBuilder.<RawShaped>mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(RawShaped::group),
                CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(RawShaped::category),
                Codec.unboundedMap(Codec.STRING, Ingredient.CODEC_NONEMPTY).fieldOf("key").forGetter(RawShaped::key),
                Codec.STRING.listOf().fieldOf("pattern").forGetter(RawShaped::pattern),
                ItemStack.STRICT_CODEC.fieldOf("result").forGetter(RawShaped::result)
        ).apply(i, RawShaped::new)).flatXmap(r -> fromPattern(r.group(), r.category(), r.key(), r.pattern(), r.result()),
                s -> DataResult.success(new RawShaped(s.group, s.category, s.key, s.pattern, s.result)));

        private static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public ShapedRecipe decode(RegistryFriendlyByteBuf buf) {
                String group = buf.readUtf();
                CraftingBookCategory category = CraftingBookCategory.values()[buf.readVarInt()];
                int w = buf.readVarInt(), h = buf.readVarInt();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(w * h, Ingredient.EMPTY);
                for (int k = 0; k < ingredients.size(); k++) ingredients.set(k, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapedRecipe(group, category, w, h, ingredients, ItemStack.STREAM_CODEC.decode(buf));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, ShapedRecipe recipe) {
                buf.writeUtf(recipe.group);
                buf.writeVarInt(recipe.category.ordinal());
                buf.writeVarInt(recipe.width);
                buf.writeVarInt(recipe.height);
                for (Ingredient ingredient : recipe.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
                ItemStack.STREAM_CODEC.encode(buf, recipe.result);
            }
        };

        private record RawShaped(String group, CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern, ItemStack result) {
        }

        @Override
        public MapCodec<ShapedRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
