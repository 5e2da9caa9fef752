/*
 * Turns one JSON model description into a texture size, a default anchor and a list of named parts
 * with cubes, then bakes it into a DataDrivenCostumeModel. parse checks the shape, the size
 * limits, part-name uniqueness and that each parent exists. bake builds a separate part tree for
 * each material any cube uses. Each tree has every anchor as a child and every part hung under its
 * anchor or its parent part, but it holds only that material's cubes. Parent cycles are only
 * detected while baking.
 */
package com.oblelix.client.costume;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.Mth;

public record DataDrivenCostumeModelSpec(
        int textureWidth,
        int textureHeight,
        Anchor anchor,
        List<Part> parts
) {
    /**
     * Parts beyond this count are skipped silently, but going over the cube limit throws.
     */
    private static final int MAX_PARTS = 256;
    private static final int MAX_CUBES = 512;

    public static DataDrivenCostumeModelSpec parse(JsonObject json) {
        // texture_size is required and must hold exactly two integers.
        int[] textureSize = integers(GsonHelper.getAsJsonArray(json, "texture_size"), 2, "texture_size");
        // Each side is clamped to the range 1..2048, so 0 becomes 1 and 4096 becomes 2048.
        int width = Math.max(1, Math.min(2048, textureSize[0]));
        int height = Math.max(1, Math.min(2048, textureSize[1]));
        Anchor anchor;
        try {
            // The anchor defaults to "body" and is case-insensitive, because it is upper-cased
            // with the ROOT locale before valueOf.
            anchor = Anchor.valueOf(GsonHelper.getAsString(json, "anchor", "body").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("Unknown costume model anchor", exception);
        }

        List<Part> parts = new ArrayList<>();
        int cubes = 0;
        // A missing "parts" array gives a model with no parts, and entries that are not objects
        // are skipped.
        for (JsonElement element : GsonHelper.getAsJsonArray(json, "parts", new JsonArray())) {
            if (!element.isJsonObject() || parts.size() >= MAX_PARTS) {
                continue;
            }
            Part part = Part.parse(element.getAsJsonObject());
            // The cube count is a running total across kept parts. For example, parts with 300 and
            // 213 cubes reach 513 and throw.
            cubes += part.cubes().size();
            if (cubes > MAX_CUBES) {
                throw new JsonParseException("Too many cubes in costume model");
            }
            parts.add(part);
        }
        // This only catches duplicate names and parents that do not exist. A part that names
        // itself or forms a loop passes here and fails in bakeMaterial.
        validateParents(parts);
        return new DataDrivenCostumeModelSpec(width, height, anchor, parts);
    }

    public DataDrivenCostumeModel bake() {
        Set<String> materials = new LinkedHashSet<>();
        // A LinkedHashSet keeps the materials in the order they first appear and drops repeats.
        parts.forEach(part -> part.cubes().forEach(cube -> materials.add(cube.material())));
        if (materials.isEmpty()) {
            // With no cubes, one empty "base" tree is still baked so that setupAnim has anchors to
            // pose.
            materials.add("base");
        }

        Map<String, ModelPart> roots = new LinkedHashMap<>();
        for (String material : materials) {
            roots.put(material, bakeMaterial(material));
        }
        return new DataDrivenCostumeModel(roots);
    }

    private ModelPart bakeMaterial(String material) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        Map<Anchor, PartDefinition> anchors = new LinkedHashMap<>();
        for (Anchor value : Anchor.values()) {
            // Every anchor is added even if no part uses it, because setupAnim looks each one up
            // by name.
            anchors.put(value, root.addOrReplaceChild(value.childName(), CubeListBuilder.create(), value.pose()));
        }

        // Keep passing over the parts until each one's parent has been built; a pass with no progress means a cycle.
        Map<String, PartDefinition> built = new LinkedHashMap<>();
        int remaining = parts.size();
        while (remaining > 0) {
            int before = remaining;
            for (Part part : parts) {
                if (built.containsKey(part.name())) {
                    continue;
                }
                PartDefinition parent;
                if (part.parent().isBlank()) {
                    // The part's own anchor overrides the model's default anchor.
                    parent = anchors.get(part.anchor() == null ? anchor : part.anchor());
                } else {
                    // If the parent is not built yet, this is null and the part waits for a later
                    // pass. For example, with parts [b with parent a, a], the first pass skips b
                    // and builds a, and the second pass builds b.
                    parent = built.get(part.parent());
                }
                if (parent == null) {
                    continue;
                }
                CubeListBuilder cubes = CubeListBuilder.create();
                for (Cube cube : part.cubes()) {
                    // Cubes of other materials are left out, but the part is still added empty so
                    // that its children in this material keep its pivot and rotation.
                    if (material.equals(cube.material())) {
                        cubes = cube.add(cubes);
                    }
                }
                built.put(part.name(), parent.addOrReplaceChild(part.name(), cubes, part.pose()));
                remaining--;
            }
            if (remaining == before) {
                throw new JsonParseException("Costume model contains a parent cycle");
            }
        }

        // The texture size set here is what the cube UVs are mapped against, and the same sizes
        // are used for every material's tree.
        return LayerDefinition.create(mesh, textureWidth, textureHeight).bakeRoot();
    }

    private static void validateParents(List<Part> parts) {
        Set<String> names = new LinkedHashSet<>();
        for (Part part : parts) {
            if (!names.add(part.name())) {
                throw new JsonParseException("Duplicate costume part " + part.name());
            }
        }
        for (Part part : parts) {
            // A blank parent means the part attaches directly to an anchor.
            if (!part.parent().isBlank() && !names.contains(part.parent())) {
                throw new JsonParseException("Missing costume parent " + part.parent());
            }
        }
    }

    public enum Anchor {
        ROOT,
        HEAD,
        BODY,
        ARMS,
        RIGHT_LEG,
        LEFT_LEG;

        PartPose pose() {
            return switch (this) {
                case BODY, HEAD, ROOT -> PartPose.ZERO;
                case ARMS -> PartPose.offsetAndRotation(0.0F, 3.0F, -1.0F, -0.75F, 0.0F, 0.0F);
                case RIGHT_LEG -> PartPose.offset(-2.0F, 12.0F, 0.0F);
                case LEFT_LEG -> PartPose.offset(2.0F, 12.0F, 0.0F);
            };
        }

        String childName() {
            return "anchor_" + name().toLowerCase();
        }
    }

    /**
     * The anchor is null when the JSON gives none, which makes bakeMaterial use the model's
     * default anchor.
     */
    public record Part(String name, String parent, Anchor anchor, float[] pivot, float[] rotation, List<Cube> cubes) {
        static Part parse(JsonObject json) {
            String name = GsonHelper.getAsString(json, "name");
            // Names must be 1 to 64 characters from lowercase letters, digits, underscore, dot or
            // hyphen.
            if (!name.matches("[a-z0-9_.-]{1,64}")) {
                throw new JsonParseException("Invalid costume part name " + name);
            }
            String parent = GsonHelper.getAsString(json, "parent", "");
            Anchor anchor = null;
            if (json.has("anchor")) {
                try {
                    anchor = Anchor.valueOf(GsonHelper.getAsString(json, "anchor").toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException exception) {
                    throw new JsonParseException("Unknown part anchor in " + name, exception);
                }
            }
            // pivot and rotation default to three zeros. If they are given, they must hold exactly
            // three numbers.
            float[] pivot = numbers(GsonHelper.getAsJsonArray(json, "pivot", array(0, 0, 0)), 3, "pivot");
            float[] rotation = numbers(GsonHelper.getAsJsonArray(json, "rotation", array(0, 0, 0)), 3, "rotation");
            List<Cube> cubes = new ArrayList<>();
            for (JsonElement element : GsonHelper.getAsJsonArray(json, "cubes", new JsonArray())) {
                if (element.isJsonObject()) {
                    cubes.add(Cube.parse(element.getAsJsonObject()));
                }
            }
            return new Part(name, parent, anchor, pivot, rotation, cubes);
        }

        PartPose pose() {
            // Rotations are written in degrees in the JSON and converted here, so 90 becomes about
            // 1.5708 rad.
            float radians = Mth.DEG_TO_RAD;
            return PartPose.offsetAndRotation(
                    pivot[0], pivot[1], pivot[2],
                    rotation[0] * radians, rotation[1] * radians, rotation[2] * radians);
        }
    }

    public record Cube(int u, int v, float[] origin, float[] size, float inflate, float uvScaleU, float uvScaleV, boolean mirror, String material) {
        static Cube parse(JsonObject json) {
            // uv, origin and size are required. inflate, uv_scale, mirror and material are
            // optional.
            int[] uv = integers(GsonHelper.getAsJsonArray(json, "uv"), 2, "uv");
            float[] origin = numbers(GsonHelper.getAsJsonArray(json, "origin"), 3, "origin");
            float[] size = numbers(GsonHelper.getAsJsonArray(json, "size"), 3, "size");
            float inflate = GsonHelper.getAsFloat(json, "inflate", 0.0F);
            float uvScaleU = 1.0F;
            float uvScaleV = 1.0F;
            // uv_scale is either a two-number array for U and V, or one number used for both, so 2
            // gives (2, 2).
            if (json.has("uv_scale")) {
                JsonElement scale = json.get("uv_scale");
                if (scale.isJsonArray()) {
                    float[] values = numbers(scale.getAsJsonArray(), 2, "uv_scale");
                    uvScaleU = values[0];
                    uvScaleV = values[1];
                } else {
                    // A value that is not a number, such as an object, makes getAsFloat throw. The
                    // resulting RuntimeException is caught by DataDrivenCostumeModels.apply, which
                    // then skips this file.
                    uvScaleU = uvScaleV = scale.getAsFloat();
                }
            }
            boolean mirror = GsonHelper.getAsBoolean(json, "mirror", false);
            String material = GsonHelper.getAsString(json, "material", "base");
            return new Cube(uv[0], uv[1], origin, size, inflate, uvScaleU, uvScaleV, mirror, material);
        }

        CubeListBuilder add(CubeListBuilder builder) {
            // mirror is switched back to false after the box, so a mirrored cube does not mirror
            // the next cube added to the same builder.
            return builder.texOffs(u, v).mirror(mirror)
                    .addBox(origin[0], origin[1], origin[2], size[0], size[1], size[2],
                            new CubeDeformation(inflate), uvScaleU, uvScaleV)
                    .mirror(false);
        }
    }

    /**
     * Builds the JSON default arrays that GsonHelper returns when pivot or rotation is missing.
     */
    private static JsonArray array(Number... values) {
        JsonArray array = new JsonArray();
        for (Number value : values) {
            array.add(value);
        }
        return array;
    }

    private static int[] integers(JsonArray array, int length, String name) {
        // The length must match exactly; a shorter or longer array throws instead of being padded
        // or cut.
        if (array.size() != length) {
            throw new JsonParseException(name + " must contain " + length + " numbers");
        }
        int[] result = new int[length];
        for (int index = 0; index < length; index++) {
            result[index] = array.get(index).getAsInt();
        }
        return result;
    }

    private static float[] numbers(JsonArray array, int length, String name) {
        if (array.size() != length) {
            throw new JsonParseException(name + " must contain " + length + " numbers");
        }
        float[] result = new float[length];
        for (int index = 0; index < length; index++) {
            result[index] = array.get(index).getAsFloat();
        }
        return result;
    }
}
