/*
 * Intercepts left and right clicks in any container screen when the cursor holds a stack and the
 * slot under the mouse holds a registered compact box. Such a click goes to the server as a packet
 * carrying the menu's container id, the slot's index in the menu and the mouse button, and the
 * vanilla handling is cancelled. Every other click passes through untouched.
 */
package com.oblelix.client;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.network.CompactBoxInventoryClickPacket;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class CompactBoxClientEvents {
    private CompactBoxClientEvents() {
    }

    @SubscribeEvent
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only buttons from GLFW left (0) to right (1) pass, so middle and extra buttons keep
        // their vanilla behaviour.
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
                || event.getButton() < GLFW.GLFW_MOUSE_BUTTON_LEFT
                || event.getButton() > GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
            return;
        }

        Slot slot = screen.getSlotUnderMouse();
        if (slot == null) {
            return;
        }

        ItemStack carried = screen.getMenu().getCarried();
        ItemStack target = slot.getItem();
        // An empty cursor means an ordinary pick-up from the slot, and an unregistered target
        // needs no special handling, so both cases fall through to vanilla.
        if (carried.isEmpty() || !CompactBoxItem.isRegistered(target)) {
            return;
        }

        // Hand the click to the server and suppress the vanilla slot handling.
        int slotId = screen.getMenu().slots.indexOf(slot);
        // A slot missing from the menu's own list gives -1, which would name no valid slot on the
        // server, so the click is left to vanilla instead.
        if (slotId < 0) {
            return;
        }
        PacketDistributor.sendToServer(new CompactBoxInventoryClickPacket(
                screen.getMenu().containerId, slotId, event.getButton()));
        event.setCanceled(true);
    }
}
