/*
 * Client container screen for the music memory item, with two modes picked by the menu's recording
 * flag. In list mode it draws the stored music entries as a scrollable list; clicks are applied to
 * the menu and sent to the server as update packets, and a double-click renames an entry. In
 * recording mode the player picks MP3 files through a native dialog or by dropping files; each
 * file's duration is read off the render thread, then it is queued as one page in
 * selectedMusicFiles. Confirming a page creates an ActiveMemoryUpload that containerTick streams
 * in fixed-size chunk packets. handleUploadResult then clears pendingUploadId, and until then
 * isUploading blocks new selections and mode switches.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.ObleLixMod;
import com.oblelix.config.CommonConfig;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MusicMemoryMenu;
import com.oblelix.network.MusicMemorySwitchModePacket;
import com.oblelix.network.MusicMemoryUpdatePacket;
import com.oblelix.network.UploadMusicChunkPacket;
import com.oblelix.util.HouseDataFiles;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Screen state lives in instance fields shared by rendering, input handlers and the upload path,
 * so each handler re-checks mode, upload and editor state before acting.
 */
public class MusicMemoryScreen extends AbstractContainerScreen<MusicMemoryMenu> {
    private static final ResourceLocation GUI = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/music_memory_gui.png");
    private static final ResourceLocation RECORD_GUI = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/music_memory_record_gui.png");
    private static final ResourceLocation LIST = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/music_memory_list.png");
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Scrollbar thumb sprites are looked up by sprite id rather than blitted from a texture sheet,
     * so their size comes from the blitSprite call.
     */
    private static final ResourceLocation SCROLLER = ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation SCROLLER_DISABLED = ResourceLocation.parse("container/villager/scroller_disabled");

    /**
     * List geometry is local to the GUI origin; LIST_H equals VISIBLE_ROWS * ROW_H (8 * 20 = 160),
     * so the rows exactly fill the list area.
     */
    private static final int LIST_X = 8;
    private static final int LIST_Y = 34;
    private static final int LIST_W = 142;
    private static final int LIST_H = 160;
    private static final int ROW_H = 20;
    private static final int VISIBLE_ROWS = 8;
    /**
     * The scrollbar starts one pixel right of the list's right edge (LIST_X + LIST_W = 150) and
     * spans the full list height.
     */
    private static final int SCROLL_X = 151;
    private static final int SCROLL_Y = LIST_Y;
    private static final int SCROLL_W = 6;
    private static final int SCROLL_H = LIST_H;
    /**
     * With a 27 px thumb the thumb travels SCROLL_H - THUMB_H = 133 px, the divisor used by both
     * renderScrollBar and setScrollFromMouse.
     */
    private static final int THUMB_H = 27;
    /**
     * The recording panel draws a 152x126 region out of a texture declared as 164x202, so the
     * texture size is passed explicitly to blit.
     */
    private static final int RECORD_GUI_WIDTH = 152;
    private static final int RECORD_GUI_HEIGHT = 126;
    private static final int RECORD_TEXTURE_WIDTH = 164;
    private static final int RECORD_TEXTURE_HEIGHT = 202;
    private static final int RECORD_X = 8;
    private static final int RECORD_Y = 34;
    private static final int RECORD_W = 136;
    private static final int RECORD_H = 84;
    private static final int RECORD_CONFIRM_X = 10;
    private static final int RECORD_CANCEL_X = 124;
    private static final int RECORD_BUTTON_Y = 36;
    private static final int RECORD_PAGE_PREV_X = 48;
    private static final int RECORD_PAGE_NEXT_X = 99;
    private static final int RECORD_PAGE_Y = 36;
    private static final int RECORD_PAGE_BUTTON_W = 9;
    private static final int RECORD_PAGE_BUTTON_H = 18;
    private static final int RECORD_PAGE_TEXT_X = 61;
    private static final int RECORD_PAGE_TEXT_Y = 41;
    private static final int RECORD_PAGE_TEXT_W = 37;
    private static final int RECORD_FILE_X = 15;
    private static final int RECORD_FILE_Y = 66;
    private static final int RECORD_FILE_W = 122;
    private static final int RECORD_DURATION_Y = 78;
    private static final int RECORD_FONT_BUTTON_X = 10;
    private static final int RECORD_FONT_BUTTON_Y = 99;
    private static final int MODE_SWITCH_BUTTON_Y = 8;
    private static final int MODE_SWITCH_ICON_U = 0;
    private static final int MODE_SWITCH_ICON_V = 94;
    /**
     * Chunks are 24576 bytes and at most four are sent per tick; a 100000-byte file gives
     * ceil(100000 / 24576) = 5 chunks, four in the first batch and a 1696-byte fifth one on the
     * next tick.
     */
    private static final int MUSIC_UPLOAD_CHUNK_SIZE = 24576;
    private static final int MUSIC_UPLOAD_CHUNKS_PER_TICK = 4;

    /**
     * Index of the entry shown in the top visible row; clampScroll keeps it within 0..max(0, count
     * - 8).
     */
    private int scrollOffset;
    private boolean draggingScroll;
    private EditBox nameEditor;
    private EditBox recordingNameEditor;
    /**
     * -1 means no list rename is open; isEditing requires both a visible nameEditor and a
     * non-negative index.
     */
    private int editingIndex = -1;
    /**
     * Together with lastCentralClickTime this detects a second click on the same row within 300
     * ms.
     */
    private int lastCentralClickIndex = -1;
    private long lastCentralClickTime;
    /**
     * activeUpload is non-null only while chunks remain to be read and sent; pendingUploadId stays
     * set after the last chunk until handleUploadResult or failUpload clears it.
     */
    private ActiveMemoryUpload activeUpload;
    private UUID pendingUploadId;
    /**
     * Kept so a successful upload can drop the matching file from the selection queue.
     */
    private Path pendingUploadPath;
    /**
     * Analyzed files waiting to be recorded; selectedMusicPage indexes the one shown on the
     * recording panel. Entries are immutable records, so edits replace the element.
     */
    private final List<SelectedMusicFile> selectedMusicFiles = new ArrayList<>();
    /**
     * Normalized paths whose duration analysis is still running, so the same file is not analyzed
     * twice at once.
     */
    private final Set<Path> analyzingMusicPaths = new HashSet<>();
    private int selectedMusicPage;
    /**
     * Page of the previous click on the file name line, used with lastRecordingNameClickTime for
     * double-click detection.
     */
    private int lastRecordingNameClickPage = -1;
    private long lastRecordingNameClickTime;

