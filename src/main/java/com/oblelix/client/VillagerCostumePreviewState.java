/*
 * Keeps client-side costume state per villager and applies it to the villager model at render
 * time. `set` stores preview sizes, colors, parts and customization in weak maps and mirrors them
 * into the villager's synced appearance and parts strings. `clear` drops the preview and blanks
 * those strings. `apply` resets known model parts, fits accessory parts, then scales and moves the
 * body parts. Sizes are looked up first in the preview map, then in the synced appearance string,
 * and last in the custom data of the villager's costume item stack.
 */
package com.oblelix.client;

import com.oblelix.costume.CostumeAppearance;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumeInventory;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.CostumeParts;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.npc.Villager;

public final class VillagerCostumePreviewState {
    /**
     * Weak keys let an entry go once nothing else holds the villager, so these maps do not keep
     * removed entities alive; all four maps use the same villager as key.
     */
    private static final Map<Villager, Sizes> PREVIEWS = new WeakHashMap<>();
    /**
     * Holds the last synced appearance string seen for each villager, only to detect changes;
     * `clear` never removes entries from it.
     */
    private static final Map<Villager, String> SYNCED_APPEARANCES = new WeakHashMap<>();
    private static final Map<Villager, List<String>> PREVIEW_PARTS = new WeakHashMap<>();
    private static final Map<Villager, CostumeCustomization> PREVIEW_CUSTOMIZATIONS = new WeakHashMap<>();

    private VillagerCostumePreviewState() {
    }

    /**
     * Passes null parts, so any preview parts and customization already stored for this villager
     * stay as they are.
     */
    public static void set(
            Villager villager,
            int head,
            int body,
            int arms,
            int legs,
            int skinColor,
            int noseColor,
            int eyeColor,
            int eyebrowColor
    ) {
        set(villager, head, body, arms, legs, skinColor, noseColor, eyeColor, eyebrowColor, null);
    }

    /**
     * Parts given without a customization are stored with `CostumeCustomization.EMPTY`.
     */
    public static void set(
            Villager villager,
            int head,
            int body,
            int arms,
            int legs,
            int skinColor,
            int noseColor,
            int eyeColor,
            int eyebrowColor,
            List<String> parts
    ) {
        set(villager, head, body, arms, legs, skinColor, noseColor, eyeColor, eyebrowColor, parts, CostumeCustomization.EMPTY);
    }

    public static void set(
            Villager villager,
            int head,
            int body,
            int arms,
            int legs,
            int skinColor,
            int noseColor,
            int eyeColor,
            int eyebrowColor,
            List<String> parts,
            CostumeCustomization customization
    ) {
        if (villager == null) {
            return;
        }
        // Sizes and colors are replaced on every call, even when `parts` is null.
        PREVIEWS.put(villager, new Sizes(head, body, arms, legs, skinColor, noseColor, eyeColor, eyebrowColor));
        if (villager instanceof CostumeAppearance appearance) {
            String serialized = CostumeAppearance.serialize(head, body, arms, legs, skinColor, noseColor, eyeColor, eyebrowColor);
            // Comparing before setting skips the write when the same values are set again.
            if (!serialized.equals(appearance.obleLix$getCostumeAppearance())) {
                appearance.obleLix$setCostumeAppearance(serialized);
            }
        }
        if (parts != null) {
            // The stored list is the normalized one, with "plains" as the fallback, and `parts()`
            // returns it directly.
            List<String> normalized = CostumePart.normalize(parts, "plains");
            PREVIEW_PARTS.put(villager, normalized);
            // A null customization is stored as EMPTY, so `customization()` never returns null
            // from the preview map.
            CostumeCustomization safe = customization == null ? CostumeCustomization.EMPTY : customization;
            PREVIEW_CUSTOMIZATIONS.put(villager, safe);
            if (villager instanceof CostumeParts syncedParts) {
                syncedParts.obleLix$setCostumeParts(CostumeParts.serialize(normalized, safe));
            }
        }
    }

    public static void clear(Villager villager) {
        if (villager == null) {
            return;
        }
        PREVIEWS.remove(villager);
        PREVIEW_PARTS.remove(villager);
        PREVIEW_CUSTOMIZATIONS.remove(villager);
        // The synced strings are blanked only when they hold something, which avoids needless
        // writes; afterwards lookups fall through to the synced value and then to the costume
        // item.
        if (villager instanceof CostumeAppearance appearance && !appearance.obleLix$getCostumeAppearance().isEmpty()) {
            appearance.obleLix$setCostumeAppearance("");
        }
        if (villager instanceof CostumeParts parts && !parts.obleLix$getCostumeParts().isEmpty()) {
            parts.obleLix$setCostumeParts("");
        }
    }

