package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix",
            "textures/gui/list_button.png");
    private static final ResourceLocation MUSIC_MEMORY_LIST = ResourceLocation.fromNamespaceAndPath("oblelix",
            "textures/gui/music_memory_list.png");
    private static final ResourceLocation VILLAGER_SCROLLER = ResourceLocation.parse("container/villager/scroller");

    /**
     * Index of the first visible list row. Each frame it is clamped to 0..max(0, entries - 9)
     * before rows are read.
     */
    private int djScrollOffset;
    /**
     * Which setting slider is shown: 1 volume, 2 hearing range, 3 selected track volume. Any other
     * value shows no slider.
     */
    private int activeDjSettingSlider;

    private void renderCreeperDamageButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = leftPos + 61;
        int top = topPos + 44;
        guiGraphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 54.0F, 88, 20, 256, 128);
        // Hit box is given relative to leftPos/topPos as x, y, width, height, the same offsets
        // used for left and top above.
        if (inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 74.0F, 88, 20, 256, 128);
        }
        // Data slot 1 equal to 1 means creeper damage is on. Every other value reads as off.
        Component text = Component.translatable(menu.getData(1) == 1
                ? "gui.oblelix.creeper_house.damage_on"
                : "gui.oblelix.creeper_house.damage_off");
        guiGraphics.drawCenteredString(font, text, left + 44, top + 6, 0xFFFFFF);
    }

    private void renderDjHouseControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        List<MusicMemoryItem.MusicEntry> entries = getDjMusicEntries();
        int maxOffset = Math.max(0, entries.size() - 9);
        // The memory item can change or shrink between frames, so the offset is re-clamped here
        // before any entries.get(index). With 12 entries the offset stays within 0..3.
        djScrollOffset = Math.max(0, Math.min(djScrollOffset, maxOffset));
        renderDjPlaybackStatus(guiGraphics);
        renderDjSettingControls(guiGraphics, mouseX, mouseY);
        renderDjButtons(guiGraphics, mouseX, mouseY);
        renderDjScroller(guiGraphics, entries.size());

        menu.getMachineContainer().getItem(1);
        DjMusicPlayer.PlaybackStatus playbackStatus = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
        boolean activelyPlaying = DjMusicPlayer.isPlaying(djPlaybackKey());
        int playingIndex = -1;
        // playingIndex stays -1 when nothing is playing or no entry's file name matches. Only the
        // first matching entry is marked.
        if (activelyPlaying && playbackStatus != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).fileName().equals(playbackStatus.fileName()))  {
                    playingIndex = i;
                    break;
                }
            }
        }
        // Non-negative because the offset was clamped above. This shows at most 9 rows.
        int visibleRows = Math.min(9, entries.size() - djScrollOffset);
        for (int row = 0; row < visibleRows; row++) {
            int x = leftPos + 8;
            int y = topPos + 14 + row * 20;
            int index = djScrollOffset + row;
            boolean hovered = inside(mouseX, mouseY, new int[]{8, 14 + row * 20, 106, 20});
            MusicMemoryItem.MusicEntry entry = entries.get(index);
            boolean playing = index == playingIndex;
            renderDjListRow(guiGraphics, x, y, hovered);
            renderDjListRowText(guiGraphics, entry, x, y, playing);
            if (playing) {
                ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x + 1, y + 1, 18, 0);
            }
        }
    }

    private void renderDjButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Five buttons spaced 24 px apart from x 149, in the order shuffle, icon, play, icon,
        // repeat.
        for (int index = 0; index < 5; index++) {
            int x = leftPos + 149 + index * 24;
            int y = topPos + 85;
            if (index == 0) {
                renderDjShuffleButton(guiGraphics, mouseX, mouseY, x, y);
            } else if (index == 1) {
                renderDjIconButton(guiGraphics, mouseX, mouseY, x, y, 36, 36);
            } else if (index == 2) {
                renderDjPlayButton(guiGraphics, mouseX, mouseY, x, y);
            } else if (index == 3) {
                renderDjIconButton(guiGraphics, mouseX, mouseY, x, y, 54, 36);
            } else if (index == 4) {
                renderDjRepeatButton(guiGraphics, mouseX, mouseY, x, y);
            } else {
                ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 0);
            }
        }
    }

    private void renderDjSettingControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderDjSettingButton(guiGraphics, mouseX, mouseY, 125, 108, activeDjSettingSlider == 1);
        renderDjTrackVolumeButton(guiGraphics, mouseX, mouseY);
        // The music-player variant swaps the hearing-range button for a priority toggle that reads
        // data slot 3.
        if (!menu.isMusicPlayer()) {
            renderDjSettingButton(guiGraphics, mouseX, mouseY, 268, 90, activeDjSettingSlider == 2);
        } else {
            renderMusicPlayerPriorityButton(guiGraphics, mouseX, mouseY);
        }
        renderDjSettingSlider(guiGraphics);
    }

    private void renderDjTrackVolumeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = leftPos + 125;
        int top = topPos + 33;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, left, top, 108, 18);
        guiGraphics.drawString(font, "M", left + 6, top + 5, 0x404040, false);
        if (activeDjSettingSlider == 3) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, left, top, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, left, top);
    }

    private void renderMusicPlayerPriorityButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 269;
        int y = topPos + 85;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 36, 0);
        if (menu.getData(3) == 1) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    private void renderSpeakerHouseControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderSpeakerSettingButton(guiGraphics, mouseX, mouseY, 88, 108, activeDjSettingSlider == 1);
        renderSpeakerSettingButton(guiGraphics, mouseX, mouseY, 112, 90, activeDjSettingSlider == 2);
        renderDjSettingSlider(guiGraphics);
    }

    private void renderDjSettingButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int iconU, boolean active) {
        int left = leftPos + x;
        int top = topPos + 9;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, left, top, iconU, 18);
        if (active) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, left, top, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, left, top);
    }

    private void renderSpeakerSettingButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int iconU, boolean active) {
        int left = leftPos + x;
        int top = topPos + 23;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, left, top, iconU, 18);
        if (active) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, left, top, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, left, top);
    }

    private void renderDjSettingSlider(GuiGraphics guiGraphics) {
        int sliderX = leftPos + settingSliderX();
        int sliderY = topPos + settingSliderY();
        int sliderWidth = settingSliderWidth();
        if (activeDjSettingSlider == 1) {
            int value = getDjVolumePercent();
            // Locale.ROOT keeps the decimal point a dot whatever the client locale is.
            String amount = String.format(Locale.ROOT, "%.2f", value / 100.0f);
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.volume_value", amount).getString(),
                    value / 100.0);
        } else if (activeDjSettingSlider == 3) {
            int value = getSelectedTrackVolumePercent();
            String amount = String.format(Locale.ROOT, "%.2f", value / 100.0f);
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.track_volume_value", amount).getString(),
                    value / 200.0);
        } else if (activeDjSettingSlider == 2) {
            int value = getDjHearingRange();
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.range_value", value).getString(),
                    (value - 16) / 48.0);
        }
    }

    /**
     * Speaker houses put their slider elsewhere and make it narrower. These three methods must
     * agree on the house type.
     */
    private int settingSliderX() {
        return menu.getHouseType() == MachineHouseType.SPEAKER ? 70 : 153;
    }

    private int settingSliderY() {
        return menu.getHouseType() == MachineHouseType.SPEAKER ? 46 : 8;
    }

    private int settingSliderWidth() {
        return menu.getHouseType() == MachineHouseType.SPEAKER ? 78 : 105;
    }

    private void renderDjPlayButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        boolean playing = DjMusicPlayer.isPlaying(djPlaybackKey());
        // The icon column switches between u 0 while playing and u 18 otherwise.
        renderDjIconButton(guiGraphics, mouseX, mouseY, x, y, playing ? 0 : 18, 36);
    }

    private void renderDjShuffleButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 72, 36);
        if (isDjShuffleEnabled()) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    private void renderDjRepeatButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        int repeatMode = getDjRepeatMode();
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 90, 36);
        // Mode 2 adds an extra overlay. Modes 1 and 2 both get the active highlight, and mode 0
        // gets neither.
        if (repeatMode == 2) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 108, 36);
        }
        if (repeatMode == 1 || repeatMode == 2) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    private void renderDjIconButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int iconU, int iconV) {
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, iconU, iconV);
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    private void renderDjListRow(GuiGraphics guiGraphics, int x, int y, boolean hovered) {
        renderDjListRowLayer(guiGraphics, x, y, 54);
        if (hovered) {
            guiGraphics.blit(MUSIC_MEMORY_LIST, x, y, 0.0F, 20.0F, 106, 20, 106, 140);
        }
    }

    // Draws a row as left edge, stretched middle and right edge slices.
    private void renderDjListRowLayer(GuiGraphics guiGraphics, int x, int y, int sourceV) {
        int slicePadding = 4;
        int sourceWidth = 79;
        int drawWidth = 98;
        // The row is built from three slices: a 4 px left edge, a 79 px middle stretched to 98 px,
        // and a 4 px right edge taken from u 83. 4 + 98 + 4 = 106 matches the row width and the
        // hover box.
        guiGraphics.blit(LIST_BUTTON, x, y, slicePadding, 20, 0.0F, sourceV, slicePadding, 20, 256, 128);
        guiGraphics.blit(LIST_BUTTON, x + slicePadding, y, drawWidth, 20, 4.0F, sourceV, sourceWidth, 20, 256, 128);
        guiGraphics.blit(LIST_BUTTON, x + 106 - slicePadding, y, slicePadding, 20, 83.0F, sourceV, slicePadding, 20, 256, 128);
    }

    private void renderDjListRowText(GuiGraphics guiGraphics, MusicMemoryItem.MusicEntry entry, int x, int y, boolean playing) {
        // A blank display name falls back to the file name.
        String fileName = defaultDisplayName(entry.displayName().isBlank() ? entry.fileName() : entry.displayName());
        int nameX = x + (playing ? 20 : 4);
        // A playing row gives up 16 more pixels to the marker icon drawn at x + 1. Text starts at
        // 20 instead of 4, and the width is 82 instead of 98.
        int nameMaxWidth = Math.max(0, 106 - (playing ? 24 : 8));
        String name = nameMaxWidth <= 0 ? "" : abbreviate(fileName, nameMaxWidth);
        if (!name.isEmpty()) {
            guiGraphics.drawString(font, name, nameX, y + 6, entry.fontColor(), false);
        }
    }

    /**
     * Returns null when no visible row is under the cursor. The Math.max guard covers an offset
     * that has not yet been clamped by rendering.
     */
    private MusicMemoryItem.MusicEntry hoveredDjMusicEntry(double mouseX, double mouseY) {
        List<MusicMemoryItem.MusicEntry> entries = getDjMusicEntries();
        int visibleRows = Math.max(0, Math.min(9, entries.size() - djScrollOffset));
        for (int row = 0; row < visibleRows; row++) {
            if (inside(mouseX, mouseY, new int[]{8, 14 + row * 20, 106, 20})) {
                return entries.get(djScrollOffset + row);
            }
        }
        return null;
    }

    private void renderDjPlaybackStatus(GuiGraphics guiGraphics) {
        DjMusicPlayer.PlaybackStatus status = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
        MusicMemoryItem.MusicEntry selectedEntry = null;
        // The selected entry is only looked up when there is no playback status. Live status takes
        // priority for the title and times.
        if (status == null) {
            List<MusicMemoryItem.MusicEntry> entries = getDjMusicEntries();
            ItemStack musicMemory = menu.getMachineContainer().getItem(1);
            int selectedIndex = MusicMemoryItem.getSelectedMusic(musicMemory);
            if (selectedIndex >= 0 && selectedIndex < entries.size()) {
                selectedEntry = entries.get(selectedIndex);
            }
        }
        int x = leftPos + 126;
        int y = topPos + 58;
        if (status != null) {
            // Long arithmetic avoids overflow on long tracks, and max(1, duration) avoids dividing
            // by zero. For example, 30000 of 120000 ms gives 30000 * 159 / 120000 = 39 px, capped
            // to 0..159.
            int filledWidth = (int) Math.min(159L, Math.max(0L, status.positionMillis() * 159L / Math.max(1L, status.durationMillis())));
            if (filledWidth > 0) {
                guiGraphics.fill(x, y, x + filledWidth, y + 5, 0xFFFFFFFF);
            }
            String fileName = defaultDisplayName(status.displayName().isBlank() ? status.fileName() : status.displayName());
            String title = abbreviate(fileName, 159);
            drawCenteredString(guiGraphics, title, leftPos + 126 + 79, topPos + 47, 0x404040);
        } else if (selectedEntry != null) {
            String fileName = defaultDisplayName(selectedEntry.displayName().isBlank() ? selectedEntry.fileName() : selectedEntry.displayName());
            drawCenteredString(guiGraphics, abbreviate(fileName, 159), leftPos + 126 + 79, topPos + 47, 0x404040);
        }

        // Negative stored durations count as 0. Seconds are converted to milliseconds to match the
        // status values.
        long selectedDurationMillis = selectedEntry == null ? 0L : Math.max(0L, selectedEntry.durationSeconds()) * 1000L;
        // With no status, elapsed is 0 and remaining equals the selected entry's total. With no
        // entry either, all three show zero.
        String elapsed = status == null ? formatDurationMillis(0L) : formatDurationMillis(status.positionMillis());
        String total = status == null ? formatDurationMillis(selectedDurationMillis) : formatDurationMillis(status.durationMillis());
        String remaining = status == null ? formatDurationMillis(selectedDurationMillis) : formatDurationMillis(status.remainingMillis());
        int textY = topPos + 66;
        int textLeft = leftPos + 126;
        int textCenter = leftPos + 126 + 79;
        int textRight = leftPos + 126 + 159;
        guiGraphics.drawString(font, elapsed, textLeft, textY, 0x404040, false);
        drawCenteredString(guiGraphics, total, textCenter, textY, 0x404040);
        // Right-aligns the remaining time to the end of the 159 px bar.
        guiGraphics.drawString(font, remaining, textRight - font.width(remaining), textY, 0x404040, false);
    }

    private void drawCenteredString(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        // Integer halving can shift odd-width text one pixel left.
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    private void renderDjScroller(GuiGraphics guiGraphics, int count) {
        // The thumb is drawn only when there are at least 10 entries. steps - 1 equals the maximum
        // offset, so the thumb reaches the full 153 px at the last offset. For example, 12 entries
        // give steps 4, and offset 3 gives 3 * 153 / 3 = 153.
        int steps = count + 1 - 9;
        if (steps > 1) {
            int range = 153;
            int scrollY = Math.min(range, djScrollOffset * range / Math.max(1, steps - 1));
            guiGraphics.blitSprite(VILLAGER_SCROLLER, leftPos + 115, topPos + 14 + scrollY, 0, 6, 27);
        }
    }

    private List<MusicMemoryItem.MusicEntry> getDjMusicEntries() {
        ItemStack musicMemory = menu.getMachineContainer().getItem(1);
        // Any other item in slot 1 yields an empty list, so the list, status and scroller all
        // render empty.
        if (!musicMemory.is(ModItems.MUSIC_MEMORY.get())) {
            return List.of();
        }
        return MusicMemoryItem.getMusicEntries(musicMemory);
    }

    private boolean isDjShuffleEnabled() {
        // Shuffle is only reported for DJ houses, where data slot 0 is nonzero.
        return menu.getHouseType() == MachineHouseType.DJ && menu.getData(0) != 0;
    }

    private int getDjRepeatMode() {
        int repeatMode = menu.getHouseType() == MachineHouseType.DJ ? menu.getData(1) : 0;
        // Values other than 1 or 2 are treated as 0. Non-DJ houses always report 0.
        return repeatMode == 1 || repeatMode == 2 ? repeatMode : 0;
    }

    private int getDjVolumePercent() {
        // Clamped to 0..100. House types without setting data show 100.
        return Math.max(0, Math.min(100, hasDjSettingData() ? menu.getData(2) : 100));
    }

    private int getSelectedTrackVolumePercent() {
        ItemStack musicMemory = menu.getMachineContainer().getItem(1);
        List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(musicMemory);
        int selected = MusicMemoryItem.getSelectedMusic(musicMemory);
        // A selected index outside the list falls back to 100 percent.
        return selected >= 0 && selected < entries.size() ? entries.get(selected).volumePercent() : 100;
    }

    private int getDjHearingRange() {
        // Clamped to 16..64, the range the slider maps. House types without setting data show 64.
        return Math.max(16, Math.min(64, hasDjSettingData() ? menu.getData(3) : 64));
    }

    private boolean hasDjSettingData() {
        return menu.getHouseType() == MachineHouseType.DJ || menu.getHouseType() == MachineHouseType.SPEAKER;
    }

    private void renderTradingTableStatus(GuiGraphics guiGraphics) {
        int status = menu.getData(0);
        int seconds = menu.getData(1);
        // Status 0 is open, 2 enemy, 3 force open. Every other value, including 1, displays as
        // closed.
        Component statusText = switch (status) {
            case 0 -> Component.translatable("gui.oblelix.trading_table.open");
            case 2 -> Component.translatable("gui.oblelix.trading_table.enemy");
            case 3 -> Component.translatable("gui.oblelix.trading_table.force_open");
            default -> Component.translatable("gui.oblelix.trading_table.closed");
        };
        guiGraphics.drawString(font, statusText, leftPos + 65, topPos + 15, 0x404040, false);
        // Force open shows no countdown.
        if (status == 3) {
            return;
        }
        // Statuses 1 and 2 count down until opening. All others count down until closing.
        Component timeText = Component.translatable(status != 1 && status != 2
                ? "gui.oblelix.trading_table.until_close"
                : "gui.oblelix.trading_table.until_open", formatTime(seconds));
        guiGraphics.drawString(font, timeText, leftPos + 65, topPos + 25, 0x404040, false);
    }

    private String formatTime(int totalSeconds) {
        int safeSeconds = Math.max(0, totalSeconds);
        // Negative input shows as zero. For example, 125 gives "02m05s". Minutes are not capped,
        // so 6000 s gives "100m00s".
        return String.format(Locale.ROOT, "%02dm%02ds", safeSeconds / 60, safeSeconds % 60);
    }

    private void renderTradingTableButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int resetX = leftPos + 61;
        int forceX = leftPos + 88;
        int muteX = leftPos + 115;
        int y = topPos + 45;
        if (canResetTradingTableTrades()) {
            ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, resetX, y, 54, 18);
            renderIconButtonHover(guiGraphics, mouseX, mouseY, resetX, y);
        }
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, forceX, y, 36, 0);
        guiGraphics.renderItem(new ItemStack(Items.BELL), forceX + 1, y + 1);
        if (menu.getData(2) == 1) {
            renderForegroundCheck(guiGraphics, forceX, y);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, forceX, y);
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, muteX, y, 108, 18);
        if (menu.getData(4) == 1) {
            renderForegroundCross(guiGraphics, muteX, y);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, muteX, y);
    }

    private void renderForegroundCross(GuiGraphics guiGraphics, int x, int y) {
        // Drawn at z 300 with depth testing off so the cross shows over anything already drawn
        // there. Depth testing is re-enabled and the pose popped so later rendering is unaffected.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0f, 0.0f, 300.0f);
        RenderSystem.disableDepthTest();
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 0, 0);
        RenderSystem.enableDepthTest();
        guiGraphics.pose().popPose();
    }

}
