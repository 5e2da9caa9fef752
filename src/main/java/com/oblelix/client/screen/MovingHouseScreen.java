/*
 * Client screen for the moving-house container. It draws the 176x166 window, side mode buttons, a
 * list-style action button, a preview or data-pack button, a row of placement icons, pivot arrows
 * and a scrollable panel of required materials to the right of the window. init and containerTick
 * run updateModeForBox and then updateAction, which store the label and enabled state that
 * rendering and click handling read. Clicks change the block entity on the client first, then tell
 * the server through a MovingHouseActionPacket that carries a numeric action. The selected mode is
 * held by the menu and sent to the server as inventory button clicks.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.client.MovingHouseFileClient;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.network.MovingHouseActionPacket;
import com.oblelix.network.VanillaVillageHouseListRequestPacket;
import com.oblelix.registry.ModItems;
import com.oblelix.util.VanillaVillageHouseData;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class MovingHouseScreen extends AbstractContainerScreen<MovingHouseMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/2slot_house_gui.png");
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Offsets in this block are measured from leftPos/topPos. The list buttons are 88x20 at x 48,
     * with the action at y 21 and the second button at y 44.
     */
    private static final int ACTION_X = 48;
    private static final int ACTION_Y = 21;
    private static final int BUTTON_WIDTH = 88;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PREVIEW_Y = 44;
    /**
     * The panel starts at x 180, which leaves a 4 px gap after the 176 px window. Its grid is 4
     * columns by 7 visible rows of 18 px cells, and the scroll track sits at x 81 inside the
     * panel.
     */
    private static final int MATERIAL_PANEL_X = 180;
    private static final int MATERIAL_PANEL_WIDTH = 91;
    private static final int MATERIAL_GRID_X = 6;
    private static final int MATERIAL_GRID_Y = 24;
    private static final int MATERIAL_COLUMNS = 4;
    private static final int MATERIAL_VISIBLE_ROWS = 7;
    private static final int MATERIAL_SLOT_SIZE = 18;
    private static final int MATERIAL_SCROLL_X = 81;
    /**
     * 18 * 7 = 126 px of track. With the 18 px thumb, that leaves 108 px of thumb travel.
     */
    private static final int MATERIAL_SCROLL_HEIGHT = 18 * MATERIAL_VISIBLE_ROWS;
    private static final int MATERIAL_THUMB_HEIGHT = 18;
    /**
     * Recomputed by updateAction and read by renderBg, mouseClicked and clickPlacementControl, so
     * a click uses the state from the last tick or mode change, not a fresh check.
     */
    private boolean actionActive;
    private Component actionText = Component.empty();
    /**
     * First visible row of the material grid. renderMaterialPanel clamps it every frame, so a list
     * that shrinks cannot leave it past the end.
     */
    private int materialScrollRow;
    private boolean draggingMaterialScroll;
    /**
     * Slot state seen by the previous updateModeForBox call, used to detect a box being inserted
     * or removed between ticks. init seeds it from hasMovingBox, and updateModeForBox later stores
     * whether the slot is non-empty.
     */
    private boolean hadBox;
    /**
     * The placement icons are 18 px wide at x 64, 88 and 112, so each gap is 6 px (64 + 18 = 82 to
     * 88).
     */
    private static final int PLACE_BUTTON_X = 64;
    private static final int PREVIEW_BUTTON_X = 88;
    private static final int INTERNAL_PIVOT_BUTTON_X = 112;
    private static final int PLACEMENT_BUTTON_Y = 21;
    private static final int PIVOT_CENTER_X = 76;
    private static final int PIVOT_CENTER_Y = 42;
    private static final int PIVOT_BUTTON_SIZE = 18;
    /**
     * True while the pivot arrows replace the normal placement icons. It is per screen, so init
     * restores it from rememberedPivotHouse.
     */
    private boolean pivotEditing;
    /**
     * Static, so it outlives this screen instance. Reopening the screen for a house at the same
     * BlockPos resumes pivot editing, and leaving pivot editing clears it.
     */
    private static BlockPos rememberedPivotHouse;
    /**
     * Starts empty, so the data-pack button stays disabled until the server answers the request
     * sent in init.
     */
    private List<VanillaVillageHouseData.BuildingPack> dataPacks = List.of();

    /**
     * The image size matches the full-texture blit in renderBg.
     */
    public MovingHouseScreen(MovingHouseMenu menu, Inventory inventory, Component title) { super(menu, inventory, title); imageWidth = 176; imageHeight = 166; }
    /**
     * hadBox is seeded before updateModeForBox runs, so a box already in the slot on open is not
     * treated as newly inserted and does not trigger an automatic mode. The list request carries
     * the container id so the reply can be matched to this menu.
     */
    @Override protected void init() { super.init(); hadBox = hasMovingBox(menu.getHouse()); pivotEditing = menu.getHouse() != null && menu.getHouse().getBlockPos().equals(rememberedPivotHouse); updateModeForBox(); forcePreviewOffInStandby(); updateAction(); PacketDistributor.sendToServer(new VanillaVillageHouseListRequestPacket(menu.containerId)); }
    /**
     * List.copyOf stores an unmodifiable copy and throws on a null list or null elements, so later
     * changes to the caller's list do not reach the screen.
     */
    public void updateDataPacks(List<VanillaVillageHouseData.BuildingPack> packs) { dataPacks = List.copyOf(packs); }
    public List<VanillaVillageHouseData.BuildingPack> getDataPacks() { return dataPacks; }
    /**
     * Each tick re-checks the slot and mode first, so updateAction reads the mode left after any
     * automatic switch.
     */
    @Override protected void containerTick() { super.containerTick(); updateModeForBox(); updateAction(); }

    /**
     * Works through the house states in priority order, and the first match sets both the label
     * and the enabled flag. No house or no moving box in the content slot gives an empty, inactive
     * button.
     */
    private void updateAction() {
        var house = menu.getHouse();
        if (house == null || !hasMovingBox(house)) {
            this.actionActive = false;
            this.actionText = Component.empty();
            return;
        }
        // In placement mode the label switches to recollect once the structure is placed. Whether
        // it can be clicked is left entirely to the block entity.
        if (house.isPlacementMode()) {
            this.actionText = Component.translatable(
                    house.isPlacementPlaced()
                            ? "gui.oblelix.placer_moving.recollect"
                            : "gui.oblelix.placer_moving.place");
            this.actionActive = house.canRunPlacementAction();
            return;
        }
        ItemStack content = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        // Collecting needs a fully empty box (no block, no structure, no building materials), a
        // villager, and no collection already running.
        if (house.isCaptureMode()) {
            boolean emptyBox = content.is(ModItems.MOVING_BOX.get()) && !MovingBoxItem.hasBlock(content)
                    && !MovingBoxItem.hasStructure(content) && !MovingBoxItem.hasBuildingMaterials(content);
            this.actionText = Component.translatable("gui.oblelix.moving_house.collect");
            this.actionActive = house.hasVillager() && emptyBox && !house.isCollecting();
            return;
        }
        // A box that already holds a structure outside capture and placement mode only shows a
        // disabled registered label.
        if (content.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(content)) {
            this.actionText = Component.translatable("gui.oblelix.moving_house.registered");
            this.actionActive = false;
            return;
        }
        boolean hasBuilding = house.getPreviewStructure() != null;
        boolean movingBoxBuilding = content.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(content);
        // With a preview structure the label is build_move only for a box holding a structure.
        // Running it also needs a villager, no build in progress, and a clear target area.
        if (hasBuilding) {
            this.actionText = movingBoxBuilding
                    ? Component.translatable("gui.oblelix.moving_house.build_move")
                    : Component.empty();
            this.actionActive = movingBoxBuilding && house.hasVillager() && !house.isBuilding()
                    && house.isTargetClear();
            return;
        }
        // With no preview structure the paste label is shown, and it is active only with a
        // villager, no build in progress, and a fully empty box.
        this.actionText = Component.translatable(hasBuilding
                ? movingBoxBuilding ? "gui.oblelix.moving_house.build_move" : "gui.oblelix.moving_house.build"
                : "gui.oblelix.moving_house.paste");
        boolean emptyBox = content.is(ModItems.MOVING_BOX.get())
                && !MovingBoxItem.hasBlock(content)
                && !MovingBoxItem.hasStructure(content)
                && !MovingBoxItem.hasBuildingMaterials(content);
        this.actionActive = house.hasVillager() && !house.isBuilding()
                && (hasBuilding ? house.isTargetClear() : emptyBox);
    }

    /**
     * Follows the same branch order as updateAction but re-reads the slot, because the cached
     * actionActive may be up to a tick old. The click sound plays whenever actionActive let the
     * call through, even if no branch acted.
     */
    private void runAction() {
        var house = menu.getHouse();
        if (house == null || !actionActive) return;
        ItemStack content = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        if (house.isPlacementMode()) {
            // The preview is hidden on the client before action 5 is sent, so it disappears
            // without waiting for the server.
            house.hidePreview();
            sendAction(5);
        } else if (house.isCaptureMode()) {
            boolean emptyBox = content.is(ModItems.MOVING_BOX.get()) && !MovingBoxItem.hasBlock(content)
                    && !MovingBoxItem.hasStructure(content) && !MovingBoxItem.hasBuildingMaterials(content);
            if (emptyBox) sendAction(0);
        } else if (house.getPreviewStructure() == null) {
            // With no preview structure the action is a client-side file import rather than a
            // packet.
            MovingHouseFileClient.beginImport(menu);
        } else if (content.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(content)) {
            sendAction(1);
        }
        HouseButtonSounds.playClick(minecraft);
    }

    /**
     * Every packet gets a new random UUID along with the container id and the numeric action.
     */
    private void sendAction(int action) {
        PacketDistributor.sendToServer(new MovingHouseActionPacket(menu.containerId, action, UUID.randomUUID()));
    }

    /**
     * After the background and side buttons, a chain of early returns decides what else is drawn.
     * Each return leaves the area free for hints from renderLabels or for controls drawn later in
     * render.
     */
    @Override protected void renderBg(GuiGraphics gfx, float partialTick, int mouseX, int mouseY) {
        RenderSystem.setShaderColor(1, 1, 1, 1);
        gfx.blit(TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        MovingHouseBlockEntity house = menu.getHouse();
        // Side mode buttons appear only outside capture mode and only once a villager is present.
        // The same condition gates their clicks and tooltips.
        if (house != null && !house.isCaptureMode() && house.hasVillager()) {
            MovingHouseSideButtons.render(gfx, leftPos, topPos,
                    menu.getSelectedMode() == 3 ? -1 : menu.getSelectedMode(),
                    visibleSideModes(), mouseX, mouseY);
        }
        // Standby (-1), mode 2 and mode 3 draw nothing further outside capture mode. renderLabels
        // puts hints in that space, or, in mode 3, the pivot arrows drawn in render.
        if (house != null && !house.isCaptureMode() && menu.getSelectedMode() == -1) return;
        if (house != null && !house.isCaptureMode()
                && (menu.getSelectedMode() == 2
                || menu.getSelectedMode() == 3)) return;
        if (!hasMovingBox(house)) return;
        // An unplaced placement with no structure has nothing to act on, so no buttons are drawn.
        if (house != null && house.isPlacementMode()
                && !house.isPlacementPlaced() && house.getPlacementStructure() == null) return;
        // In placement mode with mode 0 selected, the icon row is drawn by renderPlacementControls
        // from render, after super.render, so it is skipped here.
        if (house != null && house.isPlacementMode()
                && menu.getSelectedMode() == 0) return;
        // A registered box gets only the materials panel and no list buttons. mouseClicked returns
        // early for this case as well.
        if (isRegisteredBox(house)) {
            renderMaterialPanel(gfx, mouseX, mouseY);
            return;
        }
        boolean showAction = shouldShowAction(house);
        if (showAction) renderListButton(gfx, mouseX, mouseY, ACTION_Y, actionText, actionActive);
        // In capture mode the save button is hidden while collecting, and the progress bar drawn
        // at y 48 takes its place.
        if (house != null && house.isCaptureMode()) {
            if (!house.isCollecting()) {
                renderListButton(gfx, mouseX, mouseY, PREVIEW_Y,
                        Component.translatable("gui.oblelix.moving_house.save_file"),
                        house.hasVillager());
            }
            renderCollectionProgress(gfx, house);
            return;
        }
        Component previewText = Component.translatable(
                house != null && house.isPreviewVisible()
                        ? "gui.oblelix.moving_house.preview_visible"
                        : "gui.oblelix.moving_house.preview_hidden");
        // For a box with neither block nor structure, the second button opens the data-pack list
        // and is enabled only once packs have arrived. Otherwise it toggles the preview and moves
        // up to y 21 when no action button is shown, matching previewY in mouseClicked.
        if (canChooseVanillaHouse(house)) {
            renderListButton(gfx, mouseX, mouseY, PREVIEW_Y,
                    Component.translatable("gui.oblelix.moving_house.data_packs"),
                    !dataPacks.isEmpty());
        } else {
            renderListButton(gfx, mouseX, mouseY, showAction ? PREVIEW_Y : ACTION_Y,
                    previewText, house != null);
        }
        renderMaterialPanel(gfx, mouseX, mouseY);
    }

    /**
     * AbstractContainerScreen draws labels in window-local coordinates, so these positions are
     * offsets from leftPos/topPos. Capture mode always shows the linked title. Other states use
     * the title for the selected mode.
     */
    @Override protected void renderLabels(GuiGraphics gfx, int mouseX, int mouseY) {
        MovingHouseBlockEntity house = menu.getHouse();
        gfx.drawString(font, Component.translatable(house != null && house.isCaptureMode()
                ? "screen.oblelix.moving_house.linked" : modeTitleKey()), 8, 6, 0x404040, false);
        gfx.drawString(font, playerInventoryTitle, 8, 72, 0x404040, false);
        if (house == null) return;
        if (house.isCaptureMode()) {
            if (!hasMovingBox(house)) renderTwoLineHint(gfx, "gui.oblelix.moving_house.capture_hint");
        } else if (menu.getSelectedMode() != 3) {
            if (menu.getSelectedMode() == -1) renderTwoLineHint(gfx, "gui.oblelix.moving_house.standby_hint");
            else if (menu.getSelectedMode() == 1 && !hasMovingBox(house)) renderTwoLineHint(gfx, "gui.oblelix.moving_house.loading_hint");
            else if (menu.getSelectedMode() == 2) renderTwoLineHint(gfx, "gui.oblelix.moving_house.materials_hint");
            else if (house.isPlacementMode() && house.isPlacementPlaced()) {
                gfx.drawString(font,
                        Component.translatable("gui.oblelix.placer_moving.placed"),
                        ACTION_X, 11, 0x404040, false);
            }
        }
    }

    /**
     * Looks up key + ".line1" and key + ".line2" and draws them 11 px apart over the list-button
     * area.
     */
    private void renderTwoLineHint(GuiGraphics gfx, String key) {
        gfx.drawString(font, Component.translatable(key + ".line1"), ACTION_X, 25, 0x404040, false);
        gfx.drawString(font, Component.translatable(key + ".line2"), ACTION_X, 36, 0x404040, false);
    }

    /**
     * Handlers are checked in a fixed priority order, and the first one that claims the click
     * returns true. Pivot arrows come first because the top arrow (67,13 to 85,31) overlaps the
     * place icon (64,21 to 82,39), so while editing the arrow wins.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        var house = menu.getHouse();
        if (button == 0 && pivotControlsActive()) {
            int pivotButton = pivotButtonAt(mouseX, mouseY);
            if (pivotButton >= 0) {
                runPivotButton(pivotButton, hasShiftDown());
                return true;
            }
        }
        int sideButton = MovingHouseSideButtons.buttonAt(mouseX, mouseY, leftPos, topPos, visibleSideModes());
        if (button == 0 && sideButton >= 0
                && house != null && !house.isCaptureMode() && house.hasVillager()) {
            // Clicking the side button of the mode that is already selected returns to standby
            // instead of selecting it again.
            if (sideButton == menu.getSelectedMode()) {
                selectMode(-1);
                HouseButtonSounds.playClick(minecraft);
                return true;
            }
            // Mode 0 needs placement mode on and every other mode needs it off. Action 4 is sent
            // only when togglePlacementMode reports that it changed the state.
            boolean switchMode = sideButton == 0
                    && !house.isPlacementMode()
                    || sideButton != 0 && house.isPlacementMode();
            if (switchMode && house.togglePlacementMode()) {
                sendAction(4);
                updateAction();
            }
            // Side-button clicks work through the same steps as activateMode: mode 2 also sends
            // action 7, and mode 3 makes sure the pivot preview is visible.
            selectMode(sideButton);
            if (sideButton == 2) sendAction(7);
            else if (sideButton == 3) showPivotPreview();
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // Without a moving box only the vanilla slot handling applies.
        if (!hasMovingBox(house)) return super.mouseClicked(mouseX, mouseY, button);
        // In placement mode 0 only the icon row and the policy button respond, then slot handling.
        if (house != null && house.isPlacementMode()
                && menu.getSelectedMode() == 0) {
            if (button == 0 && clickPlacementControl(mouseX, mouseY)) return true;
            return super.mouseClicked(mouseX, mouseY, button);
        }
        if (isRegisteredBox(house)) return super.mouseClicked(mouseX, mouseY, button);
        if (button == 0 && shouldShowAction(house) && actionActive && insideAction(mouseX, mouseY)) {
            runAction();
            return true;
        }
        // Capture mode's second button starts a client-side file export, and only with a villager
        // and while no collection is running.
        if (house != null && house.isCaptureMode()) {
            if (button == 0 && house.hasVillager() && !house.isCollecting()
                    && insideButton(mouseX, mouseY, PREVIEW_Y)) {
                MovingHouseFileClient.beginExport(menu);
                HouseButtonSounds.playClick(minecraft);
                return true;
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // Must match the layout chosen in renderBg: the preview toggle moves up to y 21 when no
        // action button is shown.
        int previewY = shouldShowAction(house) ? PREVIEW_Y : ACTION_Y;
        // The data-pack button always sits at PREVIEW_Y. Opening the list passes this screen so
        // the new screen can read dataPacks and return here.
        if (button == 0 && canChooseVanillaHouse(house) && !dataPacks.isEmpty()
                && insideButton(mouseX, mouseY, PREVIEW_Y)) {
            minecraft.setScreen(new VanillaVillageHouseScreen(this));
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // The preview visibility is flipped on the client first and then sent as action 3.
        if (button == 0 && insideButton(mouseX, mouseY, previewY) && house != null
                && !canChooseVanillaHouse(house)) {
            menu.getHouse().togglePreviewVisible();
            sendAction(3);
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // Pressing inside the scroll track starts a drag and jumps the thumb to the cursor at
        // once.
        if (button == 0 && hasMaterialPanel() && insideMaterialScroll(mouseX, mouseY)) {
            draggingMaterialScroll = true;
            updateMaterialScroll(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * While dragging, any button-0 drag moves the list even when the cursor leaves the track. The
     * flag is cleared only on release.
     */
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingMaterialScroll && button == 0) {
            updateMaterialScroll(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) draggingMaterialScroll = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Each wheel event moves exactly one row, whatever its magnitude. Positive deltaY (wheel up)
     * lowers the row. Example: 30 materials give 8 rows, so the row stays between 0 and 1.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (hasMaterialPanel() && insideMaterialPanel(mouseX, mouseY)) {
            materialScrollRow = Mth.clamp(materialScrollRow - (int) Math.signum(deltaY), 0,
                    maxMaterialScrollRow());
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private boolean insideAction(double mouseX, double mouseY) { return insideButton(mouseX, mouseY, ACTION_Y); }
    /**
     * Half-open bounds, so a pixel on the right or bottom edge belongs to the next area. actionX
     * applies the capture-mode shift, so hit testing follows the drawn position.
     */
    private boolean insideButton(double mouseX, double mouseY, int yOffset) { int x = leftPos + actionX(), y = topPos + yOffset; return mouseX >= x && mouseX < x + BUTTON_WIDTH && mouseY >= y && mouseY < y + BUTTON_HEIGHT; }

    private void renderListButton(GuiGraphics gfx, int mouseX, int mouseY, int yOffset, Component text, boolean active) {
        int x = leftPos + actionX(), y = topPos + yOffset;
        // The idle sprite is at v 54 and the hover sprite at v 74 of the shared button sheet.
        // Hover is shown only for active buttons.
        gfx.blit(LIST_BUTTON, x, y, 0, 0, 54, BUTTON_WIDTH, BUTTON_HEIGHT, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (active && insideButton(mouseX, mouseY, yOffset)) gfx.blit(LIST_BUTTON, x, y, 0, 0, 74, BUTTON_WIDTH, BUTTON_HEIGHT, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        // Inactive buttons are dimmed with a translucent black fill and grey text. The text is
        // centered at y + (20 - 8) / 2 = y + 6.
        if (!active) gfx.fill(x, y, x + BUTTON_WIDTH, y + BUTTON_HEIGHT, 0x70000000);
        gfx.drawCenteredString(font, text, x + BUTTON_WIDTH / 2, y + (BUTTON_HEIGHT - 8) / 2, active ? 0xFFFFFF : 0xAAAAAA);
    }

    /**
     * Capture mode shifts the list buttons 18 px to the right, from x 48 to 66.
     */
    private int actionX() { MovingHouseBlockEntity house = menu.getHouse(); return ACTION_X + (house != null && house.isCaptureMode() ? 18 : 0); }

    /**
     * total is at least 1, which avoids dividing by zero, and the product is taken as a long so a
     * large index cannot overflow. Example: index 30 of 120 gives 88 * 30 / 120 = 22 px. The green
     * fill is drawn only past 2 px, because it is inset by 1 px on each side.
     */
    private void renderCollectionProgress(GuiGraphics gfx, MovingHouseBlockEntity house) {
        if (!house.isCollecting()) return;
        int x = leftPos + actionX(), y = topPos + 48;
        int total = Math.max(1, house.getCollectionTotal());
        int filled = Mth.clamp((int) (BUTTON_WIDTH * (long) house.getCollectionIndex() / total), 0, BUTTON_WIDTH);
        gfx.fill(x, y, x + BUTTON_WIDTH, y + 7, 0xFF202820);
        gfx.fill(x + 1, y + 1, x + BUTTON_WIDTH - 1, y + 6, 0xFF3A463A);
        if (filled > 2) gfx.fill(x + 1, y + 1, x + filled - 1, y + 6, 0xFF35B84A);
    }

    /**
     * hasMovingBox is false for a null house, so house is non-null past the first check. Placement
     * mode shows the action once something is placed or a structure is loaded. Capture mode, or no
     * preview structure, always shows it. Otherwise it needs a box holding a structure.
     */
    private boolean shouldShowAction(MovingHouseBlockEntity house) {
        if (!hasMovingBox(house)) return false;
        if (house.isPlacementMode()) {
            return house.isPlacementPlaced() || house.getPlacementStructure() != null;
        }
        if (house == null || house.isCaptureMode() || house.getPreviewStructure() == null) return house != null;
        ItemStack content = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        return content.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(content);
    }

    /**
     * Unlike the empty-box test in updateAction, building materials in the box do not prevent
     * choosing a house. Only a stored block or structure does.
     */
    private boolean canChooseVanillaHouse(MovingHouseBlockEntity house) {
        if (house == null || house.isPlacementMode() || house.isCaptureMode()
                || !house.hasVillager()) return false;
        ItemStack content = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        return content.is(ModItems.MOVING_BOX.get())
                && !MovingBoxItem.hasBlock(content)
                && !MovingBoxItem.hasStructure(content);
    }

    private boolean hasMovingBox(MovingHouseBlockEntity house) {
        return house != null && house.getItem(MovingHouseBlockEntity.CONTENT_SLOT).is(ModItems.MOVING_BOX.get());
    }

    private boolean isRegisteredBox(MovingHouseBlockEntity house) {
        if (house == null || house.isCaptureMode() || house.isPlacementMode()) return false;
        ItemStack content = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        return content.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(content);
    }

    /**
     * The materials panel exists only for a pasted structure outside placement mode. The panel,
     * its scrolling, its tooltips and the JEI exclusion areas all depend on this check.
     */
    private boolean hasMaterialPanel() {
        MovingHouseBlockEntity house = menu.getHouse();
        return house != null && !house.isPlacementMode() && house.isPastedStructure();
    }

    /**
     * An empty list stands in for a missing house, so the grid code needs no null checks.
     */
    private List<MovingHouseBlockEntity.RequiredMaterial> requiredMaterials() {
        MovingHouseBlockEntity house = menu.getHouse();
        return house == null ? List.of() : house.getRequiredMaterials();
    }

    /**
     * Rounds the row count up, then subtracts the 7 visible rows. Example: 30 materials give (30 +
     * 3) / 4 = 8 rows and a maximum of 1. 28 materials give 7 rows and 0.
     */
    private int maxMaterialScrollRow() {
        int rows = (requiredMaterials().size() + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
        return Math.max(0, rows - MATERIAL_VISIBLE_ROWS);
    }

    private void renderMaterialPanel(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!hasMaterialPanel()) return;
        List<MovingHouseBlockEntity.RequiredMaterial> materials = requiredMaterials();
        // Clamped before drawing because the list can shrink while the screen is open.
        materialScrollRow = Mth.clamp(materialScrollRow, 0, maxMaterialScrollRow());
        int panelX = leftPos + MATERIAL_PANEL_X, panelY = topPos;
        gfx.fill(panelX, panelY, panelX + MATERIAL_PANEL_WIDTH, panelY + imageHeight, 0xFF202020);
        gfx.fill(panelX + 1, panelY + 1, panelX + MATERIAL_PANEL_WIDTH - 1,
                panelY + imageHeight - 1, 0xFFC6C6C6);
        gfx.drawString(font, Component.translatable("gui.oblelix.moving_house.materials"),
                panelX + 6, panelY + 7, 0x404040, false);
        // The loop stops after 28 cells or at the end of the list, whichever comes first. Cell
        // position comes from visibleIndex, and the material from first + visibleIndex.
        int first = materialScrollRow * MATERIAL_COLUMNS;
        int visible = MATERIAL_COLUMNS * MATERIAL_VISIBLE_ROWS;
        for (int visibleIndex = 0; visibleIndex < visible
                && first + visibleIndex < materials.size(); visibleIndex++) {
            int col = visibleIndex % MATERIAL_COLUMNS;
            int row = visibleIndex / MATERIAL_COLUMNS;
            int x = panelX + MATERIAL_GRID_X + col * MATERIAL_SLOT_SIZE;
            int y = panelY + MATERIAL_GRID_Y + row * MATERIAL_SLOT_SIZE;
            gfx.fill(x, y, x + MATERIAL_SLOT_SIZE, y + MATERIAL_SLOT_SIZE, 0xFF373737);
            gfx.fill(x + 1, y + 1, x + MATERIAL_SLOT_SIZE - 1, y + MATERIAL_SLOT_SIZE - 1,
                    0xFF8B8B8B);
            MovingHouseBlockEntity.RequiredMaterial material = materials.get(first + visibleIndex);
            gfx.renderItem(material.stack(), x + 1, y + 1);
            // A count label is passed only above 1. With null, the stack's own decorations are
            // drawn without a custom count.
            gfx.renderItemDecorations(font, material.stack(), x + 1, y + 1,
                    material.count() > 1 ? Integer.toString(material.count()) : null);
        }
        int trackX = panelX + MATERIAL_SCROLL_X, trackY = panelY + MATERIAL_GRID_Y;
        gfx.fill(trackX, trackY, trackX + 6, trackY + MATERIAL_SCROLL_HEIGHT, 0xFF555555);
        int max = maxMaterialScrollRow();
        int thumbTravel = MATERIAL_SCROLL_HEIGHT - MATERIAL_THUMB_HEIGHT;
        // The thumb offset is proportional to the row: row 1 of a maximum of 2 gives 1 / 2 * 108 =
        // 54 px. With nothing to scroll, the thumb stays at the top in a darker grey.
        int thumbY = max == 0 ? 0 : Math.round((float) materialScrollRow / max * thumbTravel);
        gfx.fill(trackX, trackY + thumbY, trackX + 6, trackY + thumbY + MATERIAL_THUMB_HEIGHT,
                max == 0 ? 0xFF777777 : 0xFFE0E0E0);
    }

    /**
     * Maps the cursor to a cell inside the 72x126 visible grid, then to a list index through the
     * scroll offset. Example: scroll row 1, localY 40 (row 2), localX 20 (column 1) gives 4 + 8 +
     * 1 = index 13. Empty cells show no tooltip.
     */
    private void renderMaterialTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        if (!hasMaterialPanel()) return;
        int localX = mouseX - (leftPos + MATERIAL_PANEL_X + MATERIAL_GRID_X);
        int localY = mouseY - (topPos + MATERIAL_GRID_Y);
        if (localX < 0 || localY < 0 || localX >= MATERIAL_COLUMNS * MATERIAL_SLOT_SIZE
                || localY >= MATERIAL_VISIBLE_ROWS * MATERIAL_SLOT_SIZE) return;
        int index = materialScrollRow * MATERIAL_COLUMNS
                + (localY / MATERIAL_SLOT_SIZE) * MATERIAL_COLUMNS
                + localX / MATERIAL_SLOT_SIZE;
        List<MovingHouseBlockEntity.RequiredMaterial> materials = requiredMaterials();
        if (index >= materials.size()) return;
        MovingHouseBlockEntity.RequiredMaterial material = materials.get(index);
        gfx.renderTooltip(font, material.stack(), mouseX, mouseY);
    }

    private boolean insideMaterialPanel(double mouseX, double mouseY) {
        int x = leftPos + MATERIAL_PANEL_X;
        return mouseX >= x && mouseX < x + MATERIAL_PANEL_WIDTH
                && mouseY >= topPos && mouseY < topPos + imageHeight;
    }

    private boolean insideMaterialScroll(double mouseX, double mouseY) {
        int x = leftPos + MATERIAL_PANEL_X + MATERIAL_SCROLL_X;
        int y = topPos + MATERIAL_GRID_Y;
        return mouseX >= x && mouseX < x + 6
                && mouseY >= y && mouseY < y + MATERIAL_SCROLL_HEIGHT;
    }

    /**
     * Centers the thumb on the cursor by subtracting half its height before dividing by the 108 px
     * travel. Example: a cursor 9 px below the track top gives ratio 0, and one 117 px below gives
     * 1.0, which is the last row. Rounding and clamping keep the row in range.
     */
    private void updateMaterialScroll(double mouseY) {
        int max = maxMaterialScrollRow();
        if (max == 0) {
            materialScrollRow = 0;
            return;
        }
        int top = topPos + MATERIAL_GRID_Y;
        int travel = MATERIAL_SCROLL_HEIGHT - MATERIAL_THUMB_HEIGHT;
        double ratio = (mouseY - top - MATERIAL_THUMB_HEIGHT / 2.0) / travel;
        materialScrollRow = Mth.clamp((int) Math.round(ratio * max), 0, max);
    }

    /**
     * With the panel shown, returns two full-height strips, one left of the window and one from
     * the panel to the right edge of the screen, with widths clamped at 0. Without the panel,
     * nothing is excluded.
     */
    public List<Rect2i> getJeiExclusionAreas() {
        if (!hasMaterialPanel()) return List.of();
        int panelLeft = leftPos + MATERIAL_PANEL_X;
        return List.of(
                new Rect2i(0, 0, Math.max(0, leftPos), height),
                new Rect2i(panelLeft, 0, Math.max(0, width - panelLeft), height));
    }

    /**
     * super.render draws the background, slots and labels. The placement icons and pivot arrows go
     * on top of those, and all tooltips come last so they cover everything.
     */
    @Override public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        super.render(gfx, mouseX, mouseY, partialTick);
        MovingHouseBlockEntity house = menu.getHouse();
        if (house != null && house.isPlacementMode()
                && menu.getSelectedMode() == 0) {
            renderPlacementControls(gfx, mouseX, mouseY);
        }
        if (pivotControlsActive()) renderPivotControls(gfx, mouseX, mouseY);
        renderTooltip(gfx, mouseX, mouseY);
        renderMaterialTooltip(gfx, mouseX, mouseY);
        renderSideButtonTooltip(gfx, mouseX, mouseY);
        renderPlacementControlTooltip(gfx, mouseX, mouseY);
    }

    /**
     * Uses the same visibility rule as the side buttons in renderBg. A null key means the cursor
     * is over no visible button.
     */
    private void renderSideButtonTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null || house.isCaptureMode() || !house.hasVillager()) return;
        String key = MovingHouseSideButtons.tooltipKey(MovingHouseSideButtons.buttonAt(
                mouseX, mouseY, leftPos, topPos, visibleSideModes()));
        if (key != null) gfx.renderTooltip(font, Component.translatable(key), mouseX, mouseY);
    }

    /**
     * A placed placement with a moving box allows only mode 0. An empty slot offers modes 0, 1 and
     * 2. Otherwise the box's state picks a single mode, and a box matching none of the menu's
     * tests, or no house, offers none.
     */
    private int[] visibleSideModes() {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return new int[0];
        ItemStack box = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        if (house.isPlacementPlaced() && box.is(ModItems.MOVING_BOX.get())) {
            return new int[] { 0 };
        }
        if (box.isEmpty()) return new int[] { 0, 1, 2 };
        if (MovingHouseMenu.isEmptyBox(box)) return new int[] { 1 };
        if (MovingHouseMenu.isInsufficientBox(box)) return new int[] { 2 };
        if (MovingHouseMenu.isStockedBox(box)) return new int[] { 0 };
        return new int[0];
    }

    /**
     * Runs each tick and in init. Capture mode is never switched automatically. hadBox is written
     * near the end, so insertion and removal are each seen by exactly one call.
     */
    private void updateModeForBox() {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null || house.isCaptureMode()) return;
        ItemStack box = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        boolean hasBox = !box.isEmpty();
        // Mode 3 stays selected only while the box is stocked.
        if (menu.getSelectedMode() == 3
                && !MovingHouseMenu.isStockedBox(box)) {
            selectMode(-1);
        }
        // A box that appears while in standby selects its mode automatically: 1 for an empty box,
        // 2 for an insufficient one, 0 for a stocked one. Any other box stays in standby.
        if (!hadBox && hasBox && menu.getSelectedMode() == -1) {
            int automaticMode = MovingHouseMenu.isEmptyBox(box)
                    ? 1
                    : MovingHouseMenu.isInsufficientBox(box)
                    ? 2
                    : MovingHouseMenu.isStockedBox(box)
                    ? 0 : -1;
            if (automaticMode != -1) activateMode(automaticMode);
        }
        // A placed structure keeps mode 0 even if modeAccepts would reject the box. Otherwise,
        // removing the box or a mode that no longer accepts it falls back to standby.
        boolean placedBoxInPlacementMode = house.isPlacementPlaced()
                && menu.getSelectedMode() == 0
                && box.is(ModItems.MOVING_BOX.get());
        if ((hadBox && !hasBox)
                || (hasBox && menu.getSelectedMode() != -1
                && !placedBoxInPlacementMode
                && !MovingHouseMenu.modeAccepts(menu.getSelectedMode(), box))) {
            selectMode(-1);
        }
        hadBox = hasBox;
        forcePreviewOffInStandby();
    }

    /**
     * Returns early when the mode is unchanged, so repeated calls from ticks send no duplicate
     * button clicks. The server is notified only once the game mode exists.
     */
    private void selectMode(int mode) {
        if (menu.getSelectedMode() == mode) return;
        menu.setSelectedMode(mode);
        if (minecraft != null && minecraft.gameMode != null) {
            // Menu button ids: 32100 + mode, 32104 for standby
            int id = mode == -1 ? 32104
                    : 32100 + mode;
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
        forcePreviewOffInStandby();
    }

    /**
     * The automatic counterpart of a side-button click: it toggles placement mode when needed,
     * selects the mode, refreshes the action, then sends action 7 for mode 2 or shows the pivot
     * preview for mode 3.
     */
    private void activateMode(int mode) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return;
        boolean switchPlacementState = mode == 0
                && !house.isPlacementMode()
                || mode != 0 && house.isPlacementMode();
        if (switchPlacementState && house.togglePlacementMode()) {
            sendAction(4);
        }
        selectMode(mode);
        updateAction();
        if (mode == 2) sendAction(7);
        else if (mode == 3) showPivotPreview();
    }

    /**
     * Standby with a stocked box must not leave a visible preview, so it is hidden on the client
     * and action 6 is sent. Any other state, or an already hidden preview, does nothing. It is
     * called from init, selectMode and updateModeForBox.
     */
    private void forcePreviewOffInStandby() {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null || house.isCaptureMode() || menu.getSelectedMode() != -1
                || !MovingHouseMenu.isStockedBox(house.getItem(MovingHouseBlockEntity.CONTENT_SLOT)) || !house.isPreviewVisible()) return;
        house.hidePreview();
        sendAction(6);
    }

    /**
     * Mode 3 uses a gui.* key. -1 and any unknown mode fall to the standby title.
     */
    private String modeTitleKey() {
        return switch (menu.getSelectedMode()) {
            case 0 -> "screen.oblelix.placer_moving";
            case 1 -> "screen.oblelix.moving_house";
            case 2 -> "screen.oblelix.moving_box_materials";
            case 3 -> "gui.oblelix.moving_box.pivot";
            default -> "screen.oblelix.moving_house.standby";
        };
    }

    /**
     * Draws one of three layouts. A placed structure shows the place icon with a different sprite
     * plus the preview icon. Pivot editing shows only the pivot icon with a mark over it.
     * Otherwise all three icons are drawn along with the policy button.
     */
    private void renderPlacementControls(GuiGraphics gfx, int mouseX, int mouseY) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return;
        if (house.isPlacementPlaced()) {
            renderPlacementIconButton(gfx, PLACE_BUTTON_X, 180, 0, mouseX, mouseY);
            // The preview icon sprite depends on whether the preview is visible (u 126 when
            // visible, 144 when hidden).
            renderPlacementIconButton(gfx, PREVIEW_BUTTON_X,
                    house.isPreviewVisible() ? 126 : 144, 18, mouseX, mouseY);
            return;
        }
        if (pivotEditing) {
            renderPlacementIconButton(gfx, INTERNAL_PIVOT_BUTTON_X, 144, 0, mouseX, mouseY);
            renderForegroundMark(gfx, INTERNAL_PIVOT_BUTTON_X, PLACEMENT_BUTTON_Y, 18, 0);
            return;
        }
        renderPlacementIconButton(gfx, PLACE_BUTTON_X, 126, 0, mouseX, mouseY);
        renderPlacementIconButton(gfx, PREVIEW_BUTTON_X,
                house.isPreviewVisible() ? 126 : 144, 18, mouseX, mouseY);
        renderPlacementIconButton(gfx, INTERNAL_PIVOT_BUTTON_X, 144, 0, mouseX, mouseY);
        String policyKey = switch (house.getPlacementPolicy()) {
            case 1 -> "gui.oblelix.placer_moving.force";
            case 2 -> "gui.oblelix.placer_moving.possible";
            default -> "gui.oblelix.placer_moving.cautious";
        };
        // The policy button is always drawn active, and its label follows getPlacementPolicy, with
        // any value other than 1 or 2 treated like 0.
        renderListButton(gfx, mouseX, mouseY, PREVIEW_Y, Component.translatable(policyKey), true);
        // The mark over the place icon appears only with policy 0 and a reported placement
        // conflict.
        if (house.getPlacementPolicy() == 0
                && house.hasPlacementConflict()) {
            renderForegroundMark(gfx, PLACE_BUTTON_X, PLACEMENT_BUTTON_Y, 0, 0);
        }
    }

    private void renderPlacementIconButton(GuiGraphics gfx, int localX, int iconU, int iconV,
                                           int mouseX, int mouseY) {
        int x = leftPos + localX, y = topPos + PLACEMENT_BUTTON_Y;
        ListButtonSprites.blitIconButton(gfx, LIST_BUTTON, x, y, iconU, iconV);
        if (inside18(mouseX, mouseY, localX, PLACEMENT_BUTTON_Y)) {
            ListButtonSprites.blitHoverFrame(gfx, LIST_BUTTON, x, y);
        }
    }

    /**
     * Moves the sprite 350 units toward the viewer so it draws over anything rendered at lower
     * depth. The pose is pushed and popped so the offset does not leak into later drawing.
     */
    private void renderForegroundMark(GuiGraphics gfx, int localX, int localY, int u, int v) {
        gfx.pose().pushPose();
        gfx.pose().translate(0.0f, 0.0f, 350.0f);
        ListButtonSprites.blit(gfx, LIST_BUTTON, leftPos + localX, topPos + localY, u, v);
        gfx.pose().popPose();
    }

    /**
     * Returns true when a control handled the click. While editing the pivot, only the pivot icon
     * responds: it ends editing and forgets the remembered house.
     */
    private boolean clickPlacementControl(double mouseX, double mouseY) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return false;
        if (pivotEditing) {
            if (inside18(mouseX, mouseY, INTERNAL_PIVOT_BUTTON_X, PLACEMENT_BUTTON_Y)) {
                pivotEditing = false;
                rememberedPivotHouse = null;
                HouseButtonSounds.playClick(minecraft);
                return true;
            }
            return false;
        }
        // The place icon runs the action only when the cached state allows it, but always consumes
        // the click with a sound.
        if (inside18(mouseX, mouseY, PLACE_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            if (actionActive) runAction();
            else HouseButtonSounds.playClick(minecraft);
            return true;
        }
        if (inside18(mouseX, mouseY, PREVIEW_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            house.togglePreviewVisible();
            sendAction(3);
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // Once placed, only the place and preview icons respond. The pivot icon and policy button
        // are not drawn in that state.
        if (house.isPlacementPlaced()) return false;
        // Entering pivot editing remembers this house's position so reopening the screen resumes
        // editing, and makes the preview visible.
        if (inside18(mouseX, mouseY, INTERNAL_PIVOT_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            pivotEditing = true;
            rememberedPivotHouse = house.getBlockPos();
            showPivotPreview();
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // The policy button toggles on the client, sends action 19, and refreshes the cached
        // action state straight away instead of waiting for the next tick.
        if (insideButton(mouseX, mouseY, PREVIEW_Y)) {
            house.toggleForcePlacement();
            sendAction(19);
            updateAction();
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        return false;
    }

    /**
     * The pivot arrows need editing on, placement mode, and mode 0 all at once. The same check
     * gates both drawing and clicks.
     */
    private boolean pivotControlsActive() {
        MovingHouseBlockEntity house = menu.getHouse();
        return pivotEditing && house != null && house.isPlacementMode()
                && menu.getSelectedMode() == 0;
    }

    /**
     * Hit test for one 18 px square given in window-local coordinates, with the same half-open
     * bounds as insideButton.
     */
    private boolean inside18(double mouseX, double mouseY, int localX, int localY) {
        return mouseX >= leftPos + localX && mouseX < leftPos + localX + PIVOT_BUTTON_SIZE
                && mouseY >= topPos + localY && mouseY < topPos + localY + PIVOT_BUTTON_SIZE;
    }

    /**
     * Tooltips are checked in the same priority as clicks, and the first match wins. While
     * editing, only the pivot icon has a tooltip.
     */
    private void renderPlacementControlTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null || !house.isPlacementMode()
                || menu.getSelectedMode() != 0) return;
        String key = null;
        if (!house.isPlacementPlaced()
                && inside18(mouseX, mouseY, INTERNAL_PIVOT_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            key = pivotEditing
                    ? "gui.oblelix.placer_moving.pivot_done.tooltip"
                    : "gui.oblelix.placer_moving.pivot.tooltip";
        }
        else if (!pivotEditing && inside18(mouseX, mouseY, PLACE_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            key = house.isPlacementPlaced()
                    ? "gui.oblelix.placer_moving.recollect.tooltip"
                    : "gui.oblelix.placer_moving.place.tooltip";
        }
        else if (!pivotEditing && inside18(mouseX, mouseY, PREVIEW_BUTTON_X, PLACEMENT_BUTTON_Y)) {
            key = "gui.oblelix.placer_moving.preview.tooltip";
        }
        else if (!pivotEditing && !house.isPlacementPlaced()
                && insideButton(mouseX, mouseY, PREVIEW_Y)) {
            key = switch (house.getPlacementPolicy()) {
                case 1 ->
                        "gui.oblelix.placer_moving.force.tooltip";
                case 2 ->
                        "gui.oblelix.placer_moving.possible.tooltip";
                default -> "gui.oblelix.placer_moving.cautious.tooltip";
            };
        }
        if (key != null) gfx.renderTooltip(font, Component.translatable(key), mouseX, mouseY);
    }

    /**
     * Applies the change locally, then sends an action chosen from the direction. horizontal < 0
     * gives 8, > 0 gives 9, and with horizontal 0, vertical > 0 gives 10 and anything else 11.
     * toEdge gives 14 to 17 in the same order. Example: (0, -1, true) sends 17.
     */
    private void adjustPivot(int horizontal, int vertical, boolean toEdge) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return;
        house.adjustPivot(horizontal, vertical, toEdge);
        int action = horizontal < 0
                ? toEdge ? 14 : 8
                : horizontal > 0 ? toEdge ? 15 : 9
                : vertical > 0 ? toEdge ? 16 : 10 : toEdge ? 17 : 11;
        sendAction(action);
        HouseButtonSounds.playClick(minecraft);
    }

    /**
     * Rotates locally, then sends 18 when reversed and 12 otherwise.
     */
    private void rotatePivot(boolean reverse) {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null) return;
        house.rotatePivot(reverse);
        sendAction(reverse ? 18 : 12);
        HouseButtonSounds.playClick(minecraft);
    }

    /**
     * Indices follow pivotButtonPositions: 0 is above the center, 1 left, 2 the center, 3 right, 4
     * below. Shift passes toEdge to the arrows and reverse to the rotation. Index 1 passes
     * horizontal +1 and index 3 passes -1.
     */
    private void runPivotButton(int pivotButton, boolean shift) {
        switch (pivotButton) {
            case 0 -> adjustPivot(0, 1, shift);
            case 1 -> adjustPivot(1, 0, shift);
            case 2 -> rotatePivot(shift);
            case 3 -> adjustPivot(-1, 0, shift);
            case 4 -> adjustPivot(0, -1, shift);
            default -> {}
        }
    }

    /**
     * Returns the index of the first button under the cursor, or -1, using the same order as
     * pivotButtonPositions.
     */
    private int pivotButtonAt(double mouseX, double mouseY) {
        int[][] positions = pivotButtonPositions();
        for (int i = 0; i < positions.length; i++) {
            int x = leftPos + positions[i][0], y = topPos + positions[i][1];
            if (mouseX >= x && mouseX < x + PIVOT_BUTTON_SIZE
                    && mouseY >= y && mouseY < y + PIVOT_BUTTON_SIZE) return i;
        }
        return -1;
    }

    /**
     * Centers the middle button on (76,42), giving its top-left at (67,33). The others sit 20 px
     * away in a cross, which leaves a 2 px gap between the 18 px buttons.
     */
    private int[][] pivotButtonPositions() {
        int x = PIVOT_CENTER_X - PIVOT_BUTTON_SIZE / 2;
        int y = PIVOT_CENTER_Y - PIVOT_BUTTON_SIZE / 2;
        return new int[][] {
                { x, y - 20 }, { x - 20, y }, { x, y }, { x + 20, y }, { x, y + 20 }
        };
    }

    /**
     * Every button gets the same frame sprite. Shift changes the sprites live, so the buttons show
     * the edge and reverse variants while Shift is held.
     */
    private void renderPivotControls(GuiGraphics gfx, int mouseX, int mouseY) {
        boolean shift = hasShiftDown();
        int[][] positions = pivotButtonPositions();
        for (int i = 0; i < positions.length; i++) {
            int x = leftPos + positions[i][0], y = topPos + positions[i][1];
            ListButtonSprites.blit(gfx, LIST_BUTTON, x, y, 36, 0);
            // The center button draws one sprite, flipped vertically unless Shift is held.
            if (i == 2) {
                if (shift) ListButtonSprites.blit(gfx, LIST_BUTTON, x, y, 54, 18);
                else ListButtonSprites.blitVerticalFlip(gfx, LIST_BUTTON, x, y, 54, 18);
            } else {
                // Arrows share one sprite rotated around the button center. Translating to the
                // center, rotating and translating back keeps the button's hit box unchanged.
                float angle = switch (i) { case 3 -> 90.0f; case 4 -> 180.0f; case 1 -> -90.0f; default -> 0.0f; };
                gfx.pose().pushPose();
                gfx.pose().translate(x + PIVOT_BUTTON_SIZE / 2.0f, y + PIVOT_BUTTON_SIZE / 2.0f, 0.0f);
                gfx.pose().mulPose(Axis.ZP.rotationDegrees(angle));
                gfx.pose().translate(-x - PIVOT_BUTTON_SIZE / 2.0f, -y - PIVOT_BUTTON_SIZE / 2.0f, 0.0f);
                ListButtonSprites.blit(gfx, LIST_BUTTON, x, y,
                        shift ? 90 : PIVOT_BUTTON_SIZE * 2, shift ? 94 : PIVOT_BUTTON_SIZE);
                gfx.pose().popPose();
            }
            if (pivotButtonAt(mouseX, mouseY) == i) {
                ListButtonSprites.blitHoverFrame(gfx, LIST_BUTTON, x, y);
            }
        }
    }

    /**
     * Does nothing if the preview is already visible, so repeated mode 3 or pivot clicks send
     * action 13 only when the preview actually turns on.
     */
    private void showPivotPreview() {
        MovingHouseBlockEntity house = menu.getHouse();
        if (house == null || house.isPreviewVisible()) return;
        house.showPreview();
        sendAction(13);
    }

}
