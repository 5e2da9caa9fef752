/*
 * Villager-shaped model that supplies the geometry for data-driven costume overlays, one slot
 * visible at a time. createBodyLayer reuses the vanilla villager mesh, and showSlot switches part
 * visibility so a single instance can draw hat, face, clothes, belt or shoes in turn.
 */
package com.oblelix.client;

import com.oblelix.costume.CostumePart;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.Villager;

public final class DataDrivenCostumeOverlayModel extends VillagerModel<Villager> {
    /**
     * Model layer id for this overlay's geometry, in the oblelix namespace.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("oblelix", "data_costume_overlay"), "main");

    public DataDrivenCostumeOverlayModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = VillagerModel.createBodyModel();
        // Overlay textures must be laid out for a 128×128 sheet.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Every top-level part, plus the head's hat and nose, is first reset to a base state with all
     * of them hidden except the nose. The slot's case then turns on only the parts it covers, so a
     * slot with no case draws nothing.
     */
    public void showSlot(CostumePart slot) {
        ModelPart root = root();
        ModelPart head = root.getChild("head");
        ModelPart hat = head.getChild("hat");
        ModelPart nose = head.getChild("nose");
        head.visible = false;
        // Cleared so that a previous HAT call does not leave the head's own cubes suppressed for
        // the next slot.
        head.skipDraw = false;
        hat.visible = false;
        nose.visible = true;
        root.getChild("body").visible = false;
        root.getChild("arms").visible = false;
        root.getChild("right_leg").visible = false;
        root.getChild("left_leg").visible = false;
        switch (slot) {
            case HAT -> {
                head.visible = true;
                // The head stays visible so its hat child renders, while skipDraw leaves out the
                // head cubes and the nose is hidden, giving a hat-only draw.
                head.skipDraw = true;
                nose.visible = false;
                hat.visible = true;
            }
            case FACE -> {
                // Draws the head cubes and the nose, which the reset left visible, without the
                // hat.
                head.visible = true;
                hat.visible = false;
            }
            case CLOTHES -> {
                root.getChild("body").visible = true;
                root.getChild("arms").visible = true;
                root.getChild("right_leg").visible = true;
                root.getChild("left_leg").visible = true;
            }
            case SHOES -> {
                root.getChild("right_leg").visible = true;
                root.getChild("left_leg").visible = true;
            }
            // Belt uses the body part alone, while clothes add arms and legs.
            case BELT -> root.getChild("body").visible = true;
            default -> {
            }
        }
    }
}
