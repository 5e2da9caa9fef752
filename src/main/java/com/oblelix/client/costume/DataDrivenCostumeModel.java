/*
 * Holds one baked part tree per material name, each with the same anchor children. setupAnim
 * places and rotates the anchor children in every tree to follow the villager, and renderMaterial
 * then draws one material's tree. Because every tree is posed the same way, cubes of different
 * materials line up even though they are drawn as separate passes.
 */
package com.oblelix.client.costume;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.oblelix.client.VillagerCostumePreviewState;
import com.oblelix.costume.CostumePart;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

public final class DataDrivenCostumeModel {
    private final Map<String, ModelPart> materialRoots;

    DataDrivenCostumeModel(Map<String, ModelPart> materialRoots) {
        // The LinkedHashMap copy keeps the order that bake added materials in, so materials()
        // returns them in first-seen order.
        this.materialRoots = new LinkedHashMap<>(materialRoots);
    }

    public void setupAnim(
            Villager villager,
            float limbSwing,
            float limbSwingAmount,
            float netHeadYaw,
            float headPitch,
            CostumePart slot,
            float offsetX,
            float offsetY,
            float offsetZ
    ) {
        for (ModelPart root : materialRoots.values()) {
            for (DataDrivenCostumeModelSpec.Anchor value : DataDrivenCostumeModelSpec.Anchor.values()) {
                // This matches Anchor.childName, and bakeMaterial adds every anchor to every root,
                // so baked models always have each child.
                String name = "anchor_" + value.name().toLowerCase();
                if (root.hasChild(name)) {
                    ModelPart part = root.getChild(name);
                    VillagerCostumePreviewState.fitAccessory(villager, part, slot);
                    part.x += offsetX;
                    // Y is subtracted, so a positive offsetY moves the part up, because y grows
                    // downward in model space.
                    part.y -= offsetY;
                    part.z += offsetZ;
                    // Rotations are reset to the baked pose on every call so the head and leg
                    // additions below do not pile up from frame to frame.
                    part.xRot = part.getInitialPose().xRot;
                    part.yRot = part.getInitialPose().yRot;
                    part.zRot = part.getInitialPose().zRot;
                    if (value == DataDrivenCostumeModelSpec.Anchor.HEAD) {
                        part.yRot += netHeadYaw * Mth.DEG_TO_RAD;
                        part.xRot += headPitch * Mth.DEG_TO_RAD;
                    } else if (value == DataDrivenCostumeModelSpec.Anchor.RIGHT_LEG) {
                        // With limbSwingAmount 1 and limbSwing 0, cos(0)·1.4 tilts the right leg
                        // by 1.4 rad, and the added π makes the left leg tilt by −1.4 rad, so the
                        // legs swing opposite each other.
                        part.xRot += Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
                    } else if (value == DataDrivenCostumeModelSpec.Anchor.LEFT_LEG) {
                        part.xRot += Mth.cos(limbSwing * 0.6662F + (float) Math.PI) * 1.4F * limbSwingAmount;
                    }
                }
            }
        }
    }

    public void renderMaterial(String material, PoseStack poses, VertexConsumer consumer, int light, int overlay, int color) {
        // An unknown material finds no root and draws nothing.
        ModelPart root = materialRoots.get(material);
        if (root != null) {
            root.render(poses, consumer, light, overlay, color);
        }
    }

    public Iterable<String> materials() {
        return materialRoots.keySet();
    }
}
