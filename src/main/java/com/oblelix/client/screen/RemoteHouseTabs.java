/*
 * Draws a row of 18-pixel buttons just above a container screen and turns clicks on them into
 * server packets, but only while the screen is a remote house view and the player carries a house
 * linker. render and mouseClicked repeat the same layout math, so a click lands on the button
 * drawn at that spot: one button per stored memory, five per page, a page toggle when memories sit
 * past the fifth slot, and an inventory button. The static page field is shared by both methods
 * and clamped on each call. The cursor position is saved before a packet opens a new screen and
 * put back by restoreMousePosition on the next screen init.
 */
package com.oblelix.client.screen;

import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.menu.HouseLinkerNoSignalMenu;
import com.oblelix.menu.RemoteHouseMenu;
import com.oblelix.menu.RemoteVanillaMenus;
import com.oblelix.network.HouseLinkerRemoteOpenPacket;
import com.oblelix.network.HouseLinkerSwitchModePacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

final class RemoteHouseTabs {
	private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
	private static final int BUTTON_SIZE = 18;
	private static final int BUTTON_SPACING = 20;
	private static final int PAGE_SIZE = 5;
	private static final int PAGE_BUTTON_U = 19;
	private static final int PAGE_BUTTON_V = 36;
	private static final int PAGE_BUTTON_OFFSET_X = 10;
	/**
	 * Current page, 0 or 1, kept across screens and frames; render and mouseClicked clamp it to
	 * maxPage first, so a stale 1 falls back to 0 once the later memories are gone.
	 */
	private static int page;
	/**
	 * NaN means no cursor position is waiting; rememberMousePosition fills both values and
	 * restoreMousePosition clears them after one use.
	 */
	private static double pendingMouseX = Double.NaN;
	private static double pendingMouseY = Double.NaN;

	private RemoteHouseTabs() {
	}

	/**
	 * The inventory button is drawn even with no memories; memory buttons, the page toggle and the
	 * tooltip need at least one stored memory. The tooltip is drawn last so it sits above every
	 * button.
	 */
	static void render(GuiGraphics guiGraphics, int mouseX, int mouseY, int leftPos, int topPos) {
		if (!isRemoteScreen()) {
			return;
		}

		Linker linker = findLinker();
		if (linker == null) {
			return;
		}

		renderInventoryButton(guiGraphics, mouseX, mouseY, leftPos, topPos);

		if (storedCount(linker.memories()) <= 0) {
			return;
		}

		page = Math.min(page, maxPage(linker.memories()));
		int x = firstX(leftPos);
		int y = y(topPos);
		int start = page * PAGE_SIZE;
		ItemStack hoveredMemory = ItemStack.EMPTY;

		// Empty memory slots are skipped but keep their position, since buttonX uses i rather than
		// a running count, so a page can show gaps; the break handles a last page shorter than
		// five entries.
		for (int i = 0; i < PAGE_SIZE; i++) {
			int slot = start + i;
			if (slot >= linker.memories().size()) {
				break;
			}

			ItemStack memory = linker.memories().get(slot);
			if (memory.isEmpty()) {
				continue;
			}

			int buttonX = x + i * BUTTON_SPACING;
			renderHouseButton(guiGraphics, buttonX, y, memory);
			if (inside(mouseX, mouseY, buttonX, y)) {
				ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, buttonX, y);
				hoveredMemory = memory;
			}
		}

