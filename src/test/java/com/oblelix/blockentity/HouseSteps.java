package com.oblelix.blockentity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.google.gson.JsonParser;
import com.oblelix.TestWorld;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/** Shared steps of the production-house tests: villagers, a redstone source, automation, and vanilla data the run doesn't ship. */
final class HouseSteps {
    /** A plain always-on signal source standing in for a redstone block next to a house. */
    static final Block POWER = new Block(BlockBehaviour.Properties.of()) {
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    };

    private HouseSteps() {
    }

    /** A fresh spot with the house placed on it. */
    static <T extends BlockEntity> T place(Supplier<Block> block) {
        TestWorld.host();
        return TestWorld.place(TestWorld.freshPos(), block.get());
    }

    /** A vanilla item by id, for those the stand-in's Items names no constant for. */
    static Item item(String id) {
        TestWorld.host();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
        if (item == null || item == Items.AIR) throw new IllegalArgumentException("no item minecraft:" + id);
        return item;
    }

    static ItemStack villager() {
        return PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(), null,
                ResourceLocation.withDefaultNamespace("farmer"), false);
    }

    static void power(BlockPos pos, boolean on) {
        TestWorld.level().setBlock(pos.below(), on ? POWER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The house's item capability on that face, or, for houses that register none, its WorldlyContainer face as a hopper sees it. */
    static IItemHandler handler(BlockPos pos, Direction side) {
        IItemHandler handler = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, side);
        return handler != null ? handler : new SidedInvWrapper((WorldlyContainer) TestWorld.level().getBlockEntity(pos), side);
    }

    /** Inserts through every slot of the handler as a pipe would; returns what did not fit. */
    static ItemStack insert(IItemHandler handler, ItemStack stack) {
        for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) {
            stack = handler.insertItem(slot, stack, false);
        }
        return stack;
    }

    static int count(Container container, Item item) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).is(item)) total += container.getItem(i).getCount();
        }
        return total;
    }

    /** Adds a recipe the way a data pack's data/<ns>/recipe/<path>.json would. */
    static void addRecipe(String id, String json) {
        RecipeManager recipes = TestWorld.level().getRecipeManager();
        ResourceLocation key = ResourceLocation.parse(id);
        if (recipes.byKey(key).isPresent()) return;
        List<RecipeHolder<?>> all = new ArrayList<>(recipes.getRecipes());
        all.add(new RecipeHolder<>(key, recipes.fromJson(key, JsonParser.parseString(json).getAsJsonObject())));
        recipes.replaceRecipes(all);
    }

    /** Adds a loot table the way data/<ns>/loot_table/<path>.json would. */
    static void addLootTable(String id, String json) {
        TestWorld.level().getServer().reloadableRegistries().addLootTable(
                ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse(id)), JsonParser.parseString(json).getAsJsonObject());
    }
}
