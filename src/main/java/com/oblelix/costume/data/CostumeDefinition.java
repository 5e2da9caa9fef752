/*
 * Describes a costume as data: which villager part slots it fills and, for each slot, the model
 * patterns, color channels and positional adjustments on offer. parse turns a datapack JSON object
 * into these records, filling defaults and rejecting bad input with JsonParseException, and toJson
 * writes the fields back out as JSON. The compact constructors enforce the per-slot limits and
 * make every collection immutable, so records built in code obey the same rules as parsed ones.
 * Colors are held as 24-bit RGB ints and written as #rrggbb strings.
 */
package com.oblelix.costume.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.oblelix.costume.CostumePart;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

/**
 * Data-driven costume model.
 *
 * JSON path: data/<namespace>/oblelix/costumes/<path>.json.
 * A costume fills the semantic villager-part slots.
 */
public record CostumeDefinition(
        ResourceLocation id,
        String translationKey,
        boolean selectable,
        boolean replacesBuiltin,
        Map<CostumePart, Slot> slots) {
    /**
     * Upper bound on patterns in one slot; the Slot constructor throws past it.
     */
    public static final int MAX_PATTERNS_PER_SLOT = 32;
    /**
     * Upper bound on material channels in one slot, checked the same way.
     */
    public static final int MAX_MATERIALS_PER_SLOT = 16;

    /**
     * The id is required. A blank or missing key is derived from the id, e.g.
     * oblelix:hats/straw gives "costume.oblelix.hats.straw". Slots are held as an
     * immutable copy.
     */
    public CostumeDefinition {
        if (id == null) throw new IllegalArgumentException("Costume id is required");
        translationKey = translationKey == null || translationKey.isBlank()
                ? "costume." + id.getNamespace() + "." + id.getPath().replace('/', '.')
                : translationKey;
        slots = slots == null ? Map.of() : Map.copyOf(slots);
    }

    /**
     * Missing fields take defaults: a translation key derived from the id, selectable true,
     * replaces_builtin false, and no slots. Slot keys that semanticPart does not know, and slot
     * values that are not objects, are skipped without error, but a malformed slot body throws.
     */
    public static CostumeDefinition parse(final ResourceLocation id, final JsonObject json) {
        final String translation = GsonHelper.getAsString(json, "translation_key",
                "costume." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
        final boolean selectable = GsonHelper.getAsBoolean(json, "selectable", true);
        final boolean replacesBuiltin = GsonHelper.getAsBoolean(json, "replaces_builtin", false);
        final EnumMap<CostumePart, Slot> slots = new EnumMap<>(CostumePart.class);
        final JsonObject slotJson = GsonHelper.getAsJsonObject(json, "slots", new JsonObject());
        for (final Map.Entry<String, JsonElement> entry : slotJson.entrySet()) {
            final CostumePart part = semanticPart(entry.getKey());
            if (part == null || !entry.getValue().isJsonObject()) continue;
            slots.put(part, Slot.parse(entry.getValue().getAsJsonObject()));
        }
        // The constructor copies the EnumMap into an immutable map.
        return new CostumeDefinition(id, translation, selectable, replacesBuiltin, slots);
    }

    /**
     * The id is not written; parse takes it as a separate argument.
     */
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        json.addProperty("translation_key", this.translationKey);
        json.addProperty("selectable", this.selectable);
        json.addProperty("replaces_builtin", this.replacesBuiltin);
        final JsonObject slotJson = new JsonObject();
        this.slots.forEach((part, slot) -> slotJson.add(part.id(), slot.toJson()));
        json.add("slots", slotJson);
        return json;
    }

    /**
     * Maps the six JSON slot names to parts, and any other name gives null so callers can skip it.
     * A null id throws, as any switch on a String does.
     */
    public static CostumePart semanticPart(final String id) {
        return switch (id) {
            case "hat" -> CostumePart.HAT;
            case "face" -> CostumePart.FACE;
            case "back" -> CostumePart.BACK;
            case "clothes" -> CostumePart.CLOTHES;
            case "belt" -> CostumePart.BELT;
            case "shoes" -> CostumePart.SHOES;
            default -> null;
        };
    }

    public record Slot(List<Pattern> patterns, Map<String, MaterialChannel> materials,
                       Map<String, Adjustment> adjustments) {
        /**
         * Limits are checked after the null-to-empty and copy steps, so null counts as zero. Going
         * over a limit throws JsonParseException even outside parsing, which the loader's
         * RuntimeException handler catches.
         */
        public Slot {
            patterns = patterns == null ? List.of() : List.copyOf(patterns);
            materials = materials == null ? Map.of() : Map.copyOf(materials);
            adjustments = adjustments == null ? Map.of() : Map.copyOf(adjustments);
            if (patterns.size() > MAX_PATTERNS_PER_SLOT) {
                throw new JsonParseException("Too many costume patterns");
            }
            if (materials.size() > MAX_MATERIALS_PER_SLOT) {
                throw new JsonParseException("Too many costume materials");
            }
            // At most eight adjustments per slot.
            if (adjustments.size() > 8) {
                throw new JsonParseException("Too many costume adjustments");
            }
        }

        /**
         * Patterns, materials and adjustments are each optional and default to empty; entries of
         * the wrong JSON kind are skipped, while a malformed object inside one throws.
         */
        static Slot parse(final JsonObject json) {
            final List<Pattern> patterns = new ArrayList<>();
            final JsonArray patternJson = GsonHelper.getAsJsonArray(json, "patterns", new JsonArray());
            for (final JsonElement element : patternJson) {
                if (element.isJsonObject()) patterns.add(Pattern.parse(element.getAsJsonObject()));
            }
            final LinkedHashMap<String, MaterialChannel> materials = new LinkedHashMap<>();
            final JsonObject materialJson = GsonHelper.getAsJsonObject(json, "materials", new JsonObject());
            materialJson.entrySet().forEach(entry -> {
                if (entry.getValue().isJsonObject()) {
                    materials.put(entry.getKey(), MaterialChannel.parse(entry.getValue().getAsJsonObject()));
                }
            });
            final LinkedHashMap<String, Adjustment> adjustments = new LinkedHashMap<>();
            final JsonObject adjustmentJson = GsonHelper.getAsJsonObject(json, "adjustments", new JsonObject());
            adjustmentJson.entrySet().forEach(entry -> {
                if (entry.getValue().isJsonObject()) {
                    // The map key also supplies the default option key and label suffix for the
                    // adjustment.
                    adjustments.put(entry.getKey(),
                            Adjustment.parse(entry.getKey(), entry.getValue().getAsJsonObject()));
                }
            });
            return new Slot(patterns, materials, adjustments);
        }

        /**
         * All three sections are always written, even when empty.
         */
        JsonObject toJson() {
            final JsonObject json = new JsonObject();
            final JsonArray patterns = new JsonArray();
            this.patterns.forEach(pattern -> patterns.add(pattern.toJson()));
            json.add("patterns", patterns);
            final JsonObject materials = new JsonObject();
            this.materials.forEach((key, material) -> materials.add(key, material.toJson()));
            json.add("materials", materials);
            final JsonObject adjustments = new JsonObject();
            this.adjustments.forEach((key, adjustment) -> adjustments.add(key, adjustment.toJson()));
            json.add("adjustments", adjustments);
            return json;
        }
    }

    public record Adjustment(String optionKey, String labelKey, AdjustmentType type,
                             int defaultValue, int min, int max, int step, float scale) {
        /**
         * Absent keys fall back to the map key as the option, a label of
         * gui.oblelix.designer.adjustment.<key>, type translate_y, range -4 to 4, default 0, step
         * 1 and scale 1. The type is uppercased before lookup, so "Translate_X" is accepted.
         */
        static Adjustment parse(final String key, final JsonObject json) {
            final String option = GsonHelper.getAsString(json, "option", key);
            final String labelKey = GsonHelper.getAsString(json, "label",
                    "gui.oblelix.designer.adjustment." + key);
            final AdjustmentType type;
            try {
                type = AdjustmentType.valueOf(GsonHelper.getAsString(json, "type", "translate_y")
                        .toUpperCase());
            } catch (final IllegalArgumentException exception) {
                throw new JsonParseException("Unknown costume adjustment type: " + key, exception);
            }
            // Each bound is clamped to -128..128 before they are compared, so min 200 and max 150
            // both become 128 and pass.
            final int min = Mth.clamp(GsonHelper.getAsInt(json, "min", -4), -128, 128);
            final int max = Mth.clamp(GsonHelper.getAsInt(json, "max", 4), -128, 128);
            if (min > max) {
                throw new JsonParseException("Costume adjustment min exceeds max: " + key);
            }
            // The default is forced into the range: 9 with range -4..4 becomes 4.
            final int defaultValue = Mth.clamp(GsonHelper.getAsInt(json, "default", 0), min, max);
            // Step is at least 1 and at most the range width, so with -4..4 a step of 20 becomes
            // 8. When min equals max the width is 0, and Math.max keeps the upper bound at 1 so
            // clamp still gets a valid range.
            final int step = Mth.clamp(GsonHelper.getAsInt(json, "step", 1), 1,
                    Math.max(1, max - min));
            // Scale is held between 0 and 16.
            final float scale = Mth.clamp(GsonHelper.getAsFloat(json, "scale", 1.0F), 0.0F, 16.0F);
            return new Adjustment(option, labelKey, type, defaultValue, min, max, step, scale);
        }

        JsonObject toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("option", this.optionKey);
            json.addProperty("label", this.labelKey);
            // The lowercase name is a form parse accepts, e.g. TRANSLATE_Y is written as
            // translate_y.
            json.addProperty("type", this.type.name().toLowerCase());
            json.addProperty("default", this.defaultValue);
            json.addProperty("min", this.min);
            json.addProperty("max", this.max);
            json.addProperty("step", this.step);
            json.addProperty("scale", this.scale);
            return json;
        }
    }

    /**
     * The three axes an adjustment can translate along; parse accepts their lowercase names.
     */
    public enum AdjustmentType {
        TRANSLATE_X,
        TRANSLATE_Y,
        TRANSLATE_Z
    }

    public record Pattern(String id, ResourceLocation model, ResourceLocation texture,
                          ResourceLocation overlay, ResourceLocation emissive, boolean translucent,
                          Map<String, ResourceLocation> materialTextures,
                          Set<String> translucentMaterials,
                          Set<String> colorizedMaterials) {
        /**
         * Only the collections are normalised here; location fields may stay null, and their
         * allowed combinations are checked in parse, not here.
         */
        public Pattern {
            materialTextures = materialTextures == null ? Map.of() : Map.copyOf(materialTextures);
            translucentMaterials = translucentMaterials == null ? Set.of() : Set.copyOf(translucentMaterials);
            colorizedMaterials = colorizedMaterials == null ? Set.of() : Set.copyOf(colorizedMaterials);
        }

        /**
         * Every key is optional, but a location key that is present must hold a valid resource
         * location, and two field combinations are enforced at the end.
         */
        static Pattern parse(final JsonObject json) {
            final String id = GsonHelper.getAsString(json, "id", "default");
            final ResourceLocation model = optionalLocation(json, "model");
            final ResourceLocation texture = optionalLocation(json, "texture");
            final ResourceLocation overlay = optionalLocation(json, "overlay");
            final ResourceLocation emissive = optionalLocation(json, "emissive");
            final boolean translucent = GsonHelper.getAsBoolean(json, "translucent", false);
            final LinkedHashMap<String, ResourceLocation> materialTextures = new LinkedHashMap<>();
            final JsonObject textureJson = GsonHelper.getAsJsonObject(json, "material_textures", new JsonObject());
            // Values that are not JSON primitives are skipped, but a string that is not a valid
            // resource location rejects the whole pattern.
            textureJson.entrySet().forEach(entry -> {
                if (!entry.getValue().isJsonPrimitive()) return;
                final ResourceLocation location = ResourceLocation.tryParse(entry.getValue().getAsString());
                if (location == null) {
                    throw new JsonParseException("Invalid material texture: " + entry.getKey());
                }
                materialTextures.put(entry.getKey(), location);
            });
            final LinkedHashSet<String> translucentMaterials = new LinkedHashSet<>();
            final JsonArray translucentJson = GsonHelper.getAsJsonArray(json, "translucent_materials", new JsonArray());
            // Duplicate names collapse in the set, and non-primitive entries are skipped.
            for (final JsonElement element : translucentJson) {
                if (element.isJsonPrimitive()) translucentMaterials.add(element.getAsString());
            }
            final LinkedHashSet<String> colorizedMaterials = new LinkedHashSet<>();
            final JsonArray colorJson = GsonHelper.getAsJsonArray(json, "colorized_materials", new JsonArray());
            for (final JsonElement element : colorJson) {
                if (element.isJsonPrimitive()) colorizedMaterials.add(element.getAsString());
            }
            // An overlay alone is valid, and so is a model plus texture, but a model without a
            // texture, or a pattern with neither model nor overlay, is rejected.
            if (model != null && texture == null) {
                throw new JsonParseException("A costume model requires texture");
            }
            if (model == null && overlay == null) {
                throw new JsonParseException("Pattern requires model or overlay");
            }
            return new Pattern(id, model, texture, overlay, emissive, translucent,
                    materialTextures, translucentMaterials, colorizedMaterials);
        }

        /**
         * Null locations, false translucency and empty collections are left out, and parse gives
         * each of them back as that same value by default.
         */
        JsonObject toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("id", this.id);
            if (this.model != null) json.addProperty("model", this.model.toString());
            if (this.texture != null) json.addProperty("texture", this.texture.toString());
            if (this.overlay != null) json.addProperty("overlay", this.overlay.toString());
            if (this.emissive != null) json.addProperty("emissive", this.emissive.toString());
            if (this.translucent) json.addProperty("translucent", true);
            if (!this.materialTextures.isEmpty()) {
                final JsonObject textures = new JsonObject();
                this.materialTextures.forEach((key, value) -> textures.addProperty(key, value.toString()));
                json.add("material_textures", textures);
            }
            if (!this.translucentMaterials.isEmpty()) {
                final JsonArray materials = new JsonArray();
                this.translucentMaterials.forEach(materials::add);
                json.add("translucent_materials", materials);
            }
            if (!this.colorizedMaterials.isEmpty()) {
                final JsonArray materials = new JsonArray();
                this.colorizedMaterials.forEach(materials::add);
                json.add("colorized_materials", materials);
            }
            return json;
        }
    }

    public record MaterialChannel(String optionKey, int defaultColor, List<Integer> colors) {
        static MaterialChannel parse(final JsonObject json) {
            final String option = GsonHelper.getAsString(json, "option", "color");
            // The default is parsed first so it can stand in for an empty palette.
            final int defaultColor = parseColor(GsonHelper.getAsString(json, "default", "#ffffff"));
            final List<Integer> colors = new ArrayList<>();
            final JsonArray array = GsonHelper.getAsJsonArray(json, "colors", new JsonArray());
            for (final JsonElement element : array) {
                if (element.isJsonPrimitive()) colors.add(parseColor(element.getAsString()));
            }
            // A missing or empty colors array yields a one-entry palette holding just the default,
            // so colors is never empty after parse.
            if (colors.isEmpty()) colors.add(defaultColor);
            return new MaterialChannel(option, defaultColor, colors);
        }

        JsonObject toJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("option", this.optionKey);
            json.addProperty("default", color(this.defaultColor));
            final JsonArray array = new JsonArray();
            this.colors.forEach(value -> array.add(color(value)));
            json.add("colors", array);
            return json;
        }
    }

    /**
     * GsonHelper throws if the key is missing or not a string, and tryParse returns null for text
     * that is not a valid location, which becomes a JsonParseException naming the key.
     */
    private static ResourceLocation requiredLocation(final JsonObject json, final String key) {
        final ResourceLocation result = ResourceLocation.tryParse(GsonHelper.getAsString(json, key));
        if (result == null) throw new JsonParseException("Invalid resource location in " + key);
        return result;
    }

    /**
     * Only an absent key yields null; a present but invalid value still throws.
     */
    private static ResourceLocation optionalLocation(final JsonObject json, final String key) {
        return json.has(key) ? requiredLocation(json, key) : null;
    }

    /**
     * A single leading '#' is optional. Any alpha byte is masked off, so "#80ff0000" gives
     * 0xff0000, and non-hex text throws JsonParseException.
     */
    private static int parseColor(final String value) {
        final String normalized = value.startsWith("#") ? value.substring(1) : value;
        try {
            return Integer.parseUnsignedInt(normalized, 16) & 0x00FFFFFF;
        } catch (final NumberFormatException exception) {
            throw new JsonParseException("Invalid RGB color: " + value, exception);
        }
    }

    /**
     * Always six lowercase hex digits, zero-padded: 0x0000ff gives "#0000ff".
     */
    private static String color(final int value) {
        return String.format("#%06x", value & 0x00FFFFFF);
    }
}
