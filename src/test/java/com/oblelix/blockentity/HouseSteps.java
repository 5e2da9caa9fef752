package com.oblelix.blockentity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import com.google.gson.JsonParser;
import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/** Shared steps of the house tests: placing, a redstone source, mobs, automation, and vanilla data the run doesn't ship. */
public final class HouseSteps {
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
        return TestWorld.villager();
    }

    /** Right-clicks the block with an empty hand, not sneaking; returns the id of the menu it opened. */
    static int openMenu(BlockPos pos) {
        TestWorld.player().setShiftKeyDown(false);
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        return TestWorld.player().containerMenu.containerId;
    }

    /** Opens the block's menu by hand and presses one of its buttons as the screen does. */
    static void clickButton(BlockPos pos, int id) {
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(openMenu(pos), id);
    }

    /** Selects the multi house with a sneaking hammer click, then clicks the target with it. */
    public static void hammerLink(BlockPos multi, BlockPos target) {
        TestWorld.player().setShiftKeyDown(true);
        TestWorld.rightClick(multi, new ItemStack(ModItems.UNIVERSAL_HAMMER.get()));
        TestWorld.rightClick(target, TestWorld.player().getMainHandItem());
        TestWorld.player().setShiftKeyDown(false);
    }

    /** A redstone block under pos (or air again): the house there sees the signal from its next tick. */
    static void power(BlockPos pos, boolean on) {
        TestWorld.level().setBlock(pos.below(), (on ? Blocks.REDSTONE_BLOCK : Blocks.AIR).defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A mob memory recorded the way a player records one: by using it on the mob. */
    static ItemStack memoryOf(LivingEntity entity) {
        ItemStack memory = new ItemStack(ModItems.MOB_MEMORY.get());
        memory.getItem().interactLivingEntity(memory, TestWorld.player(), entity, InteractionHand.MAIN_HAND);
        return memory;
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

    /**
     * The enchantment under key, registered here with the given supported items when the run has
     * not got it yet: vanilla enchantments are data the host does not ship.
     */
    static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key, Item... supported) {
        return enchantment(key, HolderSet.empty(), supported);
    }

    static Holder<Enchantment> enchantment(ResourceKey<Enchantment> key, HolderSet<Enchantment> exclusive, Item... supported) {
        Registry<Enchantment> registry = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        return registry.getHolder(key).<Holder<Enchantment>>map(h -> h).orElseGet(() -> registry.register(key, new Enchantment(
                Component.literal(key.location().getPath()),
                new Enchantment.EnchantmentDefinition(HolderSet.direct(Arrays.stream(supported).map(Item::builtInRegistryHolder).toList()),
                        Optional.empty(), 10, 5, new Enchantment.Cost(1, 10), new Enchantment.Cost(51, 10), 1),
                exclusive)));
    }

    static ResourceKey<Enchantment> vanilla(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
    }
}
