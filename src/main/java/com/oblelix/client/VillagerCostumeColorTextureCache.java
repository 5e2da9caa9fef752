/*
 * Builds and caches recoloured villager costume textures for previews. texture gathers the
 * villager's preview colours, part list and customization, and reuses the base texture when its
 * early check matches. Otherwise it reads the base image and overlays each body part from the
 * chosen variant textures through composeParts, copyRegion and copyRectangle, with optional
 * palette tinting through shadedMaterial. recolor then repaints skin, nose, eyes and eyebrows. The
 * result is registered as a dynamic texture and stored in a static map keyed by every input that
 * shapes the pixels. Regions are given in 64-unit coordinates and multiplied by each texture's
 * scale.
 */
package com.oblelix.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.oblelix.ObleLixMod;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumeIds;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.data.CostumeDefinition;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

/** Caches recolored villager costume textures as dynamic textures. */
public final class VillagerCostumeColorTextureCache {
    /**
     * Static and shared by all callers; entries are only added, one per new Key, so identical
     * inputs return the same registered location.
     */
    private static final Map<Key, ResourceLocation> TEXTURES = new HashMap<>();
    /**
     * RGB colours that count as skin in isSkinPixel; a pixel within distance 24 of any entry gets
     * recoloured.
     */
    private static final int[] VANILLA_SKIN_PALETTE = {0xBE886C, 0xB78272, 0xB37B62, 0x905E43, 0x774235};
    /**
     * Three RGB anchors per villager type id. A clothes pixel's nearest anchor gives its material
     * index 0, 1 or 2, which maps to the main, trim and secondary customization channels, and that
     * anchor is also the shading reference.
     */
    private static final Map<String, int[]> VANILLA_MATERIAL_ANCHORS = Map.of(
            "plains", new int[] {0x71544D, 0x4C4C4C, 0x5E4236},
            "desert", new int[] {0x153C26, 0xD75601, 0xDAAD70},
            "taiga", new int[] {0x553A30, 0x111010, 0xCBC3A0},
            "savanna", new int[] {0x801F2A, 0x6A6534, 0xBCA791},
            "snow", new int[] {0x4F7676, 0x331A0E, 0xD3C9A8},
            "swamp", new int[] {0x342444, 0x49622D, 0x905E43},
            "jungle", new int[] {0x2D1C16, 0xEAC03F, 0x497624});

    private VillagerCostumeColorTextureCache() {}

