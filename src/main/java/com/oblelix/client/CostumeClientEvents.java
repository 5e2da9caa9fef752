/*
 * Replaces the vanilla villager render with custom renderers when a villager wears a costume that
 * needs one. The renderers are built during the AddLayers mod event and kept in static fields;
 * until then the game event only applies preview state. For each villager render, a "custom:"
 * costume goes to the player-skin renderer. "classic", data-driven costumes, and vanilla costumes
 * with a non-empty designed appearance go to the classic renderer. A static flag keeps the
 * replacement render from being handled a second time.
 */
package com.oblelix.client;

import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.CostumeAppearance;
import com.oblelix.costume.CostumeIds;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.data.CostumeDefinition;

import net.minecraft.world.entity.npc.Villager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;

public final class CostumeClientEvents {
    /**
     * Built in addLayers; while this or the classic renderer is null, render returns before
     * replacing anything.
     */
    private static CostumedVillagerRenderer playerRenderer;
    private static ClassicVillagerRenderer classicRenderer;
    /**
     * True only while a replacement render is running; it is reset in a finally block so an
     * exception cannot leave villagers stuck on vanilla rendering.
     */
    private static boolean rendering;

    @EventBusSubscriber(modid = "oblelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class ModEvents {
        @SubscribeEvent
        public static void registerLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(DataDrivenCostumeOverlayModel.LAYER, DataDrivenCostumeOverlayModel::createBodyLayer);
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            playerRenderer = new CostumedVillagerRenderer(event.getContext());
            classicRenderer = new ClassicVillagerRenderer(event.getContext());
        }
    }

    @EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void render(RenderLivingEvent.Pre<?, ?> event) {
            if (event.getEntity() instanceof Villager previewVillager) {
                // Runs before the early returns, so the preview state reaches the vanilla model
                // even when the render is not replaced or the flag is set.
                VillagerCostumePreviewState.apply(previewVillager, event.getRenderer().getModel());
            }
            if (rendering || playerRenderer == null || classicRenderer == null
                    || !(event.getEntity() instanceof Villager villager)) {
                return;
            }

            String costume = ((CostumeWearer) villager).obleLix$getCostume();
            boolean playerSkin = costume.startsWith("custom:");
            boolean classic = "classic".equals(costume);

            CostumeDefinition resource = ClientCostumeDefinitions.get(CostumeIds.location(costume));
            // A definition alone is enough for ids that are not built in; a built-in id counts as
            // data-driven only if its definition sets replacesBuiltin.
            boolean dataDriven = resource != null && (!CostumeIds.isBuiltIn(costume) || resource.replacesBuiltin());

            // Covers the remaining costumes that still have a non-empty designed appearance stored
            // on the villager.
            boolean designedVanilla = !playerSkin && !classic && !dataDriven
                    && villager instanceof CostumeAppearance appearance
                    && !appearance.obleLix$getCostumeAppearance().isEmpty();

            // Villagers matching none of the four cases keep the normal vanilla render.
            if (!playerSkin && !classic && !dataDriven && !designedVanilla) {
                return;
            }

            // Replace the vanilla render; the flag stops the nested render from re-entering here.
            event.setCanceled(true);
            rendering = true;
            try {
                // Only player skins use the costumed renderer; classic, data-driven and
                // designed-vanilla costumes all share the classic renderer.
                if (playerSkin) {
                    playerRenderer.render(villager, villager.getYRot(), event.getPartialTick(),
                            event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
                } else {
                    classicRenderer.render(villager, villager.getYRot(), event.getPartialTick(),
                            event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
                }
            } finally {
                rendering = false;
            }
        }
    }
}