    public static void apply(Villager villager, EntityModel<?> model) {
        // This runs before the model type check, so a dimension refresh happens even for models
        // that are not hierarchical.
        refreshClientDimensions(villager);
        if (!(model instanceof HierarchicalModel<?> hierarchical)) {
            return;
        }
        ModelPart root = hierarchical.root();
        // Resetting first keeps positions and scales from an earlier call from carrying over; if
        // no sizes are found below, the parts stay at their initial pose and unit scale.
        reset(root, "head");
        reset(root, "body");
        reset(root, "arms");
        reset(root, "right_arm");
        reset(root, "left_arm");
        reset(root, "right_leg");
        reset(root, "left_leg");
        // Accessory parts are fitted for the sizes, or set back to their initial pose without any.
        fitNamed(villager, root, CostumePart.BACK, "costume_backpack", "costume_backpack_flap", "costume_bedroll", "costume_left_tank", "costume_right_tank");
        fitNamed(villager, root, CostumePart.CLOTHES, "costume_left_shoulder", "costume_right_shoulder", "costume_shoulder_detector");
        fitNamed(villager, root, CostumePart.BELT, "costume_side_pouch", "costume_obi_bow");

        Sizes sizes = appearance(villager);
        if (sizes == null) {
            return;
        }
        // Sizes are percentages, so 100 gives a scale of 1.0 and 150 gives 1.5.
        scale(root, "head", sizes.head / 100.0F);
        scale(root, "body", sizes.body / 100.0F);
        scale(root, "arms", sizes.arms / 100.0F);
        scale(root, "right_arm", sizes.arms / 100.0F);
        scale(root, "left_arm", sizes.arms / 100.0F);
        scale(root, "right_leg", sizes.legs / 100.0F);
        scale(root, "left_leg", sizes.legs / 100.0F);
        positionParts(root, sizes.body / 100.0F, sizes.legs / 100.0F);
    }

    private static void refreshClientDimensions(Villager villager) {
        if (!(villager instanceof CostumeAppearance synced)) {
            return;
        }
        String current = synced.obleLix$getCostumeAppearance();
        // `put` returns the previous string, which is null on the first call, so dimensions are
        // refreshed once at the start and then only when the synced string changes.
        String previous = SYNCED_APPEARANCES.put(villager, current);
        if (!current.equals(previous)) {
            villager.refreshDimensions();
        }
    }

    private static void reset(ModelPart root, String name) {
        if (!root.hasChild(name)) {
            return;
        }
        ModelPart part = root.getChild(name);
        part.x = part.getInitialPose().x;
        part.y = part.getInitialPose().y;
        part.z = part.getInitialPose().z;
        part.zScale = 1.0F;
        part.yScale = 1.0F;
        part.xScale = 1.0F;
    }

    private static void positionParts(ModelPart root, float bodyScale, float legScale) {
        // Body and legs are each 12 units tall at scale 1, and the offset keeps the feet at y=24:
        // with body 0.5 and legs 0.5 the offset is 24-12=12, the legs start at 12+6=18 and end at
        // 18+6=24.
        float offset = 24.0F - (12.0F * bodyScale + 12.0F * legScale);
        moveY(root, "head", offset);
        moveY(root, "body", offset);
        // The arms pivot sits 3 units below the top of the body, scaled with the body.
        moveY(root, "arms", offset + 3.0F * bodyScale);
        positionScaled(root, "right_arm", offset, bodyScale);
        positionScaled(root, "left_arm", offset, bodyScale);
        moveY(root, "right_leg", offset + 12.0F * bodyScale);
        moveY(root, "left_leg", offset + 12.0F * bodyScale);
        // Leg pivots are spread by the leg scale so the gap between the legs shrinks or grows with
        // them.
        if (root.hasChild("right_leg")) {
            root.getChild("right_leg").x = -2.0F * legScale;
        }
        if (root.hasChild("left_leg")) {
            root.getChild("left_leg").x = 2.0F * legScale;
        }
    }

    private static void moveY(ModelPart root, String name, float y) {
        if (root.hasChild(name)) {
            root.getChild(name).y = y;
        }
    }

    private static void positionScaled(ModelPart root, String name, float offset, float scale) {
        if (!root.hasChild(name)) {
            return;
        }
        ModelPart part = root.getChild(name);
        PartPose initial = part.getInitialPose();
        // The pivot is scaled about the origin, then y is shifted by the body offset.
        part.x = initial.x * scale;
        part.y = offset + initial.y * scale;
        part.z = initial.z * scale;
    }

    private static void scale(ModelPart root, String name, float value) {
        if (!root.hasChild(name)) {
            return;
        }
        ModelPart part = root.getChild(name);
        part.xScale = value;
        part.yScale = value;
        part.zScale = value;
    }

