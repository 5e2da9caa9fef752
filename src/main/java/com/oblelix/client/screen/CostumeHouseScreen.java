/*
 * Client screen for a costume-making container that switches between two modes: villager presets
 * and uploaded player skins. Each mode keeps its own selected index into a client-side cache. A
 * three-slot carousel previews the selection by reconfiguring one shared villager entity before
 * each slot is drawn. Selecting, deleting and list requests go to the server as packets keyed by
 * the menu's container id, and a mode switch is also reported through a menu button click. The
 * buttons for the current mode are rebuilt on every switch, and their enabled state is recomputed
 * every tick from the caches and the menu's material check.
 */
package com.oblelix.client.screen;

import com.oblelix.client.CostumeSkinClientCache;
import com.oblelix.client.CostumeSkinFileClient;
import com.oblelix.client.VillagerCostumePresetClientCache;
import com.oblelix.client.VillagerCostumePreviewState;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.network.CostumeSkinDeletePacket;
import com.oblelix.network.CostumeSkinListRequestPacket;
import com.oblelix.network.CostumeSkinSelectPacket;
import com.oblelix.network.VillagerCostumePresetDeletePacket;
import com.oblelix.network.VillagerCostumePresetSelectPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class CostumeHouseScreen extends AbstractContainerScreen<CostumeHouseMenu> {
    private static final ResourceLocation GUI = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/costume_house_gui.png");
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Every layout constant is a pixel offset from leftPos/topPos. The selection rectangle spans x
     * 43..204 and y 7..106, and SELECTION_CENTER_X sits near its middle ((43+204)/2 = 123.5).
     */
    private static final int MODE_BUTTON_X = 14;
    private static final int MODE_BUTTON_Y = 16;
    private static final int MODE_BUTTON_SIZE = 18;
    private static final int SELECTION_CENTER_X = 124;
    private static final int SELECTION_LEFT = 43;
    private static final int SELECTION_TOP = 7;
    private static final int SELECTION_RIGHT = 204;
    private static final int SELECTION_BOTTOM = 106;
    /**
     * Holds only the mode-specific widgets, so a rebuild can remove exactly these without touching
     * anything else the screen has added.
     */
    private final List<AbstractWidget> modeWidgets = new ArrayList<>();
    /**
     * One villager entity is reused for every carousel slot, so each render call must overwrite
     * all preview state the previous slot set. It stays null when no level exists at init, and
     * then nothing is previewed.
     */
    private Villager preview;
    private boolean playerMode;
    /**
     * The per-mode indices can point past the end of a cache that has shrunk, so every reader
     * clamps them with Math.min before use.
     */
    private int customIndex;
    private int villagerIndex;
    private BlackTextButton actionButton;
    private BlackTextButton editButton;
    private BlackTextButton deleteButton;

    public CostumeHouseScreen(CostumeHouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These dimensions also serve as the texture size in renderBg, so the GUI texture is drawn
        // at 1:1.
        imageWidth = 212;
        imageHeight = 202;
        inventoryLabelX = 44;
        inventoryLabelY = 109;
    }

    @Override
    protected void init() {
        super.init();
        // The entity is created only when a client level exists, because the factory needs a
        // level.
        preview = minecraft == null || minecraft.level == null ? null : EntityType.VILLAGER.create(minecraft.level);
        rebuildButtons();
        // Asks the server for the skin list of this container when the screen opens, so the caches
        // read below can be filled.
        PacketDistributor.sendToServer(new CostumeSkinListRequestPacket(menu.containerId));
    }

    private void rebuildButtons() {
        // The previous mode's widgets are removed first, so switching modes never leaves two sets
        // of overlapping buttons.
        for (AbstractWidget button : modeWidgets) removeWidget(button);
        modeWidgets.clear();
        actionButton = null;
        editButton = null;
        deleteButton = null;
        // In villager mode the delete and action buttons start inactive. In player mode they start
        // active until the next containerTick corrects them.
        if (!playerMode) {
            add(new BlackTextButton(leftPos + 124, topPos + 87, 44, 18, Component.translatable("gui.oblelix.add_skin"), b -> openVillagerDesigner()));
            deleteButton = new BlackTextButton(leftPos + 171, topPos + 87, 30, 18, Component.literal("×"), b -> deleteVillager())
                    .tooltip(Component.translatable("gui.oblelix.delete_skin"));
            deleteButton.active = false;
            add(deleteButton);
            actionButton = new BlackTextButton(leftPos + 45, topPos + 87, 76, 18, Component.translatable("gui.oblelix.create_costume"), b -> confirmVillager())
                    .tooltip(Component.translatable("gui.oblelix.costume_requirements"));
            actionButton.active = false;
            add(actionButton);
        } else {
            // Hands the upload flow to CostumeSkinFileClient together with the menu, which carries
            // the container id.
            add(new BlackTextButton(leftPos + 156, topPos + 87, 31, 18, Component.translatable("gui.oblelix.add_skin"), b -> CostumeSkinFileClient.chooseAndUpload(menu))
                    .tooltip(Component.translatable("gui.oblelix.load_skin")));
            deleteButton = new BlackTextButton(leftPos + 190, topPos + 87, 11, 18, Component.literal("X"), b -> deleteCustom())
                    .tooltip(Component.translatable("gui.oblelix.delete_skin"));
            add(deleteButton);
            actionButton = new BlackTextButton(leftPos + 45, topPos + 87, 52, 18, Component.translatable("gui.oblelix.create_costume"), b -> confirmCustom())
                    .tooltip(Component.translatable("gui.oblelix.costume_requirements"));
            add(actionButton);
            editButton = new BlackTextButton(leftPos + 100, topPos + 87, 53, 18, Component.translatable("gui.oblelix.edit_skin"), b -> openPlayerSkinEditor());
            add(editButton);
        }
    }

    private void add(AbstractWidget button) {
        addRenderableWidget(button);
        modeWidgets.add(button);
    }

    private void switchMode() {
        // The flag is flipped before rebuildButtons, so the rebuild builds the new mode's layout,
        // and the server hears of the switch in between.
        playerMode = !playerMode;
        // Menu button id that tells the server side to switch modes
        clickMenuButton(101);
        rebuildButtons();
    }

    private void clickMenuButton(int id) {
        // Does nothing while the client has no game mode.
        if (minecraft != null && minecraft.gameMode != null) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    private void moveCustom(int delta) {
        int size = CostumeSkinClientCache.skins().size();
        // floorMod wraps in both directions: with size 3 and index 0, delta -1 gives floorMod(-1,
        // 3) = 2. An empty cache leaves the index unchanged.
        if (size > 0) customIndex = Math.floorMod(customIndex + delta, size);
    }

    private void moveVillager(int delta) {
        int size = VillagerCostumePresetClientCache.presets().size();
        if (size > 0) villagerIndex = Math.floorMod(villagerIndex + delta, size);
    }

    private void confirmCustom() {
        List<CostumeSkinClientCache.Skin> skins = CostumeSkinClientCache.skins();
        if (skins.isEmpty()) return;
        // Clamps in case the cache shrank since the last render; for example, index 4 with 3 skins
        // becomes 2. The shift-key state goes along with the selected skin id.
        customIndex = Math.min(customIndex, skins.size() - 1);
        PacketDistributor.sendToServer(new CostumeSkinSelectPacket(menu.containerId, skins.get(customIndex).id(), hasShiftDown()));
    }

    private void confirmVillager() {
        List<VillagerCostumePreset> presets = VillagerCostumePresetClientCache.presets();
        if (presets.isEmpty()) return;
        // Same clamp as confirmCustom, applied to the villager preset list.
        villagerIndex = Math.min(villagerIndex, presets.size() - 1);
        PacketDistributor.sendToServer(new VillagerCostumePresetSelectPacket(menu.containerId, presets.get(villagerIndex).id(), hasShiftDown()));
    }

    private void deleteCustom() {
        List<CostumeSkinClientCache.Skin> skins = CostumeSkinClientCache.skins();
        if (skins.isEmpty()) return;
        // Deletes whichever skin is currently centred, after the same clamp.
        customIndex = Math.min(customIndex, skins.size() - 1);
        PacketDistributor.sendToServer(new CostumeSkinDeletePacket(menu.containerId, skins.get(customIndex).id()));
    }

    private void deleteVillager() {
        List<VillagerCostumePreset> presets = VillagerCostumePresetClientCache.presets();
        if (presets.isEmpty()) return;
        villagerIndex = Math.min(villagerIndex, presets.size() - 1);
        PacketDistributor.sendToServer(new VillagerCostumePresetDeletePacket(menu.containerId, presets.get(villagerIndex).id()));
    }

    private void openVillagerDesigner() {
        // The designer gets this screen as its parent.
        if (minecraft != null) minecraft.setScreen(new VillagerCostumeDesignerScreen(this, menu.containerId));
    }

    private void openPlayerSkinEditor() {
        List<CostumeSkinClientCache.Skin> skins = CostumeSkinClientCache.skins();
        // Editing needs an existing skin, so an empty cache or a missing client does nothing.
        if (skins.isEmpty() || minecraft == null) return;
        customIndex = Math.min(customIndex, skins.size() - 1);
        minecraft.setScreen(new PlayerSkinEditorScreen(this, menu.containerId, skins.get(customIndex)));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Whether there is a selection depends only on the active mode's cache being non-empty.
        boolean hasSelection = playerMode ? !CostumeSkinClientCache.skins().isEmpty() : !VillagerCostumePresetClientCache.presets().isEmpty();
        // Creating a costume also needs the menu's material check to pass. The edit button is null
        // in villager mode, hence the null guards.
        if (actionButton != null) actionButton.active = menu.hasValidMaterials() && hasSelection;
        if (editButton != null) editButton.active = hasSelection;
        if (deleteButton != null) deleteButton.active = hasSelection;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.blit(GUI, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);
        int buttonX = leftPos + MODE_BUTTON_X;
        int buttonY = topPos + MODE_BUTTON_Y;
        // The mode toggle is part of the background; the hover frame is drawn over it only while
        // the cursor is inside its 18x18 box.
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, buttonX, buttonY, 0, 94);
        if (insideModeButton(mouseX, mouseY)) {
            ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, buttonX, buttonY);
        }
        // The scissor clips the carousel to the selection rectangle, so the side entities cannot
        // draw outside it.
        graphics.enableScissor(leftPos + SELECTION_LEFT, topPos + SELECTION_TOP, leftPos + SELECTION_RIGHT, topPos + SELECTION_BOTTOM);
        renderPreview(graphics, mouseX, mouseY);
        graphics.disableScissor();
    }

    private void renderPreview(GuiGraphics graphics, int mouseX, int mouseY) {
        if (preview == null) return;
        if (playerMode) {
            List<CostumeSkinClientCache.Skin> skins = CostumeSkinClientCache.skins();
            // With no skins, a centred message replaces the carousel.
            if (skins.isEmpty()) { drawCenteredNoShadow(graphics, Component.translatable("gui.oblelix.no_skins"), leftPos + SELECTION_CENTER_X, topPos + 47, -15658735); return; }
            // The clamp is written back to the field, so after a deletion the stored index points
            // at a real entry again.
            customIndex = Math.min(customIndex, skins.size() - 1);
            // Offsets -1, 0 and 1 draw the previous, current and next entry 54 px apart: at
            // leftPos+70, leftPos+124 and leftPos+178. The centre slot uses scale 29 with bottom
            // 86 and the sides use scale 22 with bottom 84. Neighbours outside the list are
            // skipped, so the display does not wrap even though moving does.
            for (int offset = -1; offset <= 1; offset++) {
                int index = customIndex + offset;
                if (index < 0 || index >= skins.size()) continue;
                CostumeSkinClientCache.Skin skin = skins.get(index);
                // A skin whose texture is not loaded yet leaves its slot empty.
                if (skin.texture() == null) continue;
                renderCostume(graphics, skin, leftPos + SELECTION_CENTER_X + (offset * 54), topPos + (offset == 0 ? 8 : 8), topPos + (offset == 0 ? 86 : 84), offset == 0 ? 29 : 22, mouseX, mouseY);
            }
        } else {
            List<VillagerCostumePreset> presets = VillagerCostumePresetClientCache.presets();
            // The villager mode shows its own empty-list message in the same spot.
            if (presets.isEmpty()) { drawCenteredNoShadow(graphics, Component.translatable("gui.oblelix.no_villager_skins"), leftPos + SELECTION_CENTER_X, topPos + 47, -15658735); return; }
            villagerIndex = Math.min(villagerIndex, presets.size() - 1);
            for (int offset = -1; offset <= 1; offset++) {
                int index = villagerIndex + offset;
                if (index < 0 || index >= presets.size()) continue;
                VillagerCostumePreset preset = presets.get(index);
                renderVillagerCostume(graphics, preset, leftPos + SELECTION_CENTER_X + (offset * 54), topPos + (offset == 0 ? 8 : 8), topPos + (offset == 0 ? 86 : 84), offset == 0 ? 29 : 22, mouseX, mouseY);
            }
        }
    }

    private void renderCostume(GuiGraphics graphics, CostumeSkinClientCache.Skin skin, int centerX, int topY, int bottomY, int scale, int mouseX, int mouseY) {
        // The skin preview passes bodySize as the arm size along with fixed colour constants,
        // because a skin entry carries only head, body and leg sizes.
        VillagerCostumePreviewState.set(preview, skin.headSize(), skin.bodySize(), skin.bodySize(), skin.legSize(), 0xBE886C, 0x75472F, 0x9611, 0x332411);
        ((CostumeWearer) preview).obleLix$setCostume("custom:" + skin.id());
        // The entity's box is centerX ± scale wide and runs from topY to bottomY.
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, centerX - scale, topY, centerX + scale, bottomY, scale, 0F, mouseX, mouseY, preview);
    }

    private void renderVillagerCostume(GuiGraphics graphics, VillagerCostumePreset preset, int centerX, int topY, int bottomY, int scale, int mouseX, int mouseY) {
        CostumeVariant variant = CostumeVariant.byId(preset.variantId());
        // Sizes, colours and parts all come from the preset, so nothing left over from a previous
        // slot survives.
        VillagerCostumePreviewState.set(preview, preset.headSize(), preset.bodySize(), preset.armSize(), preset.legSize(), preset.skinColor(), preset.noseColor(), preset.eyeColor(), preset.eyebrowColor(), preset.parts());
        // A variant without a villager type is worn as a costume id. Otherwise the costume is
        // cleared with an empty id and the villager's own type is set on its data instead.
        if (variant.villagerType() == null) {
            ((CostumeWearer) preview).obleLix$setCostume(variant.id());
        } else {
            ((CostumeWearer) preview).obleLix$setCostume("");
            preview.setVillagerData(preview.getVillagerData().setType(variant.villagerType()));
        }
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, centerX - scale, topY, centerX + scale, bottomY, scale, 0F, mouseX, mouseY, preview);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the inventory label is drawn; the screen title is not.
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The mode-button tooltip is drawn after the normal slot tooltip.
        renderTooltip(graphics, mouseX, mouseY);
        if (insideModeButton(mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.translatable(playerMode ? "gui.oblelix.switch_to_villager" : "gui.oblelix.switch_to_player"), mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the mode toggle is handled before anything else and consumed.
        if (button == 0 && insideModeButton(mouseX, mouseY)) { switchMode(); HouseButtonSounds.playClick(minecraft); return true; }
        // The click band is relativeY 26..86 (7+19 to 106-19). This leaves the button row at y
        // 87..105 to the normal widget handling.
        if (button == 0 && insideSelectionPreview(mouseX, mouseY)) {
            int direction = neighborDirection(mouseX);
            // A side click moves only when that neighbour is actually drawn, mirroring the skip in
            // renderPreview. If nothing moves, the click falls through to super.
            if (direction != 0 && hasVisibleNeighbor(direction) && moveSelection(direction)) { HouseButtonSounds.playClick(minecraft); return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Scrolling up (positive deltaY) moves to the previous entry and scrolling down to the
        // next. Unlike clicks, scrolling wraps through floorMod at the ends.
        if (deltaY != 0 && insideSelectionArea(mouseX, mouseY)) { moveSelection(deltaY > 0 ? -1 : 1); return true; }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private boolean moveSelection(int direction) {
        if (playerMode) {
            // With fewer than two entries there is nothing to move to, so the method returns false
            // and the caller does not consume the click or play a sound.
            if (CostumeSkinClientCache.skins().size() < 2) return false;
            moveCustom(direction);
        } else {
            if (VillagerCostumePresetClientCache.presets().size() < 2) return false;
            moveVillager(direction);
        }
        return true;
    }

    private boolean hasVisibleNeighbor(int direction) {
        // This reads the stored index, which can be stale after a deletion until the next render
        // clamps it.
        int index = playerMode ? customIndex : villagerIndex;
        int size = playerMode ? CostumeSkinClientCache.skins().size() : VillagerCostumePresetClientCache.presets().size();
        int neighbor = index + direction;
        return neighbor >= 0 && neighbor < size;
    }

    private int neighborDirection(double mouseX) {
        double relativeX = mouseX - leftPos;
        // The thresholds are 124-27 = 97 and 124+28 = 152. A click left of 97 goes to the previous
        // entry, one at 152 or beyond goes to the next, and the 55 px band between them is the
        // centre slot, which does nothing.
        if (relativeX < SELECTION_CENTER_X - (54 - 27)) return -1;
        if (relativeX >= SELECTION_CENTER_X + 28) return 1;
        return 0;
    }

    private boolean insideSelectionPreview(double mouseX, double mouseY) {
        double relativeY = mouseY - topPos;
        // The selection rectangle with 19 px trimmed from its top and bottom.
        return insideSelectionArea(mouseX, mouseY) && relativeY >= SELECTION_TOP + 19 && relativeY < SELECTION_BOTTOM - 19;
    }

    private boolean insideSelectionArea(double mouseX, double mouseY) {
        double relativeX = mouseX - leftPos;
        double relativeY = mouseY - topPos;
        // The lower bounds are inclusive and the upper bounds exclusive, in screen coordinates
        // relative to the GUI origin.
        return relativeX >= SELECTION_LEFT && relativeX < SELECTION_RIGHT && relativeY >= SELECTION_TOP && relativeY < SELECTION_BOTTOM;
    }

    private boolean insideModeButton(double mouseX, double mouseY) {
        int x = leftPos + MODE_BUTTON_X;
        int y = topPos + MODE_BUTTON_Y;
        return mouseX >= x && mouseX < x + MODE_BUTTON_SIZE && mouseY >= y && mouseY < y + MODE_BUTTON_SIZE;
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        // Integer half-width centring, so odd-width text sits one pixel left of true centre.
        graphics.drawString(font, text, centerX - font.width(text) / 2, y, color, false);
    }

    @Override
    public void removed() {
        // The shared preview's state is cleared before the container screen is torn down.
        VillagerCostumePreviewState.clear(preview);
        super.removed();
    }
}