    public MusicMemoryScreen(MusicMemoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The GUI size is set only here, so panel size and the mode-switch button position follow
        // the mode the menu reports when the screen is constructed.
        this.imageWidth = menu.isRecordingMode() ? RECORD_GUI_WIDTH : 163;
        this.imageHeight = menu.isRecordingMode() ? RECORD_GUI_HEIGHT : 201;
        this.titleLabelX = 8;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        // Created hidden at the origin; startEditing moves it over the clicked row's 106 px wide
        // central column.
        this.nameEditor = new EditBox(this.font, 0, 0, 106, 20, Component.empty());
        this.nameEditor.setMaxLength(128);
        this.nameEditor.setVisible(false);
        this.addRenderableWidget(this.nameEditor);
        // Placed 4 px above the file name text line; startRecordingNameEditing sets its position
        // again before showing it.
        this.recordingNameEditor = new EditBox(this.font, this.leftPos + RECORD_FILE_X, this.topPos + RECORD_FILE_Y - 4, RECORD_FILE_W, 18, Component.empty());
        this.recordingNameEditor.setMaxLength(128);
        this.recordingNameEditor.setVisible(false);
        this.addRenderableWidget(this.recordingNameEditor);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Blending is enabled before the blits so translucent texture pixels mix with what is
        // already drawn.
        RenderSystem.enableBlend();
        if (this.menu.isRecordingMode()) {
            // Recording mode draws only its panel and the mode button, then returns so none of the
            // list is drawn.
            graphics.blit(RECORD_GUI, this.leftPos, this.topPos, 0, 0, RECORD_GUI_WIDTH, RECORD_GUI_HEIGHT,
                    RECORD_TEXTURE_WIDTH, RECORD_TEXTURE_HEIGHT);
            renderRecordingPanel(graphics, mouseX, mouseY);
            renderModeSwitchButton(graphics, mouseX, mouseY);
            return;
        }
        graphics.blit(GUI, this.leftPos, this.topPos, 0, 0,
                this.imageWidth, this.imageHeight, 163, 201);

        List<MusicMemoryItem.MusicEntry> entries = entries();
        // Clamped every frame so the offset stays valid if the entry count dropped since the last
        // frame.
        clampScroll(entries.size());
        int selected = MusicMemoryItem.getSelectedMusic(this.menu.getMemoryStack());
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            int index = scrollOffset + row;
            // Stops early when fewer entries remain than visible rows, leaving the lower rows
            // blank.
            if (index >= entries.size()) break;
            int x = this.leftPos + LIST_X;
            int y = this.topPos + LIST_Y + row * ROW_H;
            // Each row is three parts: an 18 px arrow column at x, a 106 px stretched name
            // background at x + 18, and an 18 px column at x + 124.
            renderMusicDataBackground(graphics, x + 18, y);
            graphics.blit(LIST, x, y, 0, 0, 18, ROW_H, 106, 140);
            graphics.blit(LIST, x + 124, y, 36, 0, 18, ROW_H, 106, 140);
            String name = withoutExtension(entries.get(index).displayName());
            renderMusicName(graphics, name, x, y, index == selected,
                    entries.get(index).fontColor());
            renderRowHoverFrame(graphics, mouseX, mouseY, x, y);
        }
        renderScrollBar(graphics, entries.size());
        renderModeSwitchButton(graphics, mouseX, mouseY);
    }

    /**
     * Places the thumb in proportion to scrollOffset / max; e.g. 20 entries give max 12, and
     * offset 6 puts the thumb at round(6 * 133 / 12) = 67 px. When everything fits, max is 0 and
     * the disabled sprite sits at the top.
     */
    private void renderScrollBar(GuiGraphics graphics, int count) {
        int x = this.leftPos + SCROLL_X;
        int y = this.topPos + SCROLL_Y;
        int max = Math.max(0, count - VISIBLE_ROWS);
        int travel = SCROLL_H - THUMB_H;
        int thumbY = max == 0 ? 0 : Math.round(scrollOffset * (float) travel / max);
        graphics.blitSprite(max > 0 ? SCROLLER : SCROLLER_DISABLED, x, y + thumbY, 0, SCROLL_W, THUMB_H);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Super is not called, so the default title and inventory labels are never drawn; only
        // recording mode draws a label, the stored count against MAX_MUSIC_COUNT.
        if (this.menu.isRecordingMode()) {
            Component capacity = Component.translatable("gui.oblelix.music_memory.capacity_short",
                    MusicMemoryItem.getMusicCount(this.menu.getMemoryStack()),
                    MusicMemoryItem.MAX_MUSIC_COUNT);
            graphics.drawString(this.font, capacity, 8, 6, 0x404040, false);
        }
    }

    /**
     * Draws one of three states: a status message while uploading, when canRecord is false, or
     * when nothing is queued; otherwise the current queued file with its buttons, page counter,
     * name and duration.
     */
    private void renderRecordingPanel(GuiGraphics graphics, int mouseX, int mouseY) {
        boolean full = !MusicMemoryItem.canRecord(this.menu.getMemoryStack());
        int centerX = this.leftPos + RECORD_X + RECORD_W / 2;
        int centerY = this.topPos + RECORD_Y + RECORD_H / 2;
        if (isUploading() || full || selectedMusicFiles.isEmpty()) {
            // Message priority is uploading first, then full, then the prompt to select a file.
            Component text = isUploading()
                    ? Component.translatable("gui.oblelix.music_memory.recording")
                    : full ? Component.translatable("gui.oblelix.music_memory.full")
                    : Component.translatable("gui.oblelix.music_memory.select_file");
            drawCenteredWithoutShadow(graphics, text, centerX, centerY - 4, 0x404040);
        }
        // The click area is tinted only under the same conditions in which a left click there
        // opens the file dialog.
        if (!full && !isUploading() && selectedMusicFiles.isEmpty()
                && inside(mouseX, mouseY, RECORD_X, RECORD_Y, RECORD_W, RECORD_H)) {
            graphics.fill(this.leftPos + RECORD_X, this.topPos + RECORD_Y,
                    this.leftPos + RECORD_X + RECORD_W, this.topPos + RECORD_Y + RECORD_H, 0x3300A0FF);
        }
        if (!full && !isUploading() && !selectedMusicFiles.isEmpty()) {
            // Clamped before reading the page so a shrunken queue cannot leave the index past its
            // end.
            clampSelectedMusicPage();
            SelectedMusicFile selected = currentSelectedMusic();
            int confirmX = this.leftPos + RECORD_CONFIRM_X;
            int cancelX = this.leftPos + RECORD_CANCEL_X;
            int buttonY = this.topPos + RECORD_BUTTON_Y;
            ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, confirmX, buttonY,
                    18, 0);
            ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, cancelX, buttonY,
                    0, 0);
            renderRecordButtonHover(graphics, mouseX, mouseY,
                    RECORD_CONFIRM_X, RECORD_BUTTON_Y);
            renderRecordButtonHover(graphics, mouseX, mouseY,
                    RECORD_CANCEL_X, RECORD_BUTTON_Y);
            renderRecordPageButtons(graphics, mouseX, mouseY);
            renderFontColorButton(graphics, mouseX, mouseY, selected);
            // Page text such as "2/5" is centered in the 37 px box between the two page arrows.
            String page = String.valueOf(selectedMusicPage + 1) + "/" + selectedMusicFiles.size();
            int pageX = this.leftPos + RECORD_PAGE_TEXT_X
                    + (RECORD_PAGE_TEXT_W - this.font.width(page)) / 2;
            graphics.drawString(this.font, page, pageX, this.topPos + RECORD_PAGE_TEXT_Y, 0x404040, false);
            if (selected != null) {
                // While the name editor is open it covers the name line, so the name and duration
                // are not drawn under it.
                if (!isRecordingNameEditing()) {
                    renderScrollingText(graphics, selected.displayName(), this.leftPos + RECORD_FILE_X,
                            this.topPos + RECORD_FILE_Y, RECORD_FILE_W, selected.fontColor());
                    String duration = formatDuration(selected.durationSeconds());
                    drawCenteredWithoutShadow(graphics, Component.literal(duration), centerX,
                            this.topPos + RECORD_DURATION_Y, 0x404040);
                }
            }
        }
    }

    /**
     * The letter "A" is drawn in the file's current font color as a preview of how the name will
     * look.
     */
    private void renderFontColorButton(GuiGraphics graphics, int mouseX, int mouseY,
            SelectedMusicFile selected) {
        if (selected == null) return;
        int x = this.leftPos + RECORD_FONT_BUTTON_X;
        int y = this.topPos + RECORD_FONT_BUTTON_Y;
        ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 36, 0);
        graphics.drawString(this.font, "A", x + 6, y + 5, selected.fontColor(), false);
        renderRecordButtonHover(graphics, mouseX, mouseY, RECORD_FONT_BUTTON_X, RECORD_FONT_BUTTON_Y);
    }

    private void renderModeSwitchButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int localX = modeSwitchButtonX();
        int x = this.leftPos + localX;
        int y = this.topPos + MODE_SWITCH_BUTTON_Y;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, MODE_SWITCH_ICON_U, MODE_SWITCH_ICON_V);
        renderRecordButtonHover(graphics, mouseX, mouseY, localX, MODE_SWITCH_BUTTON_Y);
    }

    /**
     * 22 px in from the right edge: x 141 in list mode (width 163) and 130 in recording mode
     * (width 152).
     */
    private int modeSwitchButtonX() {
        return this.imageWidth - 22;
    }

    private void drawCenteredWithoutShadow(GuiGraphics graphics, Component text, int centerX, int y, int color) {
        graphics.drawString(this.font, text, centerX - this.font.width(text) / 2, y, color, false);
    }

    /**
     * Shows the hover frame for an 18x18 button whose position is given in GUI-local coordinates,
     * the same space inside() checks.
     */
    private void renderRecordButtonHover(GuiGraphics graphics, int mouseX, int mouseY, int x, int y) {
        if (inside(mouseX, mouseY, x, y, 18, 18)) {
            ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, this.leftPos + x, this.topPos + y);
        }
    }

    /**
     * Both page arrows are 9x18 pieces of the button sheet at u 90 and 99, and share one hover
     * overlay at u 108.
     */
    private void renderRecordPageButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int prevX = this.leftPos + RECORD_PAGE_PREV_X;
        int nextX = this.leftPos + RECORD_PAGE_NEXT_X;
        int y = this.topPos + RECORD_PAGE_Y;
        graphics.blit(LIST_BUTTON, prevX, y, 0, 90f, 54f,
                RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        graphics.blit(LIST_BUTTON, nextX, y, 0, 99f, 54f,
                RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (inside(mouseX, mouseY, RECORD_PAGE_PREV_X, RECORD_PAGE_Y,
                RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H)) {
            graphics.blit(LIST_BUTTON, prevX, y, 0, 108f, 54f,
                    RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        if (inside(mouseX, mouseY, RECORD_PAGE_NEXT_X, RECORD_PAGE_Y,
                RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H)) {
            graphics.blit(LIST_BUTTON, nextX, y, 0, 108f, 54f,
                    RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
    }

    /**
     * Text is clipped to the 100 px area from rowX + 21 to rowX + 121. A selected name ping-pongs
     * between left- and right-aligned positions; Math.abs means names shorter than the area move
     * too. E.g. a 140 px name gives distance 40 and one pass of max(5000, 40 * 80) = 5000 ms.
     */
    private void renderMusicName(GuiGraphics graphics, String name, int rowX, int rowY,
            boolean selected, int fontColor) {
        int textLeft = rowX + 21;
        int textRight = rowX + 121;
        int textWidth = this.font.width(name);
        int x = textLeft;
        if (selected) {
            int otherEdge = textRight - textWidth;
            int distance = Math.abs(otherEdge - textLeft);
            if (distance > 0) {
                long oneWayMillis = Math.max(5000L, distance * 80L);
                // phase runs from 0 to 2 over a full round trip; folding values above 1 back as 2
                // - phase makes progress go 0 to 1 and back.
                double phase = (double) (Util.getMillis() % (oneWayMillis * 2L)) / oneWayMillis;
                double progress = phase <= 1.0 ? phase : 2.0 - phase;
                x = Mth.floor(Mth.lerp(progress, textLeft, otherEdge));
            }
        }
        graphics.enableScissor(textLeft, rowY, textRight, rowY + ROW_H);
        graphics.drawString(this.font, name, x, rowY + 6, fontColor, false);
        graphics.disableScissor();
    }

    /**
     * Stretches an 87 px wide source strip to 106 px: the 4 px end caps are copied as-is and only
     * the 79 px middle is stretched to 98 px, so the caps keep their shape.
     */
    private void renderMusicDataBackground(GuiGraphics graphics, int x, int y) {
        int capWidth = 4;
        int sourceWidth = 87;
        int centerSourceWidth = sourceWidth - capWidth * 2;
        int centerDrawWidth = 106 - capWidth * 2;
        graphics.blit(LIST_BUTTON, x, y, capWidth, 20, 0f, 54f,
                capWidth, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        graphics.blit(LIST_BUTTON, x + capWidth, y, centerDrawWidth, 20,
                capWidth, 54f, centerSourceWidth, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        graphics.blit(LIST_BUTTON, x + 106 - capWidth, y, capWidth, 20,
                sourceWidth - capWidth, 54f, capWidth, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
    }

    /**
     * Highlights only the part of the row under the cursor: the upper or lower 10 px half of the
     * arrow column, the central column, or the right column ending at LIST_W.
     */
    private void renderRowHoverFrame(GuiGraphics graphics, int mouseX, int mouseY, int rowX, int rowY) {
        if (mouseY < rowY || mouseY >= rowY + ROW_H) return;
        if (mouseX >= rowX && mouseX < rowX + 18) {
            int halfY = mouseY < rowY + 10 ? rowY : rowY + 10;
            graphics.blit(LIST, rowX, halfY, 18, 0, 18, 10, 106, 140);
        } else if (mouseX >= rowX + 18 && mouseX < rowX + 124) {
            graphics.blit(LIST, rowX + 18, rowY, 0, 20, 106, ROW_H, 106, 140);
        } else if (mouseX >= rowX + 124 && mouseX < rowX + LIST_W) {
            graphics.blit(LIST, rowX + 124, rowY, 54, 0, 18, ROW_H, 106, 140);
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they appear above the widgets and slots.
        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The mode button is checked before anything else and always consumes the click; while
        // uploading no switch packet is sent.
        if (button == 0 && inside(mouseX, mouseY, modeSwitchButtonX(), MODE_SWITCH_BUTTON_Y, 18, 18)) {
            if (!isUploading()) {
                PacketDistributor.sendToServer(new MusicMemorySwitchModePacket(
                        this.menu.containerId, !this.menu.isRecordingMode()));
                HouseButtonSounds.playClick(this.minecraft);
            }
            return true;
        }
        if (this.menu.isRecordingMode()) {
            // Clicks inside the open name editor go to it; any other click commits the edit first
            // and is then handled normally.
            if (isRecordingNameEditing() && recordingNameEditor.isMouseOver(mouseX, mouseY)) {
                return super.mouseClicked(mouseX, mouseY, button);
            }
            if (isRecordingNameEditing()) {
                commitRecordingNameEditing();
            }
            // Right-clicking the font button cycles the color backwards; the left-click branch
            // below cycles it forwards.
            if (button == 1 && !isUploading() && MusicMemoryItem.canRecord(this.menu.getMemoryStack())
                    && !selectedMusicFiles.isEmpty()
                    && inside(mouseX, mouseY, RECORD_FONT_BUTTON_X, RECORD_FONT_BUTTON_Y, 18, 18)) {
                cycleRecordingFontColor(true);
                HouseButtonSounds.playClick(this.minecraft);
                return true;
            }
            if (button == 0 && !isUploading() && MusicMemoryItem.canRecord(this.menu.getMemoryStack())) {
                if (selectedMusicFiles.isEmpty()) {
                    if (inside(mouseX, mouseY, RECORD_X, RECORD_Y, RECORD_W, RECORD_H)) {
                        openMusicFileDialog();
                        return true;
                    }
                } else {
                    // Only the 10 px tall name line counts here. A second click on the same page
                    // within 300 ms opens the editor, and single clicks are still consumed.
                    if (inside(mouseX, mouseY, RECORD_FILE_X, RECORD_FILE_Y,
                            RECORD_FILE_W, 10)) {
                        long now = Util.getMillis();
                        boolean doubleClick = selectedMusicPage == lastRecordingNameClickPage
                                && now - lastRecordingNameClickTime <= 300L;
                        lastRecordingNameClickPage = selectedMusicPage;
                        lastRecordingNameClickTime = now;
                        if (doubleClick) {
                            startRecordingNameEditing();
                        }
                        return true;
                    }
                    if (inside(mouseX, mouseY, RECORD_FONT_BUTTON_X,
                            RECORD_FONT_BUTTON_Y, 18, 18)) {
                        cycleRecordingFontColor(false);
                        HouseButtonSounds.playClick(this.minecraft);
                        return true;
                    }
                    if (inside(mouseX, mouseY, RECORD_CONFIRM_X, RECORD_BUTTON_Y, 18, 18)) {
                        uploadCurrentSelection();
                        HouseButtonSounds.playClick(this.minecraft);
                        return true;
                    }
                    if (inside(mouseX, mouseY, RECORD_CANCEL_X, RECORD_BUTTON_Y, 18, 18)) {
                        removeCurrentSelection();
                        HouseButtonSounds.playClick(this.minecraft);
                        return true;
                    }
                    if (inside(mouseX, mouseY, RECORD_PAGE_PREV_X,
                            RECORD_PAGE_Y, RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H)) {
                        changeSelectedMusicPage(-1);
                        HouseButtonSounds.playClick(this.minecraft);
                        return true;
                    }
                    if (inside(mouseX, mouseY, RECORD_PAGE_NEXT_X,
                            RECORD_PAGE_Y, RECORD_PAGE_BUTTON_W, RECORD_PAGE_BUTTON_H)) {
                        changeSelectedMusicPage(1);
                        HouseButtonSounds.playClick(this.minecraft);
                        return true;
                    }
                }
            }
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // List mode reacts only to the left button; other buttons go to the default container
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        if (isEditing() && nameEditor.isMouseOver(mouseX, mouseY)) return super.mouseClicked(mouseX, mouseY, button);
        if (isEditing()) cancelEditing();

        int count = entries().size();
        // A scrollbar click starts dragging only when the list overflows, and jumps the thumb to
        // the cursor right away.
        if (inside(mouseX, mouseY, SCROLL_X, SCROLL_Y, SCROLL_W, SCROLL_H) && count > VISIBLE_ROWS) {
            draggingScroll = true;
            setScrollFromMouse(mouseY, count);
            return true;
        }
        if (!inside(mouseX, mouseY, LIST_X, LIST_Y, LIST_W, LIST_H)) return super.mouseClicked(mouseX, mouseY, button);

        // Converted to list-local coordinates; e.g. rowY 45 is row 45 / 20 = 2, so with
        // scrollOffset 3 the index is 5.
        int rowX = ((int) mouseX - this.leftPos - LIST_X);
        int rowY = (int) mouseY - this.topPos - LIST_Y;
        int index = scrollOffset + rowY / ROW_H;
        // Clicks on empty rows below the last entry are consumed without an action.
        if (index < 0 || index >= count) return true;
        int action;
        if (rowX < 18) {
            // upper half of the left arrow column moves up, lower half moves down
            action = ((rowY % ROW_H) < 10) ? 0 : 1;
        } else if (rowX < 124) {
            // The central column applies action 2 locally and on the server first; a double-click
            // then opens the rename editor on that row.
            long now = Util.getMillis();
            boolean doubleClick = index == lastCentralClickIndex
                    && now - lastCentralClickTime <= 300L;
            lastCentralClickIndex = index;
            lastCentralClickTime = now;
            action = 2;
            this.menu.apply(action, index);
            PacketDistributor.sendToServer(new MusicMemoryUpdatePacket(this.menu.containerId, action, index));
            HouseButtonSounds.playClick(this.minecraft);
            if (doubleClick) {
                startEditing(index);
            }
            return true;
        } else {
            action = 3;
        }
        // The action is applied to the client menu at once and sent to the server with the same
        // action and index.
        this.menu.apply(action, index);
        PacketDistributor.sendToServer(new MusicMemoryUpdatePacket(this.menu.containerId, action, index));
        HouseButtonSounds.playClick(this.minecraft);
        // Re-clamped because the action may have changed the entry count.
        clampScroll(entries().size());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an editor is open, Enter commits, Escape cancels instead of closing the screen,
        // and every other key is swallowed while the editor can take input, so typing never
        // reaches the container screen's own key handling.
        if (isRecordingNameEditing()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitRecordingNameEditing();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelRecordingNameEditing();
                return true;
            }
            if (recordingNameEditor.keyPressed(keyCode, scanCode, modifiers)
                    || recordingNameEditor.canConsumeInput()) {
                return true;
            }
        }
        if (isEditing()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                commitEditing();
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                cancelEditing();
                return true;
            }
            if (nameEditor.keyPressed(keyCode, scanCode, modifiers)
                    || nameEditor.canConsumeInput()) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Prefills the current file's display name, selects all of it (highlight at 0, cursor at the
     * end) and gives the editor focus.
     */
    private void startRecordingNameEditing() {
        SelectedMusicFile selected = currentSelectedMusic();
        if (selected == null || recordingNameEditor == null) return;
        recordingNameEditor.setX(this.leftPos + RECORD_FILE_X);
        recordingNameEditor.setY(this.topPos + RECORD_FILE_Y - 4);
        recordingNameEditor.setValue(selected.displayName());
        recordingNameEditor.setVisible(true);
        recordingNameEditor.setFocused(true);
        recordingNameEditor.setHighlightPos(0);
        recordingNameEditor.setCursorPosition(recordingNameEditor.getValue().length());
        setFocused(recordingNameEditor);
    }

    /**
     * Blank names after trimming fall back to the file name without its extension; the record is
     * rebuilt with the new name at the current page.
     */
    private void commitRecordingNameEditing() {
        if (!isRecordingNameEditing()) return;
        SelectedMusicFile selected = currentSelectedMusic();
        if (selected != null) {
            String name = recordingNameEditor.getValue().trim();
            if (name.isEmpty()) {
                name = withoutExtension(selected.fileName());
            }
            selectedMusicFiles.set(selectedMusicPage, new SelectedMusicFile(
                    selected.path(), selected.fileName(), name,
                    selected.durationSeconds(), selected.fontColor()));
        }
        cancelRecordingNameEditing();
    }

    private void cancelRecordingNameEditing() {
        if (recordingNameEditor != null) {
            recordingNameEditor.setFocused(false);
            recordingNameEditor.setVisible(false);
        }
        // Focus is cleared so later key presses go back to normal screen handling.
        setFocused(null);
    }

    private boolean isRecordingNameEditing() {
        return recordingNameEditor != null && recordingNameEditor.visible;
    }

    /**
     * true steps to the previous font color, false to the next; the immutable record is replaced
     * at the current page.
     */
    private void cycleRecordingFontColor(boolean reverse) {
        SelectedMusicFile selected = currentSelectedMusic();
        if (selected == null) return;
        selectedMusicFiles.set(selectedMusicPage, new SelectedMusicFile(
                selected.path(), selected.fileName(), selected.displayName(),
                selected.durationSeconds(),
                reverse ? MusicMemoryItem.previousFontColor(selected.fontColor())
                        : MusicMemoryItem.nextFontColor(selected.fontColor())));
    }

    /**
     * Opens only for an existing entry whose row is visible, since the editor is placed over that
     * row's screen position.
     */
    private void startEditing(int index) {
        List<MusicMemoryItem.MusicEntry> entries = entries();
        if (index < 0 || index >= entries.size() || nameEditor == null) return;
        int visibleRow = index - scrollOffset;
        if (visibleRow < 0 || visibleRow >= VISIBLE_ROWS) return;
        editingIndex = index;
        nameEditor.setX(this.leftPos + LIST_X + 18);
        nameEditor.setY(this.topPos + LIST_Y + visibleRow * ROW_H);
        nameEditor.setValue(entries.get(index).displayName());
        nameEditor.setVisible(true);
        nameEditor.setFocused(true);
        nameEditor.setHighlightPos(0);
        nameEditor.setCursorPosition(nameEditor.getValue().length());
        setFocused(nameEditor);
    }

    /**
     * The name is applied locally and then sent as a rename packet; unlike the recording name it
     * is not trimmed here.
     */
    private void commitEditing() {
        if (!isEditing()) return;
        String name = nameEditor.getValue();
        this.menu.rename(editingIndex, name);
        PacketDistributor.sendToServer(MusicMemoryUpdatePacket.rename(this.menu.containerId, editingIndex, name));
        cancelEditing();
    }

    private void cancelEditing() {
        if (nameEditor != null) {
            nameEditor.setFocused(false);
            nameEditor.setVisible(false);
        }
        editingIndex = -1;
        setFocused(null);
    }

    private boolean isEditing() {
        return nameEditor != null && nameEditor.visible && editingIndex >= 0;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only a drag that began on the scrollbar moves the list; the flag is cleared on any
        // button release.
        if (draggingScroll && button == 0) {
            setScrollFromMouse(mouseY, entries().size());
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        draggingScroll = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // In recording mode the wheel turns pages over the record area; -signum(delta) makes an
        // upward scroll (positive delta) go to the previous page.
        if (this.menu.isRecordingMode()) {
            if (isRecordingNameEditing()) {
                commitRecordingNameEditing();
            }
            if (!isUploading() && !selectedMusicFiles.isEmpty()
                    && inside(mouseX, mouseY, RECORD_X, RECORD_Y, RECORD_W, RECORD_H)) {
                changeSelectedMusicPage(-(int) Math.signum(delta));
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
        }
        if (isEditing()) cancelEditing();
        int max = Math.max(0, entries().size() - VISIBLE_ROWS);
        if (max <= 0) return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
        // Moves one row per wheel event however large delta is, clamped to 0..max.
        scrollOffset = Mth.clamp(scrollOffset - (int) Math.signum(delta), 0, max);
        return true;
    }

    /**
     * Centers the thumb on the cursor; e.g. with 20 entries (max 12) and the cursor 80 px below
     * the track top, local is 80 - 13.5 = 66.5 and the offset is round(66.5 * 12 / 133) = 6.
     */
    private void setScrollFromMouse(double mouseY, int count) {
        int max = Math.max(0, count - VISIBLE_ROWS);
        double local = mouseY - (this.topPos + SCROLL_Y) - THUMB_H / 2.0;
        scrollOffset = Mth.clamp((int) Math.round(local * max / (SCROLL_H - THUMB_H)), 0, max);
    }

    private void clampScroll(int count) {
        scrollOffset = Mth.clamp(scrollOffset, 0, Math.max(0, count - VISIBLE_ROWS));
    }

    /**
     * Read from the menu's item stack on every call, so it reflects local menu changes
     * immediately.
     */
    private List<MusicMemoryItem.MusicEntry> entries() {
        return MusicMemoryItem.getMusicEntries(this.menu.getMemoryStack());
    }

    /**
     * Cuts at the last dot only when it is not the first character: "song.mp3" gives "song",
     * "a.b.mp3" gives "a.b", ".mp3" stays whole and null gives "".
     */
    private String withoutExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Tests a GUI-local rectangle with inclusive left/top and exclusive right/bottom edges.
     */
    private boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        double localX = mouseX - this.leftPos;
        double localY = mouseY - this.topPos;
        return localX >= x && localX < x + width && localY >= y && localY < y + height;
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (this.menu.isRecordingMode()) {
            // Chunks are sent only while the menu reports recording mode, at most four per tick.
            sendUploadChunks();
        }
    }

    @Override
    public void removed() {
        // Closes the file stream when the screen goes away.
        if (activeUpload != null) {
            activeUpload.close();
            activeUpload = null;
        }
        super.removed();
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        // Dropped files join the recording queue only in recording mode; in list mode the drop
        // goes to default handling.
        if (this.menu.isRecordingMode() && paths != null && !paths.isEmpty()) {
            selectMusicFiles(paths);
            return;
        }
        super.onFilesDrop(paths);
    }

    private boolean isUploading() {
        // True from the start of an upload until the server result arrives or the upload fails,
        // not just while chunks are being sent.
        return activeUpload != null || pendingUploadId != null;
    }

    private void openMusicFileDialog() {
        // The filter pattern is allocated on the LWJGL memory stack, which is released when the
        // try block ends. Any failure, including one thrown by the native dialog, only shows a
        // message.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer filters = stack.mallocPointer(1);
            filters.put(stack.UTF8("*.mp3"));
            filters.flip();
            String selected = TinyFileDialogs.tinyfd_openFileDialog(
                    "Select Music", defaultMusicDirectory(), filters, "MP3", true);
            if (selected == null || selected.isBlank()) {
                return;
            }
            selectMusicFiles(parseMusicDialogResult(selected));
        } catch (Throwable exception) {
            showMessage("message.oblelix.music_memory.file_dialog_failed");
        }
    }

    /**
     * With multiple selection the dialog result joins paths with '|'. If the first part is a
     * directory the rest are resolved as names inside it, e.g. "/m|a.mp3|b.mp3" gives /m/a.mp3 and
     * /m/b.mp3; otherwise every non-blank part is a full path.
     */
    private static List<Path> parseMusicDialogResult(String selected) {
        List<Path> paths = new ArrayList<>();
        String[] parts = selected.split("\\|");
        if (parts.length == 1) {
            paths.add(Path.of(selected));
            return paths;
        }
        Path first = Path.of(parts[0]);
        if (Files.isDirectory(first)) {
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].isBlank()) {
                    paths.add(first.resolve(parts[i]));
                }
            }
        } else {
            for (String part : parts) {
                if (!part.isBlank()) {
                    paths.add(Path.of(part));
                }
            }
        }
        return paths;
    }

    private void selectMusicFiles(List<Path> paths) {
        // Ignored during an upload; files past the free storage capacity are dropped.
        if (paths == null || paths.isEmpty() || isUploading()) {
            return;
        }
        for (Path path : paths) {
            if (selectedMusicFiles.size() >= remainingSelectionCapacity()) {
                break;
            }
            addSelectedMusicPath(path);
        }
        clampSelectedMusicPage();
    }

    /**
     * Folders are walked recursively and each .mp3 file found is added by calling this method
     * again. For a file, the return value means analysis was started, not that the file was
     * queued; the queueing happens later on the client thread.
     */
    private boolean addSelectedMusicPath(Path path) {
        if (path == null || selectedMusicFiles.size() >= remainingSelectionCapacity()) {
            return false;
        }
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                files.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString()
                                .toLowerCase(Locale.ROOT).endsWith(".mp3"))
                        .forEach(file -> {
                            if (selectedMusicFiles.size() < remainingSelectionCapacity()) {
                                addSelectedMusicPath(file);
                            }
                        });
            } catch (IOException | UncheckedIOException exception) {
                showMessage("message.oblelix.music_memory.upload_failed");
            }
            return true;
        }
        // Paths are made absolute and normalized so the same file reached through different paths
        // counts as a duplicate.
        Path absolute = path.toAbsolutePath().normalize();
        Path namePath = absolute.getFileName();
        String fileName = namePath == null ? "" : namePath.toString();
        if (!fileName.toLowerCase(Locale.ROOT).endsWith(".mp3")
                || !Files.isRegularFile(absolute)) {
            showMessage("message.oblelix.music_memory.unsupported_file");
            return false;
        }
        if (selectedMusicFiles.stream().anyMatch(selected -> selected.path().equals(absolute))) {
            return false;
        }
        try {
            long size = Files.size(absolute);
            // Empty files and files over the upload packet's byte limit are rejected before any
            // analysis.
            if (size <= 0 || size > UploadMusicChunkPacket.MAX_FILE_BYTES) {
                showMessage("message.oblelix.music_memory.upload_failed");
                return false;
            }
            // add returns false when this path is already being analyzed, so the second request is
            // dropped.
            if (!analyzingMusicPaths.add(absolute)) {
                return false;
            }
            showMessage("message.oblelix.music_memory.analyzing");
            // duration is read off the render thread; Long.MIN_VALUE marks a failed analysis
            CompletableFuture.supplyAsync(() -> {
                try {
                    return HouseDataFiles.readMp3DurationSeconds(absolute);
                } catch (Throwable error) {
                    ObleLixMod.LOGGER.warn("Failed to analyze music file {}", absolute, error);
                    return Long.MIN_VALUE;
                }
            }).exceptionally(failure -> {
                ObleLixMod.LOGGER.warn("Music file analysis task failed for {}", absolute, failure);
                return Long.MIN_VALUE;
            }).thenAccept(duration -> minecraft.execute(() -> {
                analyzingMusicPaths.remove(absolute);
                if (duration == Long.MIN_VALUE) {
                    showMessage("message.oblelix.music_memory.upload_failed");
                    return;
                }
                // A duration equal to the configured maximum is already rejected, and the message
                // shows that maximum in m:ss.
                if (duration < 0
                        || duration >= CommonConfig.MAX_MP3_DURATION_SECONDS.get()) {
                    showMessage(Component.translatable(
                            "message.oblelix.music_memory.too_long",
                            formatDuration(CommonConfig.MAX_MP3_DURATION_SECONDS.get())));
                    return;
                }
                // Capacity and duplicates are checked again because the queue may have changed
                // while the analysis ran.
                if (selectedMusicFiles.size() < remainingSelectionCapacity()
                        && selectedMusicFiles.stream()
                        .noneMatch(selected -> selected.path().equals(absolute))) {
                    selectedMusicFiles.add(new SelectedMusicFile(
                            absolute, fileName, withoutExtension(fileName),
                            duration, MusicMemoryItem.DEFAULT_FONT_COLOR));
                    clampSelectedMusicPage();
                }
            }));
            return true;
        } catch (IOException exception) {
            showMessage("message.oblelix.music_memory.upload_failed");
            return false;
        }
    }

    /**
     * Size and chunk count are taken when the upload starts; ceil(size / 24576) via integer math.
     * pendingUploadId is set before the stream is opened, so failUpload can clear it if opening
     * throws. The first batch is sent at once instead of waiting for the next tick.
     */
    private void uploadCurrentSelection() {
        SelectedMusicFile selected = currentSelectedMusic();
        if (selected == null || isUploading()
                || !MusicMemoryItem.canRecord(this.menu.getMemoryStack())) {
            return;
        }
        try {
            long size = Files.size(selected.path());
            int totalChunks = (int) ((size + MUSIC_UPLOAD_CHUNK_SIZE - 1)
                    / MUSIC_UPLOAD_CHUNK_SIZE);
            UUID uploadId = UUID.randomUUID();
            pendingUploadId = uploadId;
            pendingUploadPath = selected.path();
            activeUpload = new ActiveMemoryUpload(
                    selected.displayName(), selected.fileName(), selected.fontColor(),
                    uploadId, totalChunks, Files.newInputStream(selected.path()));
            showMessage("message.oblelix.music_memory.uploading");
            sendUploadChunks();
        } catch (IOException exception) {
            failUpload();
        }
    }

    /**
     * Free storage slots: MAX_MUSIC_COUNT minus the stored count, never below 0.
     */
    private int remainingSelectionCapacity() {
        return Math.max(0, MusicMemoryItem.MAX_MUSIC_COUNT
                - MusicMemoryItem.getMusicCount(this.menu.getMemoryStack()));
    }

    private SelectedMusicFile currentSelectedMusic() {
        if (selectedMusicFiles.isEmpty()) {
            return null;
        }
        clampSelectedMusicPage();
        return selectedMusicFiles.get(selectedMusicPage);
    }

    /**
     * After removing the last page the clamp moves the view to the new last page.
     */
    private void removeCurrentSelection() {
        if (selectedMusicFiles.isEmpty()) {
            return;
        }
        clampSelectedMusicPage();
        selectedMusicFiles.remove(selectedMusicPage);
        clampSelectedMusicPage();
    }

    private void changeSelectedMusicPage(int delta) {
        // Paging stops at both ends; with one file or none there is nothing to change.
        if (selectedMusicFiles.size() <= 1) {
            return;
        }
        selectedMusicPage = Mth.clamp(selectedMusicPage + delta,
                0, selectedMusicFiles.size() - 1);
    }

    private void clampSelectedMusicPage() {
        selectedMusicPage = Mth.clamp(selectedMusicPage, 0,
                Math.max(0, selectedMusicFiles.size() - 1));
    }

    /**
     * Each chunk fills the buffer with repeated reads, because read may return fewer bytes than
     * asked. Reaching totalChunks closes the stream and clears activeUpload, but pendingUploadId
     * stays set until the server replies.
     */
    private void sendUploadChunks() {
        if (activeUpload == null) return;
        try {
            for (int sent = 0; sent < MUSIC_UPLOAD_CHUNKS_PER_TICK && activeUpload != null; sent++) {
                ActiveMemoryUpload upload = activeUpload;
                int offset = 0;
                while (offset < upload.buffer.length) {
                    int read = upload.input.read(upload.buffer, offset,
                            upload.buffer.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
                // No bytes before totalChunks was reached means the file ended early, and the
                // upload is failed.
                if (offset <= 0) {
                    failUpload();
                    return;
                }
                // The shared buffer is refilled for the next chunk, so each packet gets its own
                // copy; the last short chunk is cut to its length.
                byte[] data = offset == upload.buffer.length ? upload.buffer.clone()
                        : Arrays.copyOf(upload.buffer, offset);
                int chunkIndex = upload.nextChunkIndex++;
                PacketDistributor.sendToServer(new UploadMusicChunkPacket(
                        this.menu.containerId, upload.uploadId,
                        upload.displayName, upload.fileName, upload.fontColor,
                        chunkIndex, upload.totalChunks, data));
                if (upload.nextChunkIndex >= upload.totalChunks) {
                    upload.close();
                    activeUpload = null;
                }
            }
        } catch (IOException exception) {
            failUpload();
        }
    }

    /**
     * Clears both upload flags so recording controls work again.
     */
    private void failUpload() {
        if (activeUpload != null) {
            activeUpload.close();
            activeUpload = null;
        }
        pendingUploadId = null;
        pendingUploadPath = null;
        showMessage("message.oblelix.music_memory.upload_failed");
    }

    /**
     * Results are ignored unless this screen is open and the id matches the current pending
     * upload, so replies to earlier uploads are dropped. On success the uploaded file leaves the
     * queue.
     */
    public static void handleUploadResult(UUID uploadId, boolean success) {
        if (!(Minecraft.getInstance().screen instanceof MusicMemoryScreen screen)
                || screen.pendingUploadId == null
                || !screen.pendingUploadId.equals(uploadId)) {
            return;
        }
        screen.pendingUploadId = null;
        if (screen.activeUpload != null) {
            screen.activeUpload.close();
            screen.activeUpload = null;
        }
        if (success && screen.pendingUploadPath != null) {
            Path completedPath = screen.pendingUploadPath;
            screen.selectedMusicFiles.removeIf(selected -> selected.path()
                    .equals(completedPath));
            screen.clampSelectedMusicPage();
        }
        screen.pendingUploadPath = null;
        screen.showMessage(success ? "message.oblelix.music_memory.recorded"
                : "message.oblelix.music_memory.upload_failed");
    }

    private void showMessage(String translationKey) {
        showMessage(Component.translatable(translationKey));
    }

    /**
     * Sent to the action bar overlay rather than chat; nothing is shown without a player.
     */
    private void showMessage(Component message) {
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(message, true);
        }
    }

    /**
     * Starts the dialog in the home folder's Music directory when it exists, otherwise in the home
     * folder itself.
     */
    private static String defaultMusicDirectory() {
        Path music = Path.of(System.getProperty("user.home", ""), "Music");
        return Files.isDirectory(music) ? music.toString() : System.getProperty("user.home", "");
    }

    /**
     * Minutes are not rolled into hours: 125 gives "2:05" and 3725 gives "62:05".
     */
    private static String formatDuration(long durationSeconds) {
        return String.format(Locale.ROOT, "%d:%02d",
                durationSeconds / 60, durationSeconds % 60);
    }

    /**
     * Text that fits is centered; longer text holds at the start, scrolls to the end, holds and
     * scrolls back. Steps are 50 ms, so an overflow of 30 px gives 60 steps per pass and a cycle
     * of 36 + 120 = 156 steps (7.8 s).
     */
    private void renderScrollingText(GuiGraphics graphics, String text, int x, int y, int width, int color) {
        int textWidth = this.font.width(text);
        if (textWidth <= width) {
            graphics.drawString(this.font, text, x + (width - textWidth) / 2, y, color, false);
            return;
        }
        int overflow = textWidth - width;
        int holdTicks = 18;
        int travelTicks = Math.max(overflow * 2, 1);
        int cycle = holdTicks * 2 + travelTicks * 2;
        int tick = (int) ((System.currentTimeMillis() / 50L) % cycle);
        int offset;
        if (tick < holdTicks) {
            offset = 0;
        } else if ((tick -= holdTicks) < travelTicks) {
            offset = Math.min(overflow, tick * overflow / travelTicks);
        } else if ((tick -= travelTicks) < holdTicks) {
            offset = overflow;
        } else {
            tick -= holdTicks;
            offset = Math.max(0, overflow - tick * overflow / travelTicks);
        }
        graphics.enableScissor(x, y, x + width, y + this.font.lineHeight);
        graphics.drawString(this.font, text, x - offset, y, color, false);
        graphics.disableScissor();
    }

    /**
     * Immutable queue entry; durationSeconds comes from the analysis and fontColor starts at the
     * item's default.
     */
    private record SelectedMusicFile(Path path, String fileName, String displayName,
                                     long durationSeconds, int fontColor) {
    }

    /**
     * Owns the open file stream, which close releases, and the buffer reused for every chunk of
     * one upload.
     */
    private static final class ActiveMemoryUpload {
        private final String displayName;
        private final String fileName;
        private final int fontColor;
        private final UUID uploadId;
        private final int totalChunks;
        private final InputStream input;
        private final byte[] buffer = new byte[MUSIC_UPLOAD_CHUNK_SIZE];
        /**
         * Index of the next chunk to send; the upload is complete when it reaches totalChunks.
         */
        private int nextChunkIndex;

        private ActiveMemoryUpload(String displayName, String fileName, int fontColor,
                UUID uploadId, int totalChunks, InputStream input) {
            this.displayName = displayName;
            this.fileName = fileName;
            this.fontColor = fontColor;
            this.uploadId = uploadId;
            this.totalChunks = totalChunks;
            this.input = input;
        }

        /**
         * Close errors are swallowed because the upload is finished or being abandoned either way.
         */
        private void close() {
            try {
                input.close();
            } catch (IOException ignored) {
            }
        }
    }
}
