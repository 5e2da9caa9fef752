/*
 * Recognises tree inputs from the MOD_ID namespace: the saccharine sapling and the seeds of seven
 * apricorn colours. For these it supplies harvest drops and the leaves block to show. isTreeInput
 * gates every public method, so an unrecognised input yields false or empty. Items and blocks are
 * looked up in the registries at call time, and entries that are not registered are skipped.
 */
package com.oblelix.production;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class CobblemonTreeSupport {
    private static final String MOD_ID = "cobblemon";
    private static final Set<String> APRICORN_COLORS = Set.of(
            "black",
            "blue",
            "green",
            "pink",
            "red",
            "white",
            "yellow"
    );

    private CobblemonTreeSupport() {
    }

    public static boolean isTreeInput(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return isTreeInput(id);
    }

    /**
     * inputItem is the seed or sapling itself, used for its self-drop at chance 0.5. inputId is
     * expected to be that item's registry key.
     */
    public static Optional<TreeData> getTreeData(ResourceLocation inputId, Item inputItem) {
        if (!isTreeInput(inputId)) {
            return Optional.empty();
        }

        List<ProductionDrop> drops = new ArrayList<>();
        String path = inputId.getPath();
        if (path.equals("saccharine_sapling")) {
            addDrop(drops, "saccharine_log", 4, 7, 1.0f);
            drops.add(new ProductionDrop(inputItem, 1, 2, 0.5f));
            drops.add(new ProductionDrop(Items.STICK, 1, 4, 0.45f));
            drops.add(new ProductionDrop(Items.APPLE, 1, 2, 0.12f));
        } else {
            // The prefix before _apricorn_seed is the colour. So blue_apricorn_seed drops
            // blue_apricorn 2 to 5 times, plus the apricorn_log that every colour shares.
            String color = path.substring(0, path.length() - "_apricorn_seed".length());
            addDrop(drops, "apricorn_log", 4, 7, 1.0f);
            addDrop(drops, color + "_apricorn", 2, 5, 1.0f);
            drops.add(new ProductionDrop(inputItem, 1, 2, 0.5f));
            drops.add(new ProductionDrop(Items.STICK, 1, 4, 0.45f));
        }

        return drops.isEmpty() ? Optional.empty() : Optional.of(new TreeData(List.copyOf(drops)));
    }

    public static Optional<Block> getLeavesBlock(ItemStack inputStack) {
        ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(inputStack.getItem());
        if (!isTreeInput(inputId)) {
            return Optional.empty();
        }

        // All apricorn colours share one leaves block.
        String leavesPath = inputId.getPath().equals("saccharine_sapling")
                ? "saccharine_leaves"
                : "apricorn_leaves";
        ResourceLocation leavesId = ResourceLocation.fromNamespaceAndPath(MOD_ID, leavesPath);
        return BuiltInRegistries.BLOCK.containsKey(leavesId)
                ? Optional.of(BuiltInRegistries.BLOCK.get(leavesId))
                : Optional.empty();
    }

    private static boolean isTreeInput(ResourceLocation id) {
        if (id == null || !id.getNamespace().equals(MOD_ID)) {
            return false;
        }
        if (id.getPath().equals("saccharine_sapling")) {
            return true;
        }

        String suffix = "_apricorn_seed";
        // The prefix must be a listed colour, so any other prefix ending in _apricorn_seed is
        // rejected.
        return id.getPath().endsWith(suffix)
                && APRICORN_COLORS.contains(id.getPath().substring(0, id.getPath().length() - suffix.length()));
    }

    private static void addDrop(List<ProductionDrop> drops, String itemPath, int minCount, int maxCount, float chance) {
        ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath(MOD_ID, itemPath);
        if (BuiltInRegistries.ITEM.containsKey(itemId)) {
            drops.add(new ProductionDrop(BuiltInRegistries.ITEM.get(itemId), minCount, maxCount, chance));
        }
    }
}
