/*
 * Maps crop items from the MOD_ID namespace to the crop block a production house grows, the drops
 * it yields and how the crop is displayed. getCropData accepts only that namespace and resolves
 * the crop block by path through findCropBlock. It then builds the drops with createDrops, and
 * returns empty if either step finds nothing. Berries, mint seeds and a fixed set of named inputs
 * are handled. Blocks and items are looked up in the registries at call time, and unregistered
 * ones are skipped rather than failing.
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
import net.minecraft.world.level.block.Block;

public final class CobblemonCropSupport {
    private static final String MOD_ID = "cobblemon";

    private static final Set<String> BERRIES_YIELDING_ONE = Set.of(
            "apicot_berry",
            "custap_berry",
            "enigma_berry",
            "ganlon_berry",
            "jaboca_berry",
            "lansat_berry",
            "liechi_berry",
            "micle_berry",
            "petaya_berry",
            "rowap_berry",
            "salac_berry",
            "starf_berry"
    );

    private static final Set<String> BERRIES_YIELDING_ONE_TO_TWO = Set.of(
            "belue_berry",
            "durin_berry",
            "grepa_berry",
            "hondew_berry",
            "hopo_berry",
            "kee_berry",
            "kelpsy_berry",
            "leppa_berry",
            "lum_berry",
            "maranga_berry",
            "pamtre_berry",
            "pomeg_berry",
            "qualot_berry",
            "spelon_berry",
            "tamato_berry",
            "watmel_berry"
    );

    private static final Set<String> BERRIES_YIELDING_ONE_TO_THREE = Set.of(
            "babiri_berry",
            "charti_berry",
            "chilan_berry",
            "chople_berry",
            "coba_berry",
            "colbur_berry",
            "cornn_berry",
            "eggant_berry",
            "haban_berry",
            "kasib_berry",
            "kebia_berry",
            "magost_berry",
            "nomel_berry",
            "occa_berry",
            "passho_berry",
            "payapa_berry",
            "rabuta_berry",
            "rindo_berry",
            "roseli_berry",
            "shuca_berry",
            "sitrus_berry",
            "tanga_berry",
            "touga_berry",
            "wacan_berry",
            "yache_berry"
    );

    private CobblemonCropSupport() {
    }

    /**
     * inputId is expected to be the registry key of inputStack's item. The path comes from the id,
     * while self-drops use the stack's item.
     */
    public static Optional<CropData> getCropData(ResourceLocation inputId, ItemStack inputStack) {
        if (!isCobblemon(inputId)) {
            return Optional.empty();
        }

        String path = inputId.getPath();
        Optional<Block> cropBlock = findCropBlock(path);
        if (cropBlock.isEmpty()) {
            return Optional.empty();
        }

        List<ProductionDrop> drops = createDrops(path, inputStack.getItem());
        if (drops.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(new CropData(cropBlock.get(), drops));
    }

    /**
     * Items outside the namespace and unlisted paths fall back to FARMLAND; the leek sits on water
     * and the two roots hang.
     */
    public static DisplayType getDisplayType(ItemStack inputStack) {
        ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(inputStack.getItem());
        if (!isCobblemon(inputId)) {
            return DisplayType.FARMLAND;
        }

        return switch (inputId.getPath()) {
            case "medicinal_leek" -> DisplayType.WATER_SURFACE;
            case "big_root", "energy_root" -> DisplayType.HANGING;
            default -> DisplayType.FARMLAND;
        };
    }

    public static boolean hasUpperCropBlock(ItemStack inputStack) {
        ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(inputStack.getItem());
        // Only hearty grains report a second crop block above the first.
        return isCobblemon(inputId) && inputId.getPath().equals("hearty_grains");
    }

    public static boolean isBerry(ItemStack inputStack) {
        ResourceLocation inputId = BuiltInRegistries.ITEM.getKey(inputStack.getItem());
        // A path ending in _berry counts only if a block with the same path is registered.
        return isCobblemon(inputId)
                && inputId.getPath().endsWith("_berry")
                && findCropBlock(inputId.getPath()).isPresent();
    }

    /**
     * Derives the crop block path from the input path. Berries keep the same path, an x_mint_seeds
     * input drops the _seeds suffix to give x_mint, the listed inputs keep their path, and
     * galarica_nuts maps to galarica_nut_bush. Unmapped inputs and unregistered blocks give empty.
     */
    private static Optional<Block> findCropBlock(String inputPath) {
        String cropPath;
        if (inputPath.endsWith("_berry")) {
            cropPath = inputPath;
        } else if (inputPath.endsWith("_mint_seeds")) {
            cropPath = inputPath.substring(0, inputPath.length() - "_seeds".length());
        } else {
            cropPath = switch (inputPath) {
                case "vivichoke_seeds",
                        "revival_herb",
                        "hearty_grains",
                        "medicinal_leek",
                        "big_root",
                        "energy_root" -> inputPath;
                case "galarica_nuts" -> "galarica_nut_bush";
                default -> "";
            };
        }

        if (cropPath.isEmpty()) {
            return Optional.empty();
        }

        ResourceLocation blockId = ResourceLocation.fromNamespaceAndPath(MOD_ID, cropPath);
        return BuiltInRegistries.BLOCK.containsKey(blockId)
                ? Optional.of(BuiltInRegistries.BLOCK.get(blockId))
                : Optional.empty();
    }

    private static List<ProductionDrop> createDrops(String inputPath, Item inputItem) {
        List<ProductionDrop> drops = new ArrayList<>();

        if (inputPath.endsWith("_berry")) {
            // Membership in any of the three yield sets gives a minimum of 1, otherwise 2. The
            // maximum is 1, 2 or 3 by set, so sitrus_berry gives 1 to 3 and a berry in no set
            // gives 2 to 3.
            int minYield = BERRIES_YIELDING_ONE.contains(inputPath)
                    || BERRIES_YIELDING_ONE_TO_TWO.contains(inputPath)
                    || BERRIES_YIELDING_ONE_TO_THREE.contains(inputPath)
                    ? 1
                    : 2;
            int maxYield = BERRIES_YIELDING_ONE.contains(inputPath)
                    ? 1
                    : BERRIES_YIELDING_ONE_TO_TWO.contains(inputPath)
                    ? 2
                    : 3;
            // A berry drops only itself, with chance 1.
            drops.add(new ProductionDrop(inputItem, minYield, maxYield, 1.0f));
            return List.copyOf(drops);
        }

        if (inputPath.endsWith("_mint_seeds")) {
            // For an x_mint_seeds input the leaf item is x_mint_leaf, dropped 1 to 3, and the
            // seeds themselves drop back 1 to 2.
            String leafPath = inputPath.substring(0, inputPath.length() - "_seeds".length()) + "_leaf";
            addDrop(drops, leafPath, 1, 3, 1.0f);
            drops.add(new ProductionDrop(inputItem, 1, 2, 1.0f));
            return List.copyOf(drops);
        }

        switch (inputPath) {
            case "vivichoke_seeds" -> {
                addDrop(drops, "vivichoke", 1, 1, 1.0f);
                drops.add(new ProductionDrop(inputItem, 1, 1, 1.0f));
            }
            case "medicinal_leek" -> drops.add(new ProductionDrop(inputItem, 2, 2, 1.0f));
            // Both root inputs get the same two drops: big_root at chance 0.75 and energy_root at
            // 0.25.
            case "big_root", "energy_root" -> {
                addDrop(drops, "big_root", 1, 1, 0.75f);
                addDrop(drops, "energy_root", 1, 1, 0.25f);
            }
            case "hearty_grains" -> drops.add(new ProductionDrop(inputItem, 3, 4, 1.0f));
            case "revival_herb" -> {
                drops.add(new ProductionDrop(inputItem, 3, 4, 1.0f));
                addDrop(drops, "pep_up_flower", 1, 2, 1.0f);
            }
            case "galarica_nuts" -> drops.add(new ProductionDrop(inputItem, 2, 3, 1.0f));
            default -> {
            }
        }

        // Returns an immutable copy; if the list ends up empty, getCropData returns empty.
        return List.copyOf(drops);
    }

    private static void addDrop(List<ProductionDrop> drops, String itemPath, int minCount, int maxCount, float chance) {
        ResourceLocation itemId = ResourceLocation.fromNamespaceAndPath(MOD_ID, itemPath);
        // Unregistered items are skipped silently, so a drop list can come back shorter. For the
        // root case it comes back empty if neither root item exists.
        if (BuiltInRegistries.ITEM.containsKey(itemId)) {
            drops.add(new ProductionDrop(BuiltInRegistries.ITEM.get(itemId), minCount, maxCount, chance));
        }
    }

    private static boolean isCobblemon(ResourceLocation id) {
        // A null id counts as outside the namespace.
        return id != null && id.getNamespace().equals(MOD_ID);
    }

    public enum DisplayType {
        FARMLAND,
        WATER_SURFACE,
        HANGING
    }
}
