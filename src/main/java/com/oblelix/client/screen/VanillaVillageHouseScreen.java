/*
 * Lets the player browse buildings grouped into packs, preview each one as a rotatable 3D block
 * model, and send the chosen one to the server for the parent moving-house menu. Pack lists and
 * compressed structure bytes come from the server through updatePacks and updatePreview. init asks
 * for the list, and applyPack and requestCurrentPreview ask for the selected building's preview.
 * Decoded structures are cached by id, so going back to a building sends no new request. The
 * selection indices, preview and loading flags are shared state read by render and updateButtons.
 * Three mouse-driven sliders set the yaw, pitch and zoom that renderModelArea uses.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.network.MovingHouseVanillaStructurePacket;
import com.oblelix.network.VanillaVillageHouseListRequestPacket;
import com.oblelix.network.VanillaVillageHousePreviewRequestPacket;
import com.oblelix.util.MovingStructureData;
import com.oblelix.util.VanillaVillageHouseData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class VanillaVillageHouseScreen extends Screen {
    /**
     * Panel size in GUI pixels; init centres the panel, and every layout offset below is measured
     * from its top-left corner.
     */
    private static final int PANEL_WIDTH = 460;
    private static final int PANEL_HEIGHT = 300;
    /**
     * Model viewport edges relative to the panel corner, giving a 376 by 175 pixel area that also
     * bounds scroll-to-zoom.
     */
    private static final int MODEL_LEFT = 42;
    private static final int MODEL_TOP = 46;
    private static final int MODEL_RIGHT = 418;
    private static final int MODEL_BOTTOM = 221;
    /**
     * Yaw slider origin and track width; its 8-pixel handle travels over YAW_WIDTH - 8 pixels.
     */
    private static final int YAW_X = 78;
    private static final int YAW_Y = 229;
    private static final int YAW_WIDTH = 304;
    /**
     * Top and height shared by the pitch slider on the left and the zoom slider on the right.
     */
    private static final int SIDE_SLIDER_Y = 64;
    private static final int SIDE_SLIDER_HEIGHT = 140;

    private final MovingHouseScreen parent;
    /**
     * Decoded structures keyed by building id, kept for the life of this screen so a building seen
     * before is shown without another server request.
     */
    private final Map<ResourceLocation, MovingStructureData> previewCache = new HashMap<>();

    private List<VanillaVillageHouseData.BuildingPack> packs;
    private List<VanillaVillageHouseData.Building> buildings = List.of();
    /**
     * Index into packs; currentPack returns null when it is out of range, for example while packs
     * is empty.
     */
    private int selectedPackIndex;
    private int selectedIndex;
    /**
     * Structure for currentHouse, or null while loading, after a failed decode or with nothing
     * selected; it gates both drawing and the register button.
     */
    private MovingStructureData preview;
    private boolean loadingList = true;
    private boolean loadingPreview;
    /**
     * View angles in degrees; the sliders keep yaw within -180..180 and pitch within -60..60, and
     * zoom is a multiplier kept within 0.45..2.2.
     */
    private float yaw = -35.0F;
    private float pitch = 25.0F;
    private float zoom = 1.0F;
    /**
     * 0 when no slider is held, 1 for yaw, 2 for pitch, 3 for zoom; set on click and cleared on
     * any release.
     */
    private int draggingSlider;
    private int panelLeft;
    private int panelTop;
    private Button previousButton;
    private Button nextButton;
    private Button packButton;
    private Button registerButton;

    /**
     * Starts from the packs the parent already holds, so loadingList stays true only if the parent
     * had none; the loading text then shows until updatePacks runs.
     */
    public VanillaVillageHouseScreen(MovingHouseScreen parent) {
        super(Component.translatable("screen.oblelix.data_pack_buildings"));
        this.parent = parent;
        this.packs = parent.getDataPacks();
        this.loadingList = this.packs.isEmpty();
    }

    @Override
    protected void init() {
        panelLeft = (width - PANEL_WIDTH) / 2;
        panelTop = (height - PANEL_HEIGHT) / 2;

        previousButton = addRenderableWidget(Button.builder(Component.literal("◁"), button -> changeHouse(-1))
                .bounds(panelLeft + 12, panelTop + 15, 32, 22)
                .build());
        nextButton = addRenderableWidget(Button.builder(Component.literal("▷"), button -> changeHouse(1))
                .bounds(panelLeft + PANEL_WIDTH - 44, panelTop + 15, 32, 22)
                .build());

        packButton = addRenderableWidget(Button.builder(packButtonText(), button -> cyclePack())
                .bounds(panelLeft + 12, panelTop + PANEL_HEIGHT - 32, 108, 22)
                .build());

        registerButton = addRenderableWidget(Button.builder(Component.translatable("gui.oblelix.vanilla_houses.register"),
                        button -> registerHouse())
                .bounds(panelLeft + PANEL_WIDTH / 2 - 104, panelTop + PANEL_HEIGHT - 32, 128, 22)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> onClose())
                .bounds(panelLeft + PANEL_WIDTH / 2 + 30, panelTop + PANEL_HEIGHT - 32, 74, 22)
                .build());

        // applyPack runs after the buttons exist so updateButtons can set their state; the list
        // request is sent on every init, and its reply replaces the parent's copy through
        // updatePacks.
        applyPack();
        PacketDistributor.sendToServer(new VanillaVillageHouseListRequestPacket(parent.getMenu().containerId));
    }

    /**
     * Replaces the pack list with one from the server and keeps the previously shown pack selected
     * if its id is still present, otherwise the first pack. selectedIndex is not reset, so
     * applyPack clamps it into the new pack's range.
     */
    public void updatePacks(List<VanillaVillageHouseData.BuildingPack> packs) {
        // The current pack id is read before packs is overwritten, because currentPack indexes the
        // old list.
        ResourceLocation selectedPack = currentPack() == null ? null : currentPack().id();
        this.packs = List.copyOf(packs);
        loadingList = false;
        selectedPackIndex = 0;
        if (selectedPack != null) {
            // The loop does not stop at a match, so with duplicate ids the last matching index
            // wins.
            for (int i = 0; i < this.packs.size(); i++) {
                if (this.packs.get(i).id().equals(selectedPack)) {
                    selectedPackIndex = i;
                }
            }
        }
        applyPack();
    }

    /**
     * Decodes preview bytes received for one building and caches the result. Only a reply for the
     * currently selected building updates preview and the loading flag; a late reply for a
     * building the player has moved past is cached but not shown. A null decode or an exception
     * only clears the loading flag, leaving the empty message on screen.
     */
    public void updatePreview(ResourceLocation id, byte[] bytes) {
        // Decoding needs the level's registry access, so bytes that arrive without a level are
        // dropped.
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        try {
            MovingStructureData structure = MovingStructureData.fromCompressedBytes(
                    bytes,
                    minecraft.level.registryAccess(),
                    false);
            if (structure == null) {
                if (id.equals(currentHouse())) {
                    loadingPreview = false;
                }
                return;
            }
            previewCache.put(id, structure);
            if (id.equals(currentHouse())) {
                preview = structure;
                loadingPreview = false;
                // Refreshes the buttons because the register button depends on preview being
                // non-null.
                updateButtons();
            }
        } catch (IOException | RuntimeException ignored) {
            if (id.equals(currentHouse())) {
                loadingPreview = false;
            }
        }
    }

    private void changeHouse(int direction) {
        if (buildings.isEmpty()) {
            return;
        }
        // floorMod wraps in both directions, e.g. index 0 with direction -1 and 5 buildings gives
        // 4.
        selectedIndex = Math.floorMod(selectedIndex + direction, buildings.size());
        preview = null;
        requestCurrentPreview();
        updateButtons();
        HouseButtonSounds.playClick(minecraft);
    }

    /**
     * Advances to the next pack, wrapping to the first, and starts at that pack's first building.
     */
    private void cyclePack() {
        if (packs.isEmpty()) {
            return;
        }
        selectedPackIndex = Math.floorMod(selectedPackIndex + 1, packs.size());
        selectedIndex = 0;
        preview = null;
        applyPack();
        HouseButtonSounds.playClick(minecraft);
    }

    private Component packButtonText() {
        VanillaVillageHouseData.BuildingPack pack = currentPack();
        return Component.literal(pack == null ? "-" : pack.name()).append("  ▷");
    }

    /**
     * Loads the current pack's buildings, clamps selectedIndex into range (index 7 with 3
     * buildings becomes 2, and an empty list gives 0), then requests the preview and refreshes the
     * buttons.
     */
    private void applyPack() {
        VanillaVillageHouseData.BuildingPack pack = currentPack();
        buildings = pack == null ? List.of() : pack.buildings();
        selectedIndex = Mth.clamp(selectedIndex, 0, Math.max(0, buildings.size() - 1));
        preview = null;
        requestCurrentPreview();
        updateButtons();
    }

    private VanillaVillageHouseData.BuildingPack currentPack() {
        return selectedPackIndex >= 0 && selectedPackIndex < packs.size() ? packs.get(selectedPackIndex) : null;
    }

    /**
     * Uses the cached structure when present. Otherwise it marks the preview as loading and asks
     * the server, whose reply arrives through updatePreview. With no selection it clears both the
     * preview and the flag, so the empty message shows.
     */
    private void requestCurrentPreview() {
        ResourceLocation id = currentHouse();
        if (id == null) {
            preview = null;
            loadingPreview = false;
            return;
        }
        preview = previewCache.get(id);
        loadingPreview = preview == null;
        if (preview == null) {
            PacketDistributor.sendToServer(new VanillaVillageHousePreviewRequestPacket(
                    parent.getMenu().containerId, id));
        }
    }

    private void registerHouse() {
        ResourceLocation id = currentHouse();
        // Registering needs a loaded preview, which matches the register button's active state.
        if (id == null || preview == null) {
            return;
        }
        PacketDistributor.sendToServer(new MovingHouseVanillaStructurePacket(
                parent.getMenu().containerId, id));
        HouseButtonSounds.playClick(minecraft);
        minecraft.setScreen(parent);
    }

    private ResourceLocation currentHouse() {
        return selectedIndex >= 0 && selectedIndex < buildings.size() ? buildings.get(selectedIndex).id() : null;
    }

    /**
     * The null check covers calls made before init has created the buttons.
     */
    private void updateButtons() {
        if (previousButton == null) {
            return;
        }
        // Navigation and pack buttons are disabled when there is nothing else to cycle to.
        previousButton.active = buildings.size() > 1;
        nextButton.active = buildings.size() > 1;
        registerButton.active = preview != null;
        packButton.active = packs.size() > 1;
        packButton.setMessage(packButtonText());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB0101418);
        graphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF202832);
        graphics.fill(panelLeft + 3, panelTop + 3, panelLeft + PANEL_WIDTH - 3,
                panelTop + PANEL_HEIGHT - 3, 0xFFD0D5DA);

        ResourceLocation current = currentHouse();
        Component name = current == null ? title : displayName(current);
        graphics.drawCenteredString(font, name, panelLeft + PANEL_WIDTH / 2, panelTop + 22, 0x303030);
        // Shows a 1-based position, e.g. "3 / 12" for selectedIndex 2.
        if (!buildings.isEmpty()) {
            graphics.drawString(font, selectedIndex + 1 + " / " + buildings.size(),
                    panelLeft + PANEL_WIDTH - 91, panelTop + 40, 0x606060, false);
        }
        renderModelArea(graphics);
        renderSliders(graphics);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the framed viewport, then either a status text or the preview structure drawn block by
     * block inside a scissor clip.
     */
    private void renderModelArea(GuiGraphics graphics) {
        int left = panelLeft + MODEL_LEFT;
        int top = panelTop + MODEL_TOP;
        int right = panelLeft + MODEL_RIGHT;
        int bottom = panelTop + MODEL_BOTTOM;
        graphics.fill(left, top, right, bottom, 0xFF68747F);
        graphics.fill(left + 2, top + 2, right - 2, bottom - 2, 0xFF18232D);

        if (preview == null) {
            // "Loading" is shown while either the list or the preview is awaited; otherwise a
            // missing preview means there is nothing to show.
            Component status = Component.translatable(loadingList || loadingPreview
                    ? "gui.oblelix.vanilla_houses.loading"
                    : "gui.oblelix.vanilla_houses.empty");
            graphics.drawCenteredString(font, status, (left + right) / 2, (top + bottom) / 2, 0xFFFFFF);
            return;
        }

        // Pending 2D draws are flushed before switching to depth-tested 3D state, and the scissor
        // keeps blocks inside the inner frame.
        graphics.flush();
        graphics.enableScissor(left + 2, top + 2, right - 2, bottom - 2);
        RenderSystem.enableDepthTest();
        Lighting.setupFor3DItems();
        graphics.pose().pushPose();

        // Fits the model to the viewport. The width budget divides by the larger horizontal size
        // times 1.45, and the height budget divides by the height plus 0.55 of that size. For a
        // 10x8x10 building: fitWidth = 348 / 14.5 = 24 and fitHeight = 151 / 13.5 ≈ 11.2, so scale
        // ≈ 11.2 * zoom. The scale is never below 1 pixel per block before zoom.
        float maxHorizontal = Math.max(preview.sizeX(), preview.sizeZ());
        float fitWidth = (right - left - 28.0F) / Math.max(1.0F, maxHorizontal * 1.45F);
        float fitHeight = (bottom - top - 24.0F) / Math.max(1.0F, preview.sizeY() + maxHorizontal * 0.55F);
        float scale = Math.max(1.0F, Math.min(fitWidth, fitHeight)) * zoom;

        // Moves the origin to the viewport centre, 12 pixels lower, and forward in depth so blocks
        // draw in front of the panel.
        graphics.pose().translate((left + right) / 2.0F, (top + bottom) / 2.0F + 12.0F, 200.0F);
        // Negative y scale flips the axis, because GUI y grows downward while block y grows
        // upward.
        graphics.pose().scale(scale, -scale, scale);
        graphics.pose().mulPose(Axis.XP.rotationDegrees(pitch));
        graphics.pose().mulPose(Axis.YP.rotationDegrees(yaw));
        // Centring the structure on the origin after the rotations makes it turn about its own
        // middle.
        graphics.pose().translate(-preview.sizeX() / 2.0F, -preview.sizeY() / 2.0F, -preview.sizeZ() / 2.0F);

        // Each block is drawn at its relative position at full brightness with no overlay, so the
        // preview does not depend on world lighting.
        for (MovingStructureData.Entry entry : preview.blocks()) {
            graphics.pose().pushPose();
            graphics.pose().translate(entry.relativePos().getX(), entry.relativePos().getY(), entry.relativePos().getZ());
            minecraft.getBlockRenderer().renderSingleBlock(
                    entry.state(),
                    graphics.pose(),
                    graphics.bufferSource(),
                    LightTexture.FULL_BRIGHT,
                    OverlayTexture.NO_OVERLAY);
            graphics.pose().popPose();
        }

        // Buffered block geometry is flushed while depth testing and the scissor are still on; the
        // GUI state is then restored in reverse order.
        graphics.flush();
        graphics.pose().popPose();
        Lighting.setupForFlatItems();
        RenderSystem.disableDepthTest();
        graphics.disableScissor();
    }

    private void renderSliders(GuiGraphics graphics) {
        int yawY = panelTop + YAW_Y;
        graphics.drawString(font, Component.translatable("gui.oblelix.vanilla_houses.rotate"),
                panelLeft + YAW_X, yawY - 10, 0x303030, false);
        graphics.fill(panelLeft + YAW_X, yawY + 6, panelLeft + YAW_X + YAW_WIDTH, yawY + 9, 0xFF525C66);
        // Maps yaw -180..180 onto the handle range; the default -35 gives (145 / 360) * 296 ≈ 119
        // pixels from the track start.
        int yawHandle = panelLeft + YAW_X + Math.round((yaw + 180.0F) / 360.0F * (YAW_WIDTH - 8));
        graphics.fill(yawHandle, yawY + 2, yawHandle + 8, yawY + 13, 0xFF7A39A8);

        renderVerticalSlider(graphics, panelLeft + 20, pitchNormalized(),
                Component.translatable("gui.oblelix.vanilla_houses.angle"));
        renderVerticalSlider(graphics, panelLeft + PANEL_WIDTH - 32, zoomNormalized(),
                Component.translatable("gui.oblelix.vanilla_houses.zoom"));
        graphics.drawCenteredString(font, Component.literal("+"),
                panelLeft + PANEL_WIDTH - 25, panelTop + SIDE_SLIDER_Y - 12, 0x303030);
        graphics.drawCenteredString(font, Component.literal("−"),
                panelLeft + PANEL_WIDTH - 25, panelTop + SIDE_SLIDER_Y + SIDE_SLIDER_HEIGHT + 3, 0x303030);
    }

    private void renderVerticalSlider(GuiGraphics graphics, int x, float normalized, Component label) {
        graphics.drawCenteredString(font, label, x + 7, panelTop + 49, 0x303030);
        int y = panelTop + SIDE_SLIDER_Y;
        graphics.fill(x + 5, y, x + 8, y + SIDE_SLIDER_HEIGHT, 0xFF525C66);
        // A normalized value of 0 puts the handle at the top and 1 at the bottom of the 132-pixel
        // travel.
        int handle = y + Math.round(normalized * (SIDE_SLIDER_HEIGHT - 8));
        graphics.fill(x + 1, handle, x + 12, handle + 8, 0xFF7A39A8);
    }

    /**
     * Maps pitch -60..60 to 0..1, so the top of the slider is -60.
     */
    private float pitchNormalized() {
        return (pitch + 60.0F) / 120.0F;
    }

    /**
     * Inverts zoom so 2.2 sits at the top, under the "+" label, and 0.45 at the bottom; the
     * default 1.0 gives about 0.686.
     */
    private float zoomNormalized() {
        return (2.2F - zoom) / 1.75F;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            if (inside(mouseX, mouseY, panelLeft + YAW_X, panelTop + YAW_Y, YAW_WIDTH, 16)) {
                draggingSlider = 1;
                updateYaw(mouseX);
                return true;
            }
            if (inside(mouseX, mouseY, panelLeft + 20, panelTop + SIDE_SLIDER_Y, 14, SIDE_SLIDER_HEIGHT)) {
                draggingSlider = 2;
                updatePitch(mouseY);
                return true;
            }
            if (inside(mouseX, mouseY, panelLeft + PANEL_WIDTH - 32, panelTop + SIDE_SLIDER_Y, 14,
                    SIDE_SLIDER_HEIGHT)) {
                draggingSlider = 3;
                updateZoom(mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingSlider == 1) {
            updateYaw(mouseX);
        } else if (draggingSlider == 2) {
            updatePitch(mouseY);
        } else if (draggingSlider == 3) {
            updateZoom(mouseY);
        } else {
            return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        draggingSlider = 0;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Over the viewport each scroll unit changes zoom by 0.1, clamped to the same range as the
        // zoom slider.
        if (inside(mouseX, mouseY, panelLeft + MODEL_LEFT, panelTop + MODEL_TOP,
                MODEL_RIGHT - MODEL_LEFT, MODEL_BOTTOM - MODEL_TOP)) {
            zoom = Mth.clamp(zoom + (float) deltaY * 0.1F, 0.45F, 2.2F);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private void updateYaw(double mouseX) {
        // Subtracting half the 8-pixel handle centres it under the pointer; a pointer at YAW_X + 4
        // + 148 gives 0.5, which is yaw 0.
        double value = (mouseX - panelLeft - YAW_X - 4.0D) / (YAW_WIDTH - 8.0D);
        yaw = (float) (Mth.clamp(value, 0.0D, 1.0D) * 360.0D - 180.0D);
    }

    private void updatePitch(double mouseY) {
        double value = (mouseY - panelTop - SIDE_SLIDER_Y - 4.0D) / (SIDE_SLIDER_HEIGHT - 8.0D);
        pitch = (float) (Mth.clamp(value, 0.0D, 1.0D) * 120.0D - 60.0D);
    }

    private void updateZoom(double mouseY) {
        double value = (mouseY - panelTop - SIDE_SLIDER_Y - 4.0D) / (SIDE_SLIDER_HEIGHT - 8.0D);
        // The zoom slider is inverted: value 0 at the top gives 2.2, and value 1 at the bottom
        // gives 0.45.
        zoom = 2.2F - (float) Mth.clamp(value, 0.0D, 1.0D) * 1.75F;
    }

    /**
     * The edges are half-open, so a point on the right or bottom edge counts as outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private Component displayName(ResourceLocation id) {
        // Uses the selected building's own title whenever the index is in range.
        if (selectedIndex >= 0 && selectedIndex < buildings.size()) {
            return Component.literal(buildings.get(selectedIndex).title());
        }
        String[] parts = id.getPath().split("/");
        String biome = parts.length > 1 ? parts[1] : "village";
        String raw = parts[parts.length - 1];
        raw = raw.replaceFirst("^" + biome + "_", "");
        String number = "";
        int lastUnderscore = raw.lastIndexOf('_');
        if (lastUnderscore >= 0 && raw.substring(lastUnderscore + 1).matches("\\d+")) {
            number = " " + raw.substring(lastUnderscore + 1);
            raw = raw.substring(0, lastUnderscore);
        }

        String biomeName = switch (biome) {
            case "plains" -> "平原";
            case "desert" -> "砂漠";
            case "savanna" -> "サバンナ";
            case "taiga" -> "タイガ";
            case "snowy" -> "雪原";
            default -> biome;
        };
        String houseName = switch (raw) {
            case "accessory" -> "附属建物";
            case "animal_pen" -> "家畜小屋";
            case "armorer", "armorer_house" -> "防具鍛冶屋";
            case "big_house" -> "大きな家";
            case "butcher_shop", "butchers_shop" -> "肉屋";
            case "cartographer", "cartographer_house" -> "製図家の家";
            case "farm" -> "畑";
            case "small_farm" -> "小さな畑";
            case "large_farm" -> "大きな畑";
            case "fisher", "fisher_cottage" -> "釣り人の家";
            case "fletcher_house" -> "矢師の家";
            case "library" -> "図書館";
            case "mason", "masons_house" -> "石工の家";
            case "medium_house" -> "中くらいの家";
            case "meeting_point" -> "集会所";
            case "shepherd", "shepherd_house", "shepherds_house" -> "羊飼いの家";
            case "small_house" -> "小さな家";
            case "stable" -> "厩舎";
            case "tannery" -> "革細工師の家";
            case "temple" -> "教会";
            case "tool_smith" -> "道具鍛冶屋";
            case "weapon_smith", "weaponsmith" -> "武器鍛冶屋";
            default -> raw.replace('_', ' ');
        };
        return Component.literal(biomeName + (id.getPath().contains("/zombie/") ? "・ゾンビ村・" : "・") + houseName + number);
    }

    @Override
    public void onClose() {
        // Goes back to the parent screen instead of closing to the world.
        minecraft.setScreen(parent);
    }
}