    /**
     * Lower-body slots follow the leg scale, HAT and FACE follow the head scale, and all other
     * slots follow the body scale; with no sizes every scale is 1.0, which puts the part back at
     * its initial pose.
     */
    public static void fitAccessory(Villager villager, ModelPart part, CostumePart slot) {
        if (part == null) {
            return;
        }
        Sizes sizes = appearance(villager);
        float headScale = sizes == null ? 1.0F : sizes.head / 100.0F;
        float bodyScale = sizes == null ? 1.0F : sizes.body / 100.0F;
        float legScale = sizes == null ? 1.0F : sizes.legs / 100.0F;
        float scale = switch (slot) {
            case HAT, FACE -> headScale;
            case BELT, RIGHT_POUCH, LEFT_POUCH, SHOES -> legScale;
            default -> bodyScale;
        };
        // This uses the same offset formula as `positionParts`, so accessories move with the
        // scaled body.
        float bodyOffset = 24.0F - (12.0F * bodyScale + 12.0F * legScale);
        PartPose initial = part.getInitialPose();
        part.x = initial.x * scale;
        part.z = initial.z * scale;
        if (slot == CostumePart.BELT
                || slot == CostumePart.RIGHT_POUCH
                || slot == CostumePart.LEFT_POUCH
                || slot == CostumePart.SHOES) {
            // Lower-body pieces are measured from the hip at y=12: with body 1.0, legs 0.5 and
            // initial y 22, the offset is 6 and y becomes 6+12+10*0.5=23.
            part.y = bodyOffset + 12.0F * bodyScale + (initial.y - 12.0F) * legScale;
        } else {
            part.y = bodyOffset + initial.y * scale;
        }
        part.zScale = scale;
        part.yScale = scale;
        part.xScale = scale;
    }

    private static void fitNamed(Villager villager, ModelPart root, CostumePart slot, String... names) {
        for (String name : names) {
            if (root.hasChild(name)) {
                fitAccessory(villager, root.getChild(name), slot);
            }
        }
    }

    public static Colors colors(Villager villager) {
        Sizes sizes = appearance(villager);
        return sizes == null ? null : new Colors(sizes.skinColor, sizes.noseColor, sizes.eyeColor, sizes.eyebrowColor);
    }

    public static List<String> parts(Villager villager, String fallbackVariant) {
        // Lookup order is the preview list, then the synced parts string, then the outfit for the
        // fallback variant.
        List<String> preview = PREVIEW_PARTS.get(villager);
        if (preview != null) {
            return preview;
        }
        if (villager instanceof CostumeParts synced) {
            return CostumeParts.parse(synced.obleLix$getCostumeParts(), fallbackVariant);
        }
        return CostumePart.setOutfit(fallbackVariant);
    }

    public static String part(Villager villager, CostumePart part, String fallbackVariant) {
        // The entry is read by the slot's ordinal, so the list must be in CostumePart declaration
        // order.
        return parts(villager, fallbackVariant).get(part.ordinal());
    }

    public static CostumeCustomization customization(Villager villager) {
        CostumeCustomization preview = PREVIEW_CUSTOMIZATIONS.get(villager);
        if (preview != null) {
            return preview;
        }
        return villager instanceof CostumeParts synced
                ? CostumeParts.customization(synced.obleLix$getCostumeParts())
                : CostumeCustomization.EMPTY;
    }

    /**
     * A costume item counts only if its custom data has `VillagerCostumePresetId`; a null result
     * means no sizes, and `apply` then leaves the parts at their initial pose.
     */
    private static Sizes appearance(Villager villager) {
        Sizes preview = PREVIEWS.get(villager);
        if (preview != null) {
            return preview;
        }
        if (villager instanceof CostumeAppearance synced) {
            CostumeAppearance.Values values = CostumeAppearance.parse(synced.obleLix$getCostumeAppearance());
            if (values != null) {
                return from(values);
            }
        }
        if (!(villager instanceof CostumeInventory inventory)) {
            return null;
        }
        var stack = inventory.obleLix$getCostumeStack();
        if (stack.isEmpty()) {
            return null;
        }
        var tag = stack.getOrDefault(net.minecraft.core.component.DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY).copyTag();
        if (!tag.contains("VillagerCostumePresetId")) {
            return null;
        }
        // `ArmSize` wins when present; otherwise the two side sizes are averaged with integer
        // division, so 120 and 81 give 100.
        int arms = tag.contains("ArmSize")
                ? tag.getInt("ArmSize")
                : (value(tag, "RightArmSize", 100) + value(tag, "LeftArmSize", 100)) / 2;
        // Missing size keys default to 100, and missing color keys default to fixed colors.
        return new Sizes(
                value(tag, "HeadSize", 100),
                value(tag, "BodySize", 100),
                arms,
                value(tag, "LegSize", 100),
                value(tag, "SkinColor", 0xBE886C),
                value(tag, "NoseColor", 0x75472F),
                value(tag, "EyeColor", 0x009611),
                value(tag, "EyebrowColor", 0x332411)
        );
    }

    private static Sizes from(CostumeAppearance.Values values) {
        return new Sizes(
                values.head(),
                values.body(),
                values.arms(),
                values.legs(),
                values.skin(),
                values.nose(),
                values.eyes(),
                values.eyebrows()
        );
    }

    private static int value(net.minecraft.nbt.CompoundTag tag, String key, int fallback) {
        return tag.contains(key) ? tag.getInt(key) : fallback;
    }

    /**
     * The first four fields are size percentages and the last four are color values.
     */
    private record Sizes(int head, int body, int arms, int legs, int skinColor, int noseColor, int eyeColor, int eyebrowColor) {
    }

    public record Colors(int skin, int nose, int eyes, int eyebrows) {
    }
}
