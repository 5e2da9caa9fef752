package com.oblelix.client.screen;

import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.network.MusicPlayerControlPacket;
import com.oblelix.registry.ModItems;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.neoforge.network.PacketDistributor;

public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {

    private int enchantScrollOffset;
    private int djScrollOffset;
    private int activeDjSettingSlider;
    private int experienceTransactionMode;
    private int experienceAmountMode;
    private int experienceSliderValue;
    private boolean draggingExperienceSlider;

    private boolean handleDjHouseControl(double mouseX, double mouseY, int scrollDelta) {
        // Without a villager, only the playback controls are refused, and the click is still
        // consumed. Settings sliders and the track list keep working. The personal music player
        // skips this check.
        if (scrollDelta == 0 && !menu.isMusicPlayer() && !hasMachineVillager() && isDjPlaybackControl(mouseX, mouseY)) {
            showNoVillagerMessage();
            return true;
        }

        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{125, 9, 18, 18})) {
            toggleDjSettingSlider(1);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{125, 33, 18, 18})) {
            toggleDjSettingSlider(3);
            return true;
        }
        if (!menu.isMusicPlayer() && scrollDelta == 0 && inside(mouseX, mouseY, new int[]{268, 9, 18, 18})) {
            toggleDjSettingSlider(2);
            return true;
        }
        if (menu.isMusicPlayer() && scrollDelta == 0 && inside(mouseX, mouseY, new int[]{269, 85, 18, 18})) {
            sendMusicPlayerAction(10, 0L);
            return true;
        }
        // Checked before the track list and playback buttons, so a click on an open slider goes to
        // the slider wherever they overlap.
        if (insideDjSettingSlider(mouseX, mouseY) && updateDjSettingSlider(mouseX, scrollDelta)) {
            return true;
        }
        if (scrollDelta == 0) {
            int clickedMusicIndex = djMusicIndexAt(mouseX, mouseY);
            if (clickedMusicIndex >= 0) {
                selectDjTrack(clickedMusicIndex);
                return true;
            }
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{126, 58, 159, 5})) {
            seekDjPlayback(mouseX);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{149, 85, 18, 18})) {
            toggleDjShuffle();
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{173, 85, 18, 18})) {
            previousDjTrack();
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{197, 85, 18, 18})) {
            toggleDjPlayback();
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{221, 85, 18, 18})) {
            nextDjTrack();
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{245, 85, 18, 18})) {
            cycleDjRepeat();
            return true;
        }
        if (scrollDelta != 0 && inside(mouseX, mouseY, new int[]{7, 13, 116, 182})) {
            int maxOffset = Math.max(0, getDjMusicEntries().size() - 9);
            djScrollOffset = Math.max(0, Math.min(maxOffset, djScrollOffset - scrollDelta));
            // Nine rows are visible. With 12 entries the offset runs 0..3. Returning false when
            // nothing can scroll lets the event pass on.
            return maxOffset > 0;
        }
        return false;
    }

    private int djMusicIndexAt(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, new int[]{8, 14, 106, 180})) {
            return -1;
        }
        // Rows are 20 pixels tall from y 14, so the 180-pixel list holds nine rows.
        int row = ((int) mouseY - topPos - 14) / 20;
        int selected = djScrollOffset + row;
        return selected >= 0 && selected < getDjMusicEntries().size() ? selected : -1;
    }

    private void selectDjTrack(int selected) {
        ItemStack music = this.menu.getMachineContainer().getItem(1);
        if (!music.is(ModItems.MUSIC_MEMORY.get())) return;
        MusicMemoryItem.setSelectedMusic(music, selected);
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(7, selected);
        } else {
            PacketDistributor.sendToServer(DjPlaybackControlPacket.select(this.menu.containerId, this.menu.getBlockPos(), selected));
        }
        HouseButtonSounds.playClick(minecraft);
    }

    private boolean handleSpeakerHouseControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{88, 23, 18, 18})) {
            toggleDjSettingSlider(1);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{112, 23, 18, 18})) {
            toggleDjSettingSlider(2);
            return true;
        }
        return insideDjSettingSlider(mouseX, mouseY) && updateDjSettingSlider(mouseX, scrollDelta);
    }

    private void toggleDjSettingSlider(int index) {
        // Clicking the open slider's button closes it; any other button switches to that slider. 0
        // means none is open.
        activeDjSettingSlider = activeDjSettingSlider == index ? 0 : index;
    }

    private boolean insideDjSettingSlider(double mouseX, double mouseY) {
        return activeDjSettingSlider != 0 && inside(mouseX, mouseY, new int[]{settingSliderX(), settingSliderY(), settingSliderWidth(), 20});
    }

    // Slider 1 is the volume, 2 the hearing range, 3 the selected track's volume.
    private boolean updateDjSettingSlider(double mouseX, int scrollDelta) {
        if (activeDjSettingSlider == 1) {
            int volume = scrollDelta != 0 ? getDjVolumePercent() + scrollDelta : sliderValue(mouseX, settingSliderX(), settingSliderWidth(), 0, 100);
            volume = Math.max(0, Math.min(100, volume));
            if (menu.isMusicPlayer()) {
                sendMusicPlayerAction(8, volume);
            } else {
                // Volume 0..100 is sent as button ids 300..400. The hearing range below uses
                // 416..464, so the two clamps keep the id ranges from overlapping.
                clickButton(300 + volume);
            }
            return true;
        }
        if (activeDjSettingSlider == 3) {
            int volume = scrollDelta != 0 ? getSelectedTrackVolumePercent() + scrollDelta : sliderValue(mouseX, settingSliderX(), settingSliderWidth(), 0, 200);
            volume = MusicMemoryItem.sanitizeVolumePercent(volume);
            ItemStack music = menu.getMachineContainer().getItem(1);
            int selected = MusicMemoryItem.getSelectedMusic(music);
            // With no selected track the click is still consumed, but nothing changes or is sent.
            if (selected < 0) return true;
            // The client copy of the stack is updated at once, as well as being sent to the
            // server.
            MusicMemoryItem.setMusicVolume(music, selected, volume);
            if (menu.isMusicPlayer()) {
                sendMusicPlayerAction(9, volume);
            } else {
                PacketDistributor.sendToServer(DjPlaybackControlPacket.setTrackVolume(this.menu.containerId, this.menu.getBlockPos(), volume));
            }
            return true;
        }
        if (activeDjSettingSlider == 2) {
            int range = scrollDelta != 0 ? getDjHearingRange() + scrollDelta : sliderValue(mouseX, settingSliderX(), settingSliderWidth(), 16, 64);
            range = Math.max(16, Math.min(64, range));
            clickButton(400 + range);
            return true;
        }
        return false;
    }

    private int sliderValue(double mouseX, int sliderX, int sliderWidth, int min, int max) {
        // Example: with width 108 the usable span is 100, so a point 50 pixels past the slider's
        // left edge on a 0..100 slider gives 50.
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + sliderX)) / (sliderWidth - 8)));
        return min + (int) Math.round(ratio * (max - min));
    }

    private boolean isDjPlaybackControl(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, new int[]{126, 58, 159, 5})
                || inside(mouseX, mouseY, new int[]{149, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{173, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{197, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{221, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{245, 85, 18, 18});
    }

    private void toggleDjPlayback() {
        BlockPos dj = djPlaybackKey();
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(DjMusicPlayer.isPlaying(dj) ? 0 : 1, 0L);
            return;
        }
        PacketDistributor.sendToServer(DjMusicPlayer.isPlaying(dj)
                ? DjPlaybackControlPacket.pause(this.menu.containerId, dj)
                : DjPlaybackControlPacket.play(this.menu.containerId, dj));
    }

    private void toggleDjShuffle() {
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(5, 0L);
            return;
        }
        PacketDistributor.sendToServer(DjPlaybackControlPacket.toggleShuffle(this.menu.containerId, this.menu.getBlockPos()));
    }

    private void cycleDjRepeat() {
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(6, 0L);
            return;
        }
        PacketDistributor.sendToServer(DjPlaybackControlPacket.cycleRepeat(this.menu.containerId, this.menu.getBlockPos()));
    }

    private void previousDjTrack() {
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(3, 0L);
            return;
        }
        PacketDistributor.sendToServer(DjPlaybackControlPacket.previous(this.menu.containerId, this.menu.getBlockPos()));
    }

    private void nextDjTrack() {
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(4, 0L);
            return;
        }
        PacketDistributor.sendToServer(DjPlaybackControlPacket.next(this.menu.containerId, this.menu.getBlockPos()));
    }

    private void seekDjPlayback(double mouseX) {
        DjMusicPlayer.PlaybackStatus status = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
        if (status == null) return;
        long millis = progressMousePositionMillis(mouseX, status.durationMillis());
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(2, millis);
        } else {
            PacketDistributor.sendToServer(DjPlaybackControlPacket.seek(this.menu.containerId, this.menu.getBlockPos(), millis));
        }
    }

    private BlockPos djPlaybackKey() {
        // The personal music player is keyed by a fixed position instead of the block's position.
        return menu.isMusicPlayer() ? DjMusicPlayer.PERSONAL_PLAYER_POS : this.menu.getBlockPos();
    }

    /**
     * Action codes used in this class: 0 pause, 1 play, 2 seek, 3 previous, 4 next, 5 shuffle, 6
     * repeat, 7 select, 8 volume, 9 track volume, 10 from the extra music-player button.
     */
    private void sendMusicPlayerAction(int action, long value) {
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(this.menu.containerId, action, value));
    }

    private long progressMousePositionMillis(double mouseX, long duration) {
        // The progress bar spans 159 pixels from x 126. A zero or negative duration is treated as
        // 1 ms. Example: a 200000 ms track clicked 79.5 pixels in seeks to 100000.
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + 126)) / 159.0D));
        return Math.round(Math.max(1L, duration) * ratio);
    }

    private void updateDjScroll(double mouseY) {
        int maxOffset = Math.max(0, getDjMusicEntries().size() - 9);
        float percentage = ((float) mouseY - (topPos + 14) - 13.5F) / 153.0F;
        // The +0.5 rounds to the nearest offset. Example: maxOffset 3 at 50% gives 2.
        djScrollOffset = Math.max(0, Math.min(maxOffset, (int) (percentage * maxOffset + 0.5F)));
    }

    private static String defaultDisplayName(String fileName) {
        // dot > 0 keeps names that start with a dot whole, so ".ogg" stays ".ogg" while "song.ogg"
        // becomes "song". A null name gives "".
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName == null ? "" : fileName;
    }

    private static String formatDuration(long durationSeconds) {
        // A negative value means unknown. Minutes are not wrapped into hours, so 3725 s prints
        // "62:05".
        if (durationSeconds < 0L) {
            return "--:--";
        }
        long minutes = durationSeconds / 60L;
        long seconds = durationSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    private static String formatDurationMillis(long durationMillis) {
        if (durationMillis < 0L) {
            return "--:--";
        }
        return formatDuration(durationMillis / 1000L);
    }

    // Trims the text until it fits in maxWidth together with a trailing ellipsis.
    private String abbreviate(String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int target = Math.max(0, maxWidth - font.width(ellipsis));
        String result = text;
        // If not even the ellipsis fits, the text shrinks to empty and "..." alone is returned,
        // which can still exceed maxWidth.
        while (!result.isEmpty() && font.width(result) > target) {
            result = result.substring(0, result.length() - 1);
        }
        return result + ellipsis;
    }

    private boolean handleEnchantControl(double mouseX, double mouseY, int scrollDelta) {
        // Without a chunk villager, every click and scroll passes through to other handlers.
        if (!hasChunkVillager()) return false;
        List<Map.Entry<Holder<Enchantment>, Integer>> entries = this.getEnchantments();
        int maxOffset = Math.max(0, entries.size() - 3);
        if (scrollDelta != 0) {
            if (inside(mouseX, mouseY, new int[]{73, 10, 95, 60})) {
                // A scroll inside the list is consumed even when the list is too short to move.
                if (maxOffset > 0) this.enchantScrollOffset = Math.max(0, Math.min(maxOffset, this.enchantScrollOffset - scrollDelta));
                return true;
            }
            return false;
        }
        if (!this.isGrindstoneMemoryMode() && inside(mouseX, mouseY, new int[]{50, 15, 18, 18})) {
            this.clickButton(1200);
            return true;
        }
        int localX = (int) mouseX - this.leftPos;
        int localY = (int) mouseY - this.topPos;
        // Enchantment list: rows of 20 pixels starting at (73, 10), 88 wide and 60 high.
        if (!this.isGrindstoneMemoryMode() && localX >= 73 && localX < 161
                && localY >= 10 && localY < 70) {
            // Three 20-pixel rows are visible, offset by the scroll position.
            int index = this.enchantScrollOffset + (localY - 10) / 20;
            if (index < entries.size() && index < 32) {
                // Enchantment picks use ids 1210 + index, and the index < 32 check keeps them
                // within 1210..1241.
                this.clickButton(1210 + index);
                return true;
            }
        }
        return false;
    }

    private boolean handleExperienceControl(double mouseX, double mouseY, int scrollDelta) {
        // Transaction mode 0 is the choice screen, 1 trades the player's experience and 2 the
        // stored liquid. Amount mode 0 is the choice screen, 1 counts levels and 2 counts points.
        if (experienceTransactionMode == 0) {
            if (scrollDelta != 0) return false;
            if (inside(mouseX, mouseY, new int[]{31, 84, 54, 16})) {
                experienceTransactionMode = 1;
                experienceAmountMode = 0;
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{85, 84, 54, 16})) {
                experienceTransactionMode = 2;
                experienceAmountMode = 0;
                return true;
            }
            return false;
        }

        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{7, 84, 18, 18})) {
            backExperienceTradeScreen();
            return true;
        }

        if (experienceAmountMode == 0) {
            if (scrollDelta != 0) return false;
            if (inside(mouseX, mouseY, new int[]{31, 84, 54, 16})) {
                selectExperienceAmountMode(1);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{85, 84, 54, 16})) {
                selectExperienceAmountMode(2);
                return true;
            }
            return false;
        }

        if (scrollDelta != 0 && inside(mouseX, mouseY, new int[]{31, 82, 114, 20})) {
            scrollExperienceSlider(scrollDelta);
            return true;
        }

        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{31, 82, 114, 20})) {
            updateExperienceSlider(mouseX);
            draggingExperienceSlider = true;
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{151, 84, 18, 18})) {
            confirmExperienceTrade();
            return true;
        }
        return false;
    }

    private void backExperienceTradeScreen() {
        // Back steps out one level at a time: first from the amount slider, then from the
        // transaction choice.
        if (experienceAmountMode != 0) {
            experienceAmountMode = 0;
            experienceSliderValue = 0;
            draggingExperienceSlider = false;
            return;
        }
        experienceTransactionMode = 0;
        draggingExperienceSlider = false;
    }

    private void selectExperienceAmountMode(int amountMode) {
        experienceAmountMode = amountMode;
        // A new amount mode starts the slider at its maximum.
        experienceSliderValue = experienceSliderMax();
    }

    private void updateExperienceSlider(double mouseX) {
        int max = experienceSliderMax();
        if (max <= 0) {
            experienceSliderValue = 0;
            return;
        }
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + 31)) / 114.0D));
        experienceSliderValue = Math.max(0, Math.min(max, (int) Math.round(ratio * max)));
    }

    private void scrollExperienceSlider(int scrollDelta) {
        int max = experienceSliderMax();
        if (max <= 0) {
            experienceSliderValue = 0;
            return;
        }
        // Levels move by one per notch. Points move by 1% of the maximum, at least 1; a maximum of
        // 2500 gives steps of 25.
        int step = experienceAmountMode == 1 ? 1 : Math.max(1, max / 100);
        experienceSliderValue = Math.max(0, Math.min(max, experienceSliderValue + scrollDelta * step));
    }

    private int experienceSliderMax() {
        int available = experienceAvailableForTrade();
        if (experienceAmountMode == 1) {
            return ExperienceHouseBlockEntity.levelForExperience(available);
        }
        return Math.max(0, available);
    }

    private int experienceAvailableForTrade() {
        return experienceTransactionMode == 2
                ? LiquidExperienceConversion.toExperiencePoints(this.menu.getData(0))
                : this.playerExperience();
    }

    private int selectedExperienceAmount() {
        int value = Math.max(0, Math.min(experienceSliderMax(), experienceSliderValue));
        // In level mode the slider value is turned back into points, then capped by what is
        // actually available.
        int points = experienceAmountMode == 1 ? ExperienceHouseBlockEntity.xpAtLevel(value) : value;
        return Math.max(0, Math.min(experienceAvailableForTrade(), points));
    }

    private void confirmExperienceTrade() {
        // Without a villager nothing is sent and the trade screen keeps its state.
        if (!hasMachineVillager()) return;
        // Capped so that 10000 + amount cannot overflow.
        int amount = Math.min(selectedExperienceAmount(), Integer.MAX_VALUE - 10000);
        // The amount travels as its own button id before the action id, so the two clicks must
        // stay in this order. Ids 800 and 801 pick the source: 801 when trading from stored liquid
        // (mode 2), 800 otherwise.
        this.clickButton(10000 + amount);
        this.clickButton(experienceTransactionMode == 2 ? 801 : 800);
        experienceTransactionMode = 0;
        experienceAmountMode = 0;
        experienceSliderValue = 0;
        draggingExperienceSlider = false;
    }
}
