/*
 * Crafts the mod's special recipes through the running server's recipe manager, the same lookup a
 * crafting grid uses, and checks each result and the inputs each recipe refuses. find asks the
 * manager for a matching crafting recipe. craft wraps a width-by-height list of stacks into a
 * CraftingInput and assembles it, giving an empty stack when nothing matches. grid pads a few
 * stacks out to a 3x3 row-major array. TestWorld.host runs once before any test so that a level
 * and a server exist.
 */
package com.oblelix.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.CompactBlockItem;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each special recipe found and crafted the way a crafting grid asks the recipe manager. */
class SpecialCraftingRecipesTest {
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /**
     * An empty Optional means no crafting recipe matches, which the refusal checks rely on.
     */
    private static Optional<RecipeHolder<CraftingRecipe>> find(CraftingInput input) {
        ServerLevel level = TestWorld.level();
        return level.getServer().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    private static ItemStack craft(int width, int height, ItemStack... grid) {
        CraftingInput input = CraftingInput.of(width, height, Arrays.asList(grid));
        // An unmatched grid yields ItemStack.EMPTY, so the isEmpty asserts below stand for "no
        // recipe matched".
        return find(input).map(r -> r.value().assemble(input, TestWorld.level().registryAccess())).orElse(ItemStack.EMPTY);
    }

    /**
     * Fills the first slots in order and leaves the rest empty: grid(a, b) puts a in slot 0 (top
     * left) and b in slot 1 (top middle), with slots 2 to 8 empty; more than 9 stacks would make
     * arraycopy throw.
     */
    private static ItemStack[] grid(ItemStack... stacks) {
        ItemStack[] grid = new ItemStack[9];
        Arrays.fill(grid, ItemStack.EMPTY);
        System.arraycopy(stacks, 0, grid, 0, stacks.length);
        return grid;
    }

    @Test
    void villagerHouseUpgradeRaisesTheLevelUpToThree() {
        // Binds the logs and planks item tags to oak log and oak planks only, so an ingredient
        // written against those tags matches the stacks built below.
        BuiltInRegistries.ITEM.bindTag(ItemTags.LOGS, List.of(Blocks.OAK_LOG.asItem().builtInRegistryHolder()));
        BuiltInRegistries.ITEM.bindTag(ItemTags.PLANKS, List.of(Items.OAK_PLANKS.builtInRegistryHolder()));
        ItemStack log = new ItemStack(Blocks.OAK_LOG), plank = new ItemStack(Items.OAK_PLANKS), stone = new ItemStack(Items.SMOOTH_STONE);
        ItemStack house = ObleLixData.createHouseStack(2);
        // Row-major 3x3: logs across the top; plank, house, plank in the middle; smooth stone
        // along the bottom.
        ItemStack upgraded = craft(3, 3, log, log, log, plank, house, plank, stone, stone, stone);
        // The level-2 house comes out at level 3.
        assertEquals(3, ObleLixData.getLevel(upgraded));
        // Fed back in, the level-3 house finds no recipe, so the level stops at three.
        assertTrue(craft(3, 3, log, log, log, plank, upgraded, plank, stone, stone, stone).isEmpty());
        // Stone in place of the right-hand plank breaks the shape, and the level-2 house alone
        // does not match.
        assertTrue(craft(3, 3, log, log, log, plank, house, stone, stone, stone, stone).isEmpty());
    }

    @Test
    void planeStripsALogAndIsHandedBack() {
        ItemStack plane = new ItemStack(ModItems.PLANE.get());
        // Log in slot 0 with the plane beside it in slot 1.
        CraftingInput input = CraftingInput.of(3, 3, Arrays.asList(grid(new ItemStack(Blocks.SPRUCE_LOG), plane)));
        CraftingRecipe recipe = find(input).orElseThrow().value();
        assertEquals(Blocks.STRIPPED_SPRUCE_LOG.asItem(), recipe.assemble(input, TestWorld.level().registryAccess()).getItem());
        // Slot 1 of the remainders holds the plane, so it goes back to the grid instead of being
        // used up.
        assertTrue(recipe.getRemainingItems(input).get(1).is(ModItems.PLANE.get()));
        // Stone in place of the log finds no recipe.
        assertTrue(find(CraftingInput.of(3, 3, Arrays.asList(grid(new ItemStack(Blocks.STONE), plane)))).isEmpty());
        // A second plane in slot 2 also stops the match.
        assertTrue(find(CraftingInput.of(3, 3, Arrays.asList(grid(new ItemStack(Blocks.SPRUCE_LOG), plane, plane.copy())))).isEmpty());
    }

    @Test
    void compactBlockWithWhiteDyeBecomesABoxWithItsContents() {
        ItemStack block = new ItemStack(ModItems.COMPACT_BLOCK.get());
        CompactBlockItem.setStorage(block, new ItemStack(Items.COAL), 300L);
        // White dye in slot 0, a gap in slot 1, the filled block in slot 2.
        ItemStack box = craft(3, 3, grid(new ItemStack(Items.WHITE_DYE), ItemStack.EMPTY, block));
        assertTrue(box.is(ModItems.COMPACT_BOX.get()));
        // The box keeps both the 300 count and the coal the block held.
        assertEquals(300L, CompactBoxItem.getStoredCount(box));
        assertEquals(Items.COAL, CompactBoxItem.getStoredItem(box).getItem());
        // Two dyes on either side of the block, in slots 0 and 2, match nothing.
        assertTrue(craft(3, 3, grid(new ItemStack(Items.WHITE_DYE), block, new ItemStack(Items.WHITE_DYE))).isEmpty());
    }

    @Test
    void onlyAnEmptyCompactBlockMakesACompactStorageHouse() {
        ItemStack core = new ItemStack(ModItems.HOUSE_CORE.get());
        // A fresh compact block with nothing stored, next to the core, gives the storage house.
        assertTrue(craft(3, 3, grid(core, new ItemStack(ModItems.COMPACT_BLOCK.get()))).is(ModItems.COMPACT_STORAGE_HOUSE.get()));
        ItemStack filled = new ItemStack(ModItems.COMPACT_BLOCK.get());
        CompactBlockItem.setStorage(filled, new ItemStack(Items.COAL), 1L);
        // Even one stored coal makes the same grid give nothing.
        assertTrue(craft(3, 3, grid(core, filled)).isEmpty());
    }

    @Test
    void enchantMemoryTakesTheEnchantmentsOfEightEqualBooks() {
        // ItemEnchantments keys on holders, so the magnet entry is taken from the level's live
        // enchantment registry.
        Holder<Enchantment> magnet = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(ModEnchantments.MAGNET);
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(magnet, 2);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        // The book carries its enchantments in STORED_ENCHANTMENTS; the result is read from
        // ENCHANTMENTS further down.
        book.set(DataComponents.STORED_ENCHANTMENTS, enchantments.toImmutable());
        // The same book instance fills all eight outer slots, so they are equal by construction,
        // and the memory sits in the centre, slot 4.
        List<ItemStack> ring = new ArrayList<>(List.of(book, book, book, book, new ItemStack(ModItems.ENCHANT_MEMORY.get()), book, book, book, book));
        ItemStack memory = craft(3, 3, ring.toArray(ItemStack[]::new));
        // Level 2 on the books becomes level 2 on the memory.
        assertEquals(2, memory.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).getLevel(magnet));
        // A plain book in slot 0 means the eight outer stacks are no longer all the same enchanted
        // book.
        ring.set(0, new ItemStack(Items.BOOK));
        assertTrue(craft(3, 3, ring.toArray(ItemStack[]::new)).isEmpty());
    }
}
