/*
 * Hooks client screen events for the vanilla crafting-style screens so RemoteHouseTabs draws and
 * handles its buttons there too. remoteContainerId holds the container marked as opened remotely:
 * markRemoteMenu sets it, isRemoteMenu compares against it, and each screen init clears it unless
 * the new screen is a supported menu with that same id, so the mark has to be set before that
 * screen initializes.
 */
package com.oblelix.client.screen;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT)
public final class RemoteVanillaTabsEvents {
	/**
	 * -1 means no container is marked.
	 */
	private static int remoteContainerId = -1;

	private RemoteVanillaTabsEvents() {
	}

	@SubscribeEvent
	public static void onScreenInitialized(ScreenEvent.Init.Post event) {
		// Runs on every screen init, before the id check, so a cursor saved by a tab click is put
		// back on whichever screen opens next.
		RemoteHouseTabs.restoreMousePosition();

		if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)
			|| !isSupportedVanillaMenu(screen)
			|| screen.getMenu().containerId != remoteContainerId) {
			remoteContainerId = -1;
		}
	}

	@SubscribeEvent
	public static void onScreenRendered(ScreenEvent.Render.Post event) {
		if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || !isSupportedVanillaMenu(screen)) {
			return;
		}

		// RemoteHouseTabs.render checks isRemoteScreen itself, so an unmarked local crafting table
		// draws nothing here.
		RemoteHouseTabs.render(event.getGuiGraphics(), event.getMouseX(), event.getMouseY(), screen.getGuiLeft(), screen.getGuiTop());
	}

	@SubscribeEvent
	public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
		if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen) || !isSupportedVanillaMenu(screen)) {
			return;
		}

		// Cancelling the Pre event keeps the screen from also treating the click as a slot or
		// widget press.
		if (RemoteHouseTabs.mouseClicked(event.getMouseX(), event.getMouseY(), event.getButton(), screen.getGuiLeft(), screen.getGuiTop())) {
			event.setCanceled(true);
		}
	}

	private static boolean isSupportedVanillaMenu(AbstractContainerScreen<?> screen) {
		return screen.getMenu() instanceof CraftingMenu
			|| screen.getMenu() instanceof StonecutterMenu
			|| screen.getMenu() instanceof CartographyTableMenu
			|| screen.getMenu() instanceof SmithingMenu
			|| screen.getMenu() instanceof GrindstoneMenu
			|| screen.getMenu() instanceof LoomMenu
			|| screen.getMenu() instanceof AnvilMenu;
	}

	public static void markRemoteMenu(int containerId) {
		remoteContainerId = containerId;
	}

	static boolean isRemoteMenu(AbstractContainerMenu menu) {
		return menu.containerId == remoteContainerId;
	}
}
