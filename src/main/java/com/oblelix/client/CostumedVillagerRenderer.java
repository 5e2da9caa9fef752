/*
 * Draws a villager as a player-shaped figure, using a skin looked up in CostumeSkinClientCache by
 * the id that follows the "custom:" prefix of its costume. One SkinModel instance serves every
 * villager this renderer draws, so render must set its section sizes before super.render draws the
 * body. A villager without a matching skin resets those sizes to 100%. super.render then calls
 * setupAnim for the head turn and limb swing, and the profession, part and overlay layers draw on
 * top with their own models.
 */
package com.oblelix.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.costume.CostumeWearer;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.npc.Villager;

/**
 * Draws villagers wearing an uploaded player skin ("custom:<skin id>"): a player-shaped figure in
 * the 64×64 skin layout, with the head, body and legs sized by the skin's settings (50–150%).
 * Until the skin's PNG has arrived the default wide skin is shown.
 */
public class CostumedVillagerRenderer extends MobRenderer<Villager, CostumedVillagerRenderer.SkinModel> {
    /**
     * Only costumes starting with this prefix map to a skin; the rest of the string is the skin
     * id.
     */
    private static final String PLAYER_SKIN_PREFIX = "custom:";
    private static final ResourceLocation DEFAULT_SKIN =
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    private static final float ADULT_SCALE = 0.9375F;
    private static final float SHADOW_RADIUS = 0.5F;

    public CostumedVillagerRenderer(EntityRendererProvider.Context context) {
        // The model is baked straight from createLayer here, not taken from the context's
        // registered layers.
        super(context, new SkinModel(SkinModel.createLayer().bakeRoot()), SHADOW_RADIUS);
        // The profession badge layer keeps a vanilla villager model of its own, separate from the
        // skin figure.
        addLayer(new CostumeProfessionLayer<>(this, new VillagerModel<>(context.bakeLayer(ModelLayers.VILLAGER))));
        addLayer(new DataDrivenCostumeLayer<>(this));
        addLayer(new DataDrivenCostumeOverlayLayer<>(this,
                new DataDrivenCostumeOverlayModel(context.bakeLayer(DataDrivenCostumeOverlayModel.LAYER))));
    }

    /**
     * The sizes are set on the shared model right before the body is drawn.
     */
    @Override
    public void render(Villager villager, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight) {
        CostumeSkinClientCache.Skin skin = skin(villager);
        if (skin == null) {
            // Without this reset the shared model would keep the sizes of the last skinned
            // villager drawn.
            model.applySizes(100, 100, 100);
        } else {
            model.applySizes(skin.headSize(), skin.bodySize(), skin.legSize());
        }
        super.render(villager, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(Villager villager) {
        CostumeSkinClientCache.Skin skin = skin(villager);
        // Both a missing skin and a skin with no texture yet fall back to DEFAULT_SKIN.
        return skin == null || skin.texture() == null ? DEFAULT_SKIN : skin.texture();
    }

    @Override
    protected void scale(Villager villager, PoseStack poseStack, float partialTick) {
        // A baby is drawn at 0.9375 × 0.5 = 0.46875.
        float scale = villager.isBaby() ? ADULT_SCALE * 0.5F : ADULT_SCALE;
        poseStack.scale(scale, scale, scale);
    }

    private static CostumeSkinClientCache.Skin skin(Villager villager) {
        String costume = ((CostumeWearer) villager).obleLix$getCostume();
        if (!costume.startsWith(PLAYER_SKIN_PREFIX)) {
            return null;
        }
        String id = costume.substring(PLAYER_SKIN_PREFIX.length());
        // A linear scan of the cached skins: the first with a matching id wins. An id not in the
        // cache gives null, so that villager is drawn at 100% with the default skin.
        for (CostumeSkinClientCache.Skin skin : CostumeSkinClientCache.skins()) {
            if (skin.id().equals(id)) {
                return skin;
            }
        }
        return null;
    }

    /**
     * Head, body, two arms and two legs with their outer layers, on the standard player skin UV
     * layout. The legs stand on the ground at y 24 whatever their size, the body sits on the legs
     * and the head on the body.
     */
    public static final class SkinModel extends HierarchicalModel<Villager> {
        private static final float LEG_HEIGHT = 12.0F;
        private static final float BODY_HEIGHT = 12.0F;
        /**
         * Outer layers are inflated by 0.25 so they sit just outside the inner boxes; the head's
         * outer box uses 0.5.
         */
        private static final CubeDeformation OUTER = new CubeDeformation(0.25F);

        private final ModelPart root;
        private final ModelPart head;
        private final ModelPart body;
        private final ModelPart rightArm;
        private final ModelPart leftArm;
        private final ModelPart rightLeg;
        private final ModelPart leftLeg;

        /**
         * The child names must match those added in createLayer.
         */
        SkinModel(ModelPart root) {
            this.root = root;
            this.head = root.getChild("head");
            this.body = root.getChild("body");
            this.rightArm = root.getChild("right_arm");
            this.leftArm = root.getChild("left_arm");
            this.rightLeg = root.getChild("right_leg");
            this.leftLeg = root.getChild("left_leg");
        }

        static LayerDefinition createLayer() {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            root.addOrReplaceChild("head", CubeListBuilder.create()
                    .texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F)
                    .texOffs(32, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, new CubeDeformation(0.5F)),
                    PartPose.ZERO);
            root.addOrReplaceChild("body", CubeListBuilder.create()
                    .texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F)
                    .texOffs(16, 32).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, OUTER),
                    PartPose.ZERO);
            root.addOrReplaceChild("right_arm", CubeListBuilder.create()
                    .texOffs(40, 16).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                    .texOffs(40, 32).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
                    PartPose.ZERO);
            // The left arm and leg read from the lower half of the 64×64 layout, with their outer
            // layers beside them, as in the standard player skin.
            root.addOrReplaceChild("left_arm", CubeListBuilder.create()
                    .texOffs(32, 48).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                    .texOffs(48, 48).addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
                    PartPose.ZERO);
            root.addOrReplaceChild("right_leg", CubeListBuilder.create()
                    .texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                    .texOffs(0, 32).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
                    PartPose.ZERO);
            root.addOrReplaceChild("left_leg", CubeListBuilder.create()
                    .texOffs(16, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F)
                    .texOffs(0, 48).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
                    PartPose.ZERO);
            // Texture coordinates are laid out for a 64×64 image.
            return LayerDefinition.create(mesh, 64, 64);
        }