		// The toggle icon is drawn mirrored while page 1 is showing.
		if (maxPage(linker.memories()) > 0) {
			int buttonX = pageButtonX(x);
			ListButtonSprites.blit(guiGraphics, LIST_BUTTON, buttonX, y, PAGE_BUTTON_V, 0);
			blitPageIcon(guiGraphics, buttonX, y, page == 1);
			if (inside(mouseX, mouseY, buttonX, y)) {
				ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, buttonX, y);
			}
		}

		if (!hoveredMemory.isEmpty()) {
			guiGraphics.renderTooltip(Minecraft.getInstance().font, hoveredMemory, mouseX, mouseY);
		}
	}

	/**
	 * Only the left button (0) is handled, and true means a button took the click. The inventory
	 * button is checked before the memory count, so it works with zero memories; only the two
	 * packet-sending buttons save the cursor, since the page toggle keeps the same screen.
	 */
	static boolean mouseClicked(double mouseX, double mouseY, int button, int leftPos, int topPos) {
		if (button != 0 || !isRemoteScreen()) {
			return false;
		}

		Linker linker = findLinker();
		if (linker == null) {
			return false;
		}

		int inventoryX = inventoryButtonX(leftPos, linker.memories());
		int inventoryY = y(topPos);
		if (inside(mouseX, mouseY, inventoryX, inventoryY)) {
			HouseButtonSounds.playClick(Minecraft.getInstance());
			rememberMousePosition();
			PacketDistributor.sendToServer(new HouseLinkerSwitchModePacket(linker.inventorySlot(), true));
			return true;
		}

		if (storedCount(linker.memories()) <= 0) {
			return false;
		}

		page = Math.min(page, maxPage(linker.memories()));
		int x = firstX(leftPos);
		int y = y(topPos);
		int start = page * PAGE_SIZE;

		for (int i = 0; i < PAGE_SIZE; i++) {
			int slot = start + i;
			if (slot >= linker.memories().size()) {
				break;
			}
			if (linker.memories().get(slot).isEmpty()) {
				continue;
			}

			int buttonX = x + i * BUTTON_SPACING;
			if (inside(mouseX, mouseY, buttonX, y)) {
				HouseButtonSounds.playClick(Minecraft.getInstance());
				rememberMousePosition();
				// slot indexes the whole memories list, not the page: the third button on page 1
				// sends 5 + 2 = 7.
				PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(linker.inventorySlot(), slot));
				return true;
			}
		}

		if (maxPage(linker.memories()) > 0) {
			int buttonX = pageButtonX(x);
			if (inside(mouseX, mouseY, buttonX, y)) {
				HouseButtonSounds.playClick(Minecraft.getInstance());
				// maxPage is at most 1, so this flips between 0 and 1.
				page = (page + 1) % (maxPage(linker.memories()) + 1);
				return true;
			}
		}

		return false;
	}

	private static void renderInventoryButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int leftPos, int topPos) {
		Linker linker = findLinker();
		if (linker == null) {
			return;
		}

		int x = inventoryButtonX(leftPos, linker.memories());
		int y = y(topPos);
		ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 0, 94);
		if (inside(mouseX, mouseY, x, y)) {
			ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
		}
	}

	static void rememberMousePosition() {
		Minecraft minecraft = Minecraft.getInstance();
		pendingMouseX = minecraft.mouseHandler.xpos();
		pendingMouseY = minecraft.mouseHandler.ypos();
	}

	/**
	 * Moves the cursor back to the saved window coordinates so it stays over the clicked button on
	 * the next screen; does nothing unless rememberMousePosition ran since the last restore.
	 */
	static void restoreMousePosition() {
		if (Double.isNaN(pendingMouseX) || Double.isNaN(pendingMouseY)) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		GLFW.glfwSetCursorPos(minecraft.getWindow().getWindow(), pendingMouseX, pendingMouseY);
		pendingMouseX = Double.NaN;
		pendingMouseY = Double.NaN;
	}

	private static void renderHouseButton(GuiGraphics guiGraphics, int x, int y, ItemStack memory) {
		ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, PAGE_BUTTON_V, 0);
		guiGraphics.renderItem(icon(memory), x + 1, y + 1);
	}

	private static void blitPageIcon(GuiGraphics guiGraphics, int x, int y, boolean mirrorX) {
		if (!mirrorX) {
			guiGraphics.blit(LIST_BUTTON, x, y, BUTTON_SIZE, BUTTON_SIZE, PAGE_BUTTON_U, PAGE_BUTTON_V, BUTTON_SIZE, BUTTON_SIZE, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
			return;
		}

		// Draw the icon one pixel column at a time, right to left, to mirror it horizontally.
		for (int column = 0; column < BUTTON_SIZE; column++) {
			// Column 0 samples u = 19 + 18 - 1 - 0 = 36 and column 17 samples u = 19, so the strip
			// is laid down in reverse.
			guiGraphics.blit(
				LIST_BUTTON,
				x + column,
				y,
				1,
				BUTTON_SIZE,
				PAGE_BUTTON_U + BUTTON_SIZE - 1 - column,
				PAGE_BUTTON_V,
				1,
				BUTTON_SIZE,
				256,
				128
			);
		}
	}

	/**
	 * With leftPos 100: firstX is 108, five buttons take 100 pixels and a 10-pixel gap follows,
	 * giving 218.
	 */
	private static int pageButtonX(int firstX) {
		return firstX + PAGE_SIZE * BUTTON_SPACING + PAGE_BUTTON_OFFSET_X;
	}

	/**
	 * With no memories the inventory button takes the first spot; otherwise it sits one step past
	 * the toggle spot, 218 + 20 = 238 for leftPos 100, even when the toggle is not drawn.
	 */
	private static int inventoryButtonX(int leftPos, List<ItemStack> memories) {
		int firstX = firstX(leftPos);
		if (storedCount(memories) == 0) {
			return firstX;
		}
		return pageButtonX(firstX) + BUTTON_SPACING;
	}

	/**
	 * Shows the block the memory points at in its item form; falls back to the memory stack itself
	 * when no id is stored, the id is not a registered block, or the block's item is air.
	 */
	private static ItemStack icon(ItemStack memory) {
		ResourceLocation blockId = CoordinateMemoryItem.getTargetBlockId(memory);
		if (blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId)) {
			return memory;
		}

		Item item = BuiltInRegistries.BLOCK.get(blockId).asItem();
		return item == Items.AIR ? memory : new ItemStack(item);
	}

	private static int storedCount(List<ItemStack> memories) {
		int count = 0;
		for (ItemStack memory : memories) {
			if (!memory.isEmpty()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns 1 if any non-empty memory sits at index 5 or later, otherwise 0, so at most two
	 * pages exist; ten slots with only slot 7 filled give 1.
	 */
	private static int maxPage(List<ItemStack> memories) {
		for (int i = memories.size() - 1; i >= PAGE_SIZE; i--) {
			if (!memories.get(i).isEmpty()) {
				return 1;
			}
		}
		return 0;
	}

	private static int firstX(int leftPos) {
		return leftPos + 8;
	}

	/**
	 * Puts the buttons above the GUI's top edge, 18 for the button plus a 3-pixel gap: topPos 50
	 * gives y 29.
	 */
	private static int y(int topPos) {
		return topPos - BUTTON_SIZE - 3;
	}

	/**
	 * Half-open box, so x + 18 and y + 18 themselves are outside.
	 */
	private static boolean inside(double mouseX, double mouseY, int x, int y) {
		return mouseX >= x
			&& mouseX < x + BUTTON_SIZE
			&& mouseY >= y
			&& mouseY < y + BUTTON_SIZE;
	}

	/**
	 * A RemoteHouseMenu counts only when it reports a remote linker; other menus count if they are
	 * the no-signal menu, a vanilla menu whose container id is marked remote, or one of the remote
	 * vanilla menu types.
	 */
	private static boolean isRemoteScreen() {
		if (!(Minecraft.getInstance().screen instanceof AbstractContainerScreen<?> screen)) {
			return false;
		}

		if (screen.getMenu() instanceof RemoteHouseMenu remoteMenu) {
			return remoteMenu.isRemoteHouseLinker();
		}

		return screen.getMenu() instanceof HouseLinkerNoSignalMenu
			|| RemoteVanillaTabsEvents.isRemoteMenu(screen.getMenu())
			|| screen.getMenu() instanceof RemoteVanillaMenus.Crafting
			|| screen.getMenu() instanceof RemoteVanillaMenus.Stonecutter
			|| screen.getMenu() instanceof RemoteVanillaMenus.Cartography
			|| screen.getMenu() instanceof RemoteVanillaMenus.Smithing
			|| screen.getMenu() instanceof RemoteVanillaMenus.Grindstone
			|| screen.getMenu() instanceof RemoteVanillaMenus.Loom
			|| screen.getMenu() instanceof RemoteVanillaMenus.Anvil;
	}

	@Nullable
	private static Linker findLinker() {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null) {
			return null;
		}

		Inventory inventory = minecraft.player.getInventory();
		int inventorySlot = HouseLinkerItem.findInventorySlot(inventory);
		ItemStack linker = HouseLinkerItem.getLinker(inventory, inventorySlot);
		return linker.isEmpty()
			? null
			: new Linker(inventorySlot, HouseLinkerItem.getStoredMemories(linker));
	}

	private record Linker(int inventorySlot, List<ItemStack> memories) {
	}
}
