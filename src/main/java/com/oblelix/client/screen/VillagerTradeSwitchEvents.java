/*
 * Draws an extra 18-pixel button over the vanilla merchant screen and handles left clicks on it.
 * Rendering and clicking both act only when the merchant menu reports a progress bar, so the
 * button is clickable exactly when it is drawn. A click plays the house button sound, records the
 * mouse position, stores the preference for the villager inventory in the client config, and sends
 * a switch packet to the server. The click event is then canceled so the merchant screen does not
 * also handle it.
 */
package com.oblelix.client.screen;

import com.oblelix.config.ClientConfig;
import com.oblelix.network.VillagerInventorySwitchPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MerchantMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class VillagerTradeSwitchEvents {

    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");

    /**
     * Offsets from the screen's GUI left/top edge. Rendering and hit-testing both use them, so
     * changing one moves the drawn button and its clickable area together.
     */
    private static final int X = 254;
    private static final int Y = 4;
    private static final int SIZE = 18;

    private VillagerTradeSwitchEvents() {
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof MerchantScreen screen)) {
            return;
        }
        MerchantMenu menu = screen.getMenu();
        if (!menu.showProgressBar()) {
            return;
        }

        // Draws an 18x18 region starting at u=0, v=110 of a texture treated as 256x128, unscaled.
        event.getGuiGraphics().blit(
                LIST_BUTTON,
                screen.getGuiLeft() + X,
                screen.getGuiTop() + Y,
                SIZE,
                SIZE,
                0.0F,
                110.0F,
                SIZE,
                SIZE,
                256,
                128);
    }

    @SubscribeEvent
    public static void onClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0 || !(event.getScreen() instanceof MerchantScreen screen)) {
            return;
        }
        if (!screen.getMenu().showProgressBar()) {
            return;
        }

        int x = screen.getGuiLeft() + X;
        int y = screen.getGuiTop() + Y;
        // Half-open bounds, so the clickable span is x through x + 17 on each axis.
        if (event.getMouseX() >= x && event.getMouseX() < x + SIZE && event.getMouseY() >= y && event.getMouseY() < y + SIZE) {
            HouseButtonSounds.playClick(Minecraft.getInstance());
            RemoteHouseTabs.rememberMousePosition();
            ClientConfig.setPreferVillagerInventory(true);
            PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, -1));
            // Canceling stops the merchant screen from also treating the click as a trade or slot
            // click.
            event.setCanceled(true);
        }
    }
}