        /**
         * Scales each section by its percentage and stacks them: for legs at 150% the body starts
         * 18 pixels above the ground instead of 12.
         */
        void applySizes(int headPercent, int bodyPercent, int legPercent) {
            float headScale = headPercent / 100.0F;
            float bodyScale = bodyPercent / 100.0F;
            float legScale = legPercent / 100.0F;
            // Example: legs at 150% give legTop 24 − 18 = 6, and a body at 100% then gives bodyTop
            // 6 − 12 = −6.
            float legTop = 24.0F - LEG_HEIGHT * legScale;
            float bodyTop = legTop - BODY_HEIGHT * bodyScale;
            setScale(head, headScale);
            setScale(body, bodyScale);
            setScale(rightArm, bodyScale);
            setScale(leftArm, bodyScale);
            setScale(rightLeg, legScale);
            setScale(leftLeg, legScale);
            // The head box spans y −8 to 0 and the body box spans 0 to 12, so both pivot at
            // bodyTop: the head rises above it and the body hangs down to legTop.
            head.y = bodyTop;
            body.y = bodyTop;
            // Shoulders move out with the body's width: at 150% the arms pivot 7.5 pixels from the
            // centre and 3 below the body top.
            rightArm.x = -5.0F * bodyScale;
            leftArm.x = 5.0F * bodyScale;
            rightArm.y = bodyTop + 2.0F * bodyScale;
            leftArm.y = bodyTop + 2.0F * bodyScale;
            // At full size the legs sit 1.9 pixels either side of the centre; this offset scales
            // with the legs.
            rightLeg.x = -1.9F * legScale;
            leftLeg.x = 1.9F * legScale;
            rightLeg.y = legTop;
            leftLeg.y = legTop;
        }

        private static void setScale(ModelPart part, float scale) {
            part.xScale = scale;
            part.yScale = scale;
            part.zScale = scale;
        }

        @Override
        public ModelPart root() {
            return root;
        }

        /**
         * Head follows the look direction; arms and legs swing opposite each other while walking.
         */
        @Override
        public void setupAnim(Villager villager, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            head.xRot = headPitch * Mth.DEG_TO_RAD;
            // The cosine of limbSwing gives the walk cycle, with a peak angle of 1.4 radians times
            // limbSwingAmount; a limbSwingAmount of 0 leaves the limbs straight.
            float swing = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
            rightLeg.xRot = swing;
            leftLeg.xRot = -swing;
            // Each arm swings at half the legs' angle, opposite the leg on its own side.
            rightArm.xRot = -swing * 0.5F;
            leftArm.xRot = swing * 0.5F;
        }
    }
}