    /**
     * Returns base itself when there are no preview colours, when the early check matches, when
     * the resource is missing or when reading fails; only otherwise does it build and register a
     * new texture.
     */
    public static ResourceLocation texture(Villager villager, ResourceLocation base) {
        VillagerCostumePreviewState.Colors colors = VillagerCostumePreviewState.colors(villager);
        if (colors == null) {
            return base;
        }
        String fallback = fallbackVariant(villager);
        List<String> parts = VillagerCostumePreviewState.parts(villager, fallback);
        CostumeCustomization customization = VillagerCostumePreviewState.customization(villager);
        // Joined with semicolons so the part list can serve in the cache key; an empty id leaves
        // an empty segment.
        String partsKey = String.join(";", parts);
        boolean defaultParts = parts.equals(CostumePart.setOutfit(fallback));
        // The early return needs base to be the fallback variant's own texture, since then the set
        // outfit's parts are already drawn in it.
        boolean baseAlreadyContainsSet = base.equals(variantTexture(fallback));
        // With the set outfit, no customization values and exactly these four colours, base is
        // returned without reading or caching; any other combination goes on to the cache lookup.
        if (baseAlreadyContainsSet && defaultParts
                && customization.values().isEmpty()
                && colors.skin() == 0xBE886C && colors.nose() == 0x75472F
                && colors.eyes() == 0x009611 && colors.eyebrows() == 0x332411) {
            return base;
        }
        // Every input that changes the output pixels is in the key, including the serialized
        // customization, so villagers with the same look share one texture.
        Key key = new Key(base, colors.skin(), colors.nose(),
                colors.eyes(), colors.eyebrows(), partsKey, customization.serialize());
        ResourceLocation cached = TEXTURES.get(key);
        if (cached != null) {
            return cached;
        }
        // Declared outside the try so the catch can close an image that was read but never handed
        // to a DynamicTexture.
        NativeImage image = null;
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(base);
            if (resource.isEmpty()) {
                return base;
            }
            try (InputStream input = resource.get().open()) {
                image = NativeImage.read(input);
            }
            // Parts are composed before recolor, so skin-coloured pixels copied in from variant
            // textures are recoloured as well.
            composeParts(image, parts, textureScale(base, fallback), customization);
            recolor(image, colors);
            // The name comes from the key's hash in unsigned hexadecimal; for example, a hash of
            // -1 gives ffffffff. The image now belongs to the DynamicTexture, which is why it is
            // closed only in the catch.
            ResourceLocation texture = Minecraft.getInstance().getTextureManager().register(
                    "oblelix/costume_colors/" + Integer.toUnsignedString(key.hashCode(), 16),
                    new DynamicTexture(image));
            TEXTURES.put(key, texture);
            return texture;
        } catch (IOException | RuntimeException exception) {
            if (image != null) {
                image.close();
            }
            // Any IO or runtime failure falls back to the untouched base and caches nothing, so
            // the next call tries again.
            ObleLixMod.LOGGER.warn("Could not recolor villager costume texture {}", base, exception);
            return base;
        }
    }

    /**
     * Walks the parts in enum order and reads the parts list by ordinal, so the list needs one
     * entry per CostumePart. Each part is cleared, skipped or copied from its variant texture at
     * that texture's own scale.
     */
    private static void composeParts(
            NativeImage target, List<String> parts, int targetScale, CostumeCustomization customization) throws IOException {
        for (CostumePart part : CostumePart.values()) {
            // Accessory parts are not copied into the body texture.
            if (part == CostumePart.BACK || part == CostumePart.RIGHT_SHOULDER
                    || part == CostumePart.LEFT_SHOULDER || part == CostumePart.RIGHT_POUCH
                    || part == CostumePart.LEFT_POUCH) {
                continue;
            }
            String sourceId = parts.get(part.ordinal());
            // An empty id removes the part: its regions become fully transparent in the target.
            if (sourceId.isEmpty()) {
                clearRegion(target, part, targetScale);
                continue;
            }
            // Only built-in costumes that are not replaced by a data definition are copied from a texture.
            CostumeDefinition dataDefinition = ClientCostumeDefinitions.get(CostumeIds.location(sourceId));
            if (!CostumeIds.isBuiltIn(sourceId)
                    || (dataDefinition != null && dataDefinition.replacesBuiltin())) {
                continue;
            }
            ResourceLocation sourceLocation = variantTexture(sourceId);
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(sourceLocation);
            // A missing variant texture leaves whatever base already has in that region.
            if (resource.isEmpty()) {
                continue;
            }
            try (InputStream input = resource.get().open(); NativeImage source = NativeImage.read(input)) {
                // Variants tied to a villager type act as overlays. Their transparent pixels must
                // not erase the base, and all their parts except the hat go through the clothes
                // palette.
                boolean vanillaOverlay = CostumeVariant.byId(sourceId).villagerType() != null;
                boolean clothesPalette = vanillaOverlay && part != CostumePart.HAT;
                copyRegion(source, target, part, variantScale(sourceId), targetScale, vanillaOverlay, sourceId, customization, clothesPalette);
                if (part == CostumePart.CLOTHES && "taiga".equals(sourceId)) {
                    // Vanilla taiga wool belongs to the hat layer rather than the robe layer.
                    copyRegion(source, target, CostumePart.HAT, variantScale(sourceId), targetScale, true, sourceId, customization, true);
                }
            }
        }
    }

    /**
     * Runs copyRectangle for each rectangle of the part; parts with no rectangles, such as BELT
     * and SHOES, copy nothing.
     */
    private static void copyRegion(
            NativeImage source, NativeImage target, CostumePart part, int sourceScale, int targetScale,
            boolean preserveTransparentBase, String sourceId, CostumeCustomization customization,
            boolean clothesPalette) {
        for (int[] rectangle : regions(part)) {
            copyRectangle(
                    source, target, rectangle,
                    sourceScale, targetScale,
                    preserveTransparentBase, sourceId, customization, clothesPalette);
        }
    }

    /**
     * Maps each target pixel in the rectangle to a source pixel by nearest-neighbour scaling, so
     * images at different scales still line up in the same 64-unit layout.
     */
    private static void copyRectangle(
            NativeImage source, NativeImage target, int[] rectangle, int sourceScale, int targetScale,
            boolean preserveTransparentBase, String sourceId, CostumeCustomization customization,
            boolean clothesPalette) {
        // Each side is scaled by its own image's scale and clipped to that image. For example, HAT
        // {32, 0, 64, 20} with source scale 2 and target scale 1 gives target x 32..64 and source
        // x 64..128.
        int tx0 = rectangle[0] * targetScale, ty0 = rectangle[1] * targetScale;
        int tx1 = Math.min(target.getWidth(), rectangle[2] * targetScale);
        int ty1 = Math.min(target.getHeight(), rectangle[3] * targetScale);
        int sx0 = rectangle[0] * sourceScale, sy0 = rectangle[1] * sourceScale;
        int sx1 = Math.min(source.getWidth(), rectangle[2] * sourceScale);
        int sy1 = Math.min(source.getHeight(), rectangle[3] * sourceScale);
        // A range left empty after clipping, such as a rectangle lying beyond a small image, skips
        // the whole rectangle.
        if (tx0 >= tx1 || ty0 >= ty1 || sx0 >= sx1 || sy0 >= sy1) {
            return;
        }
        for (int y = ty0; y < ty1; y++) {
            for (int x = tx0; x < tx1; x++) {
                // Continuing the example, target x 40 reads source x 64 + 8 * 64 / 32 = 80; the
                // Math.max calls keep each divisor at least 1.
                int sx = sx0 + (x - tx0) * Math.max(1, sx1 - sx0) / Math.max(1, tx1 - tx0),
                        sy = sy0 + (y - ty0) * Math.max(1, sy1 - sy0) / Math.max(1, ty1 - ty0);
                if (sx < source.getWidth() && sy < source.getHeight()) {
                    int pixel = source.getPixelRGBA(sx, sy);
                    // Fully transparent source pixels are not tinted; whether they are written
                    // depends on preserveTransparentBase below.
                    if (FastColor.ABGR32.alpha(pixel) != 0) {
                        if (clothesPalette) {
                            // Material 1 maps to trim, 2 to secondary, and anything else,
                            // including ids without anchors, to main.
                            String channel = switch (vanillaMaterial(sourceId, pixel)) {
                                case 1 -> "trim";
                                case 2 -> "secondary";
                                default -> "main";
                            };
                            // 0xFFFFFF is both the default when the key is absent and the value
                            // that skips tinting, so a configured pure white leaves the pixel as
                            // it is.
                            int configured = customization.get("vanilla." + sourceId + "." + channel, 0xFFFFFF);
                            if (configured != 0xFFFFFF) {
                                int[] anchors = VANILLA_MATERIAL_ANCHORS.get(sourceId);
                                // Without anchors for this id, mid grey is the shading reference.
                                int anchor = anchors == null ? 0x808080 : anchors[vanillaMaterial(sourceId, pixel)];
                                pixel = shadedMaterial(pixel, configured, anchor, materialDetailStrength(sourceId, vanillaMaterial(sourceId, pixel)));
                            }
                        } else {
                            // The hat is tinted as a whole with a single colour.
                            int configured = customization.get("vanilla." + sourceId + ".hat", 0xFFFFFF);
                            if (configured != 0xFFFFFF) {
                                // Uses a fixed anchor and low detail strength, so the hat keeps
                                // some of its own shading while taking on the configured colour.
                                pixel = shadedMaterial(pixel, configured, 0x806A55, 0.16F);
                            }
                        }
                    }
                    // With preserveTransparentBase, transparent results keep the base pixel;
                    // otherwise they overwrite it and clear that spot.
                    if (!preserveTransparentBase || FastColor.ABGR32.alpha(pixel) != 0) {
                    target.setPixelRGBA(x, y, pixel);
                    }
                }
            }
        }
    }

    /**
     * Sets every pixel in the part's rectangles to 0, which is fully transparent, clipped to the
     * image size.
     */
    private static void clearRegion(NativeImage target, CostumePart part, int targetScale) {
        for (int[] rectangle : regions(part)) {
            int x0 = rectangle[0] * targetScale, y0 = rectangle[1] * targetScale;
            int x1 = Math.min(target.getWidth(), rectangle[2] * targetScale);
            int y1 = Math.min(target.getHeight(), rectangle[3] * targetScale);
            for (int y = y0; y < y1; y++) {
                for (int x = x0; x < x1; x++) {
                    target.setPixelRGBA(x, y, 0);
                }
            }
        }
    }

    /**
     * Textures outside the oblelix namespace use scale 1. For a costume path, the variant id is
     * the file name without the prefix and ".png"; any other oblelix path uses the fallback
     * variant's scale.
     */
    private static int textureScale(ResourceLocation texture, String fallbackVariant) {
        if (!"oblelix".equals(texture.getNamespace())) {
            return 1;
        }
        String path = texture.getPath();
        String prefix = "textures/entity/costume/";
        if (path.startsWith(prefix) && path.endsWith(".png")) {
            return variantScale(path.substring(prefix.length(), path.length() - 4));
        }
        return variantScale(fallbackVariant);
    }

    /**
     * The variants listed here use scale 2, so their region coordinates are doubled; all others
     * use scale 1.
     */
    private static int variantScale(String variantId) {
        return switch (CostumeVariant.byId(variantId)) {
            case REDSTONE_ENGINEER, APIARIST, OCEAN_EXPLORER, MUSHROOM_RESEARCHER,
                    ARCHAEOLOGIST, MINER, SWORDSMAN, ARCHER -> 2;
            default -> 1;
        };
    }

    /**
     * Rectangles are {x0, y0, x1, y1} in 64-unit coordinates, with exclusive right and bottom
     * edges; parts without a case here get none.
     */
    private static int[][] regions(CostumePart part) {
        return switch (part) {
            case HAT -> new int[][] {{32, 0, 64, 20}, {30, 47, 64, 64}};
            case CLOTHES -> new int[][] {{16, 20, 44, 38}, {0, 38, 28, 64}};
            case ARMS -> new int[][] {{44, 22, 64, 34}, {40, 38, 64, 46}};
            case PANTS -> new int[][] {{0, 22, 16, 38}};
            case BELT, SHOES -> new int[0][];
            default -> new int[0][];
        };
    }

    /**
     * Original costumes load from the oblelix costume folder, and every other variant from the
     * vanilla villager type folder under the same id.
     */
    private static ResourceLocation variantTexture(String variantId) {
        CostumeVariant variant = CostumeVariant.byId(variantId);
        if (variant.isOriginalCostume()) {
            return ResourceLocation.fromNamespaceAndPath("oblelix",
                    "textures/entity/costume/" + variant.id() + ".png");
        }
        return ResourceLocation.withDefaultNamespace("textures/entity/villager/type/" + variant.id() + ".png");
    }

    /**
     * Returns the index of the anchor nearest to the pixel by chromaticDistance. Ties keep the
     * earlier index, and ids without anchors give 0.
     */
    private static int vanillaMaterial(String variantId, int pixel) {
        int[] anchors = VANILLA_MATERIAL_ANCHORS.get(variantId);
        if (anchors == null) {
            return 0;
        }
        int selected = 0, best = Integer.MAX_VALUE;
        for (int index = 0; index < anchors.length; index++) {
            int distance = chromaticDistance(pixel, anchors[index]);
            if (distance < best) {
                best = distance;
                selected = index;
            }
        }
        return selected;
    }

    /**
     * Compares channel proportions rather than raw values. Each channel becomes its share of the
     * channel sum times 255, the squared differences are summed, and the squared brightness
     * difference is added at one twentieth. For example, grey 128,128,128 gives 85 per channel and
     * a distance of 0 against itself.
     */
    private static int chromaticDistance(int abgr, int rgb) {
        int red = FastColor.ABGR32.red(abgr), green = FastColor.ABGR32.green(abgr), blue = FastColor.ABGR32.blue(abgr);
        // Math.max keeps black pixels from dividing by zero.
        int sum = Math.max(1, red + green + blue);
        int anchorRed = rgb >> 16 & 255, anchorGreen = rgb >> 8 & 255, anchorBlue = rgb & 255;
        int anchorSum = Math.max(1, anchorRed + anchorGreen + anchorBlue);
        int dr = red * 255 / sum - anchorRed * 255 / anchorSum;
        int dg = green * 255 / sum - anchorGreen * 255 / anchorSum;
        int db = blue * 255 / sum - anchorBlue * 255 / anchorSum;
        int brightnessDelta = brightness(abgr) - brightnessRgb(rgb);
        return dr * dr + dg * dg + db * db + brightnessDelta * brightnessDelta / 20;
    }

    private static float materialDetailStrength(String variantId, int material) {
        // How much of the source pixel's deviation from its material anchor is kept on top of the tint.
        if ("taiga".equals(variantId) && material == 0) return 0.48F;
        if ("taiga".equals(variantId) && material == 1) return 0.62F;
        if ("snow".equals(variantId) && material == 1) return 0.54F;
        if ("jungle".equals(variantId) && material == 0) return 0.58F;
        // Every variant and material pair not listed above gets 0.22.
        return 0.22F;
    }

    /**
     * Uses the source's brightness relative to its anchor as a multiplier on the target colour,
     * clamped to 0.16..2.20, then adds back a fraction of the source-minus-anchor difference. For
     * example, a source exactly as bright as its anchor gives shade 1, so the result is the target
     * plus detailStrength times each channel's offset.
     */
    private static int shadedMaterial(int source, int target, int anchor, float detailStrength) {
        float shade = Mth.clamp((float) brightness(source) / Math.max(1, brightnessRgb(anchor)), 0.16F, 2.20F);
        int sourceRed = FastColor.ABGR32.red(source), sourceGreen = FastColor.ABGR32.green(source), sourceBlue = FastColor.ABGR32.blue(source);
        int anchorRed = anchor >> 16 & 255, anchorGreen = anchor >> 8 & 255, anchorBlue = anchor & 255;
        int red = Mth.clamp(Math.round((target >> 16 & 255) * shade + (sourceRed - anchorRed) * detailStrength), 0, 255);
        int green = Mth.clamp(Math.round((target >> 8 & 255) * shade + (sourceGreen - anchorGreen) * detailStrength), 0, 255);
        int blue = Mth.clamp(Math.round((target & 255) * shade + (sourceBlue - anchorBlue) * detailStrength), 0, 255);
        // Alpha comes from the source; the channels are passed in ABGR order, blue before red.
        return FastColor.ABGR32.color(FastColor.ABGR32.alpha(source), blue, green, red);
    }

    /**
     * Weights red, green and blue 3:4:1 and divides by 8; grey 128,128,128 gives (384 + 512 + 128)
     * / 8 = 128.
     */
    private static int brightness(int abgr) {
        return (FastColor.ABGR32.red(abgr) * 3 + FastColor.ABGR32.green(abgr) * 4 + FastColor.ABGR32.blue(abgr)) / 8;
    }

    /**
     * Same weighting as brightness, but for a packed RGB int rather than an ABGR pixel.
     */
    private static int brightnessRgb(int rgb) {
        return ((rgb >> 16 & 255) * 3 + (rgb >> 8 & 255) * 4 + (rgb & 255)) / 8;
    }

    /**
     * The cast requires the villager to implement CostumeWearer. Costume ids that are not original
     * costumes fall back to the variant for the villager's type.
     */
    private static String fallbackVariant(Villager villager) {
        String costume = ((CostumeWearer) villager).obleLix$getCostume();
        return CostumeVariant.isOriginalCostumeId(costume) ? costume
                : CostumeVariant.forVillagerType(villager.getVillagerData().getType()).id();
    }

    /**
     * Skin recolouring runs first and skips the face features, which are then painted with their
     * own colours. The scale is width / 64, at least 1, so a 128-wide image gives 2.
     */
    private static void recolor(NativeImage image, VillagerCostumePreviewState.Colors colors) {
        // The face coordinates below reach x 31 and y 14 before scaling, so smaller images are
        // left as they are.
        if (image.getWidth() < 32 || image.getHeight() < 20) {
            return;
        }
        int scale = Math.max(1, image.getWidth() / 64);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // fx and fy are the pixel's position in 64-unit coordinates.
                int fx = x / scale, fy = y / scale;
                // Keep nose, eyebrows and eyes out of the generic skin recolouring.
                if ((fx >= 24 && fx < 32 && fy < 8) || (fy == 13 && fx >= 9 && fx <= 14)
                        || (fy == 14 && (fx == 9 || fx == 10 || fx == 13 || fx == 14))) {
                    continue;
                }
                // Only pixels close to the skin palette change; clothing and transparent pixels
                // are left alone.
                int source = image.getPixelRGBA(x, y);
                if (isSkinPixel(source)) {
                    // Shaded against reference brightness 150, so darker skin pixels give darker
                    // results within the 0.38 to 1.25 clamp.
                    image.setPixelRGBA(x, y, shaded(source, colors.skin(), 150));
                }
            }
        }
        // Columns 24 to 31 of rows 0 to 5 are shaded toward the nose colour against reference
        // brightness 105.
        recolorOpaque(image, 24 * scale, 0, 32 * scale, 6 * scale, colors.nose(), 105);
        for (int dy = 0; dy < scale; dy++) {
            for (int dx = 0; dx < scale; dx++) {
                // Each eye and eyebrow pixel fills a scale-by-scale block. setOpaque swaps the
                // colour outright without shading, and only on non-transparent pixels.
                setOpaque(image, 10 * scale + dx, 14 * scale + dy, colors.eyes());
                setOpaque(image, 13 * scale + dx, 14 * scale + dy, colors.eyes());
            }
            for (int x = 9 * scale; x < 15 * scale; x++) {
                setOpaque(image, x, 13 * scale + dy, colors.eyebrows());
            }
        }
    }

    /**
     * Shades every non-transparent pixel in the half-open rectangle toward target.
     */
    private static void recolorOpaque(NativeImage image, int left, int top, int right, int bottom, int target, int referenceBrightness) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int source = image.getPixelRGBA(x, y);
                if (FastColor.ABGR32.alpha(source) != 0) {
                    image.setPixelRGBA(x, y, shaded(source, target, referenceBrightness));
                }
            }
        }
    }

    /**
     * Transparent pixels never count. Otherwise the pixel must lie within RGB distance 24 of a
     * palette entry, compared as squares so no square root is needed.
     */
    private static boolean isSkinPixel(int color) {
        if (FastColor.ABGR32.alpha(color) == 0) {
            return false;
        }
        int red = FastColor.ABGR32.red(color), green = FastColor.ABGR32.green(color), blue = FastColor.ABGR32.blue(color);
        for (int candidate : VANILLA_SKIN_PALETTE) {
            int dr = red - (candidate >> 16 & 255), dg = green - (candidate >> 8 & 255), db = blue - (candidate & 255);
            if (dr * dr + dg * dg + db * db <= 24 * 24) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike shadedMaterial, this keeps no source detail. The result is the target colour times
     * source brightness over referenceBrightness, clamped to 0.38..1.25; for example, brightness
     * 150 against 150 returns the target unchanged.
     */
    private static int shaded(int source, int target, int referenceBrightness) {
        int brightness = (FastColor.ABGR32.red(source) * 3 + FastColor.ABGR32.green(source) * 4
                + FastColor.ABGR32.blue(source)) / 8;
        float shade = Mth.clamp((float) brightness / referenceBrightness, 0.38F, 1.25F);
        int red = Mth.clamp(Math.round((target >> 16 & 255) * shade), 0, 255);
        int green = Mth.clamp(Math.round((target >> 8 & 255) * shade), 0, 255);
        int blue = Mth.clamp(Math.round((target & 255) * shade), 0, 255);
        return FastColor.ABGR32.color(FastColor.ABGR32.alpha(source), blue, green, red);
    }

    /**
     * The rgb argument is packed RGB. It is split into ABGR order and keeps the pixel's existing
     * alpha.
     */
    private static void setOpaque(NativeImage image, int x, int y, int rgb) {
        int source = image.getPixelRGBA(x, y);
        if (FastColor.ABGR32.alpha(source) != 0) {
            image.setPixelRGBA(x, y, FastColor.ABGR32.color(FastColor.ABGR32.alpha(source),
                    rgb & 255, rgb >> 8 & 255, rgb >> 16 & 255));
        }
    }

    /**
     * Record equality and hashing over all fields make this the cache key. Parts and customization
     * are held as strings, so equal lists and settings compare equal.
     */
    private record Key(ResourceLocation base, int skin, int nose, int eyes, int eyebrows,
                       String parts, String customization) {}
}
