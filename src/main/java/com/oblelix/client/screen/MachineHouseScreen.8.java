package com.oblelix.client.screen;

import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.LinkEnderHousePacket;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.network.PacketDistributor;

public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    private EditBox firstKeywordBox;
    private EditBox secondKeywordBox;
    private int activeDjSettingSlider;

    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (renderSpawnerTooltip(guiGraphics, mouseX, mouseY)) {
            return;
        }
        if (renderRangeSliderTooltip(guiGraphics, mouseX, mouseY)) {
            return;
        }
        if (menu.getHouseType() == MachineHouseType.CRAFT
                && shouldShowCraftRecipeButton()
                && inside(mouseX, mouseY, new int[]{122, 13, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.craft_house.change_recipe"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DISMANTLING
                && shouldShowDismantlingRecipeButton()
                && inside(mouseX, mouseY, new int[]{70, 14, 18, 18})) {
            guiGraphics.renderTooltip(font,
                    Component.translatable("gui.oblelix.dismantling_house.change_recipe"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.FAMILY
                && inside(mouseX, mouseY, new int[]{139, 49, 18, 18})) {
            Component text = menu.getData(0) == 1
                    ? Component.translatable("gui.oblelix.family.growth_mode")
                    : Component.translatable("gui.oblelix.family.child_mode");
            guiGraphics.renderTooltip(font, text, mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.FROG
                && inside(mouseX, mouseY, new int[]{35, 32, 32, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.frog.change_environment"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.WOOL
                && inside(mouseX, mouseY, new int[]{19, 32, 51, 51})) {
            guiGraphics.renderTooltip(font, List.of(
                    Component.translatable("gui.oblelix.wool.change_color.line1").getVisualOrderText(),
                    Component.translatable("gui.oblelix.wool.change_color.line2").getVisualOrderText()
            ), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.TRADING_TABLE
                && canResetTradingTableTrades()
                && inside(mouseX, mouseY, new int[]{61, 45, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.trading_table.reroll"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.TRADING_TABLE
                && inside(mouseX, mouseY, new int[]{88, 45, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(menu.getData(2) == 1
                    ? "gui.oblelix.trading_table.force_open_disable"
                    : "gui.oblelix.trading_table.force_open_enable"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.TRADING_TABLE
                && inside(mouseX, mouseY, new int[]{115, 45, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(menu.getData(4) == 1
                    ? "gui.oblelix.trading_table.unmute"
                    : "gui.oblelix.trading_table.mute"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.SPEAKER
                && inside(mouseX, mouseY, new int[]{88, 23, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.volume"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.SPEAKER
                && inside(mouseX, mouseY, new int[]{112, 23, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.range"), mouseX, mouseY);
            return;
        }
        // Slider 1 is volume, and any other active slider shows range. The percent is shown as a
        // fraction with two decimals, so 75 becomes "0.75".
        if (menu.getHouseType() == MachineHouseType.SPEAKER && insideDjSettingSlider(mouseX, mouseY)) {
            Component text = activeDjSettingSlider == 1
                    ? Component.translatable("gui.oblelix.dj_house.volume_value",
                    String.format(Locale.ROOT, "%.2f", getDjVolumePercent() / 100.0F))
                    : Component.translatable("gui.oblelix.dj_house.range_value", getDjHearingRange());
            guiGraphics.renderTooltip(font, text, mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{125, 9, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.volume"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{125, 33, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.track_volume"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && !menu.isMusicPlayer()
                && inside(mouseX, mouseY, new int[]{268, 9, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.range"), mouseX, mouseY);
            return;
        }
        // This check is not limited to one house type; it applies to any menu that reports itself
        // as a music player.
        if (menu.isMusicPlayer()
                && inside(mouseX, mouseY, new int[]{269, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(menu.getData(3) == 1
                    ? "gui.oblelix.music_player.priority_player"
                    : "gui.oblelix.music_player.priority_dj"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && insideDjSettingSlider(mouseX, mouseY)) {
            // Slider 1 is DJ volume and slider 3 is the selected track's volume. Anything else
            // falls back to the hearing range.
            Component text = activeDjSettingSlider == 1
                    ? Component.translatable("gui.oblelix.dj_house.volume_value",
                    String.format(Locale.ROOT, "%.2f", getDjVolumePercent() / 100.0F))
                    : activeDjSettingSlider == 3
                    ? Component.translatable("gui.oblelix.dj_house.track_volume_value",
                    String.format(Locale.ROOT, "%.2f", getSelectedTrackVolumePercent() / 100.0F))
                    : Component.translatable("gui.oblelix.dj_house.range_value", getDjHearingRange());
            guiGraphics.renderTooltip(font, text, mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ) {
            MusicMemoryItem.MusicEntry hoveredEntry = hoveredDjMusicEntry(mouseX, mouseY);
            if (hoveredEntry != null) {
                guiGraphics.renderTooltip(font,
                        Component.translatable("gui.oblelix.dj_house.playback_time",
                                formatDuration(hoveredEntry.durationSeconds())),
                        mouseX, mouseY);
                return;
            }
        }
        // The progress bar is 159x5. Its tooltip gives the time at the mouse position and appears
        // only while a playback status exists for this DJ house.
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{126, 58, 159, 5})) {
            DjMusicPlayer.PlaybackStatus status = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
            if (status != null) {
                guiGraphics.renderTooltip(font, Component.literal(formatDurationMillis(
                        progressMousePositionMillis(mouseX, status.durationMillis()))), mouseX, mouseY);
                return;
            }
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{149, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(isDjShuffleEnabled()
                    ? "gui.oblelix.dj_house.shuffle_disable"
                    : "gui.oblelix.dj_house.shuffle_enable"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{173, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.previous"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{197, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(DjMusicPlayer.isPlaying(djPlaybackKey())
                    ? "gui.oblelix.dj_house.stop"
                    : "gui.oblelix.dj_house.play"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{221, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.dj_house.next"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && inside(mouseX, mouseY, new int[]{245, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(djRepeatTooltipKey()), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.HOPPER
                && inside(mouseX, mouseY, new int[]{43, 19, 90, 20})) {
            guiGraphics.renderTooltip(font, Component.translatable(
                    "gui.oblelix.hopper_house.transfer_value", menu.getData(0)), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.CAT
                && inside(mouseX, mouseY, new int[]{62, 23, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(menu.getData(0) == 1
                    ? "gui.oblelix.cat_house.unfriendly"
                    : "gui.oblelix.cat_house.friendly"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.CAT
                && inside(mouseX, mouseY, new int[]{62, 46, 18, 18})) {
            // floorMod keeps a negative data value in 0..2, so any value maps to one of the three
            // age filters.
            String key = switch (Math.floorMod(menu.getData(2), 3)) {
                case 1 -> "gui.oblelix.cat_house.adults_only";
                case 2 -> "gui.oblelix.cat_house.children_only";
                default -> "gui.oblelix.cat_house.all_ages";
            };
            guiGraphics.renderTooltip(font, Component.translatable(key), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.CAT
                && inside(mouseX, mouseY, new int[]{98, 41, 52, 35})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.cat_house.change_color"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.SNIFFER
                && inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            // The range level is clamped to 1..4 and the shown radius is level * 16. For example,
            // level 3 shows 48.
            int rangeLevel = Math.max(1, Math.min(4, menu.getData(2)));
            guiGraphics.renderTooltip(font, Component.translatable(
                    "gui.oblelix.sniffer_house.range", rangeLevel * 16, rangeLevel), mouseX, mouseY);
            return;
        }
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Repeat mode 1 and mode 2 have their own keys, and every other value, including 0, uses the
     * plain repeat-enable key.
     */
    private String djRepeatTooltipKey() {
        return switch (getDjRepeatMode()) {
            case 1 -> "gui.oblelix.dj_house.repeat_one_enable";
            case 2 -> "gui.oblelix.dj_house.repeat_disable";
            default -> "gui.oblelix.dj_house.repeat_enable";
        };
    }

    private boolean renderSpawnerTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.SPAWNER) {
            return false;
        }
        if (inside(mouseX, mouseY, new int[]{55, spawnerButtonY(22), 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.spawner.player.tooltip"), mouseX, mouseY);
            return true;
        }
        if (inside(mouseX, mouseY, new int[]{55, spawnerButtonY(45), 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.spawner.experience.tooltip"), mouseX, mouseY);
            return true;
        }
        return false;
    }

    private boolean renderRangeSliderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MachineHouseType type = menu.getHouseType();
        // Only feeding houses and single collection houses have these sliders. The two layouts
        // differ by a couple of pixels in width and position.
        if (type != MachineHouseType.FEEDING
                && (type != MachineHouseType.COLLECTION || menu.isMultiCollection())) {
            return false;
        }
        int horizontalWidth = type == MachineHouseType.FEEDING ? 63 : 61;
        int heightX = type == MachineHouseType.FEEDING ? 88 : 90;
        int heightWidth = type == MachineHouseType.FEEDING ? 63 : 61;
        if (inside(mouseX, mouseY, new int[]{25, 8, horizontalWidth, 20})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.slider.horizontal.tooltip"), mouseX, mouseY);
            return true;
        }
        if (inside(mouseX, mouseY, new int[]{heightX, 8, heightWidth, 20})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.slider.height.tooltip"), mouseX, mouseY);
            return true;
        }
        // Only the feeding house has a third slider, which spans both columns.
        if (type == MachineHouseType.FEEDING
                && inside(mouseX, mouseY, new int[]{25, 27, 126, 20})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.slider.food.tooltip"), mouseX, mouseY);
            return true;
        }
        return false;
    }

    // Index of the 18px cell in the 5x5 chunk map under the mouse, or -1 outside it.
    private int chunkButtonIndex(double mouseX, double mouseY) {
        // The mouse coordinates are truncated to whole pixels before the map offset is subtracted.
        int localX = (int) mouseX - (leftPos + 79);
        int localY = (int) mouseY - (topPos + 13);
        int mapSize = 90;
        if (localX < 0 || localY < 0 || localX >= mapSize || localY >= mapSize) {
            return -1;
        }
        // Cells are numbered row by row. For example, localX 40 and localY 20 give 2 + 1 * 5 = 7.
        return localX / 18 + localY / 18 * 5;
    }

    /**
     * Linking needs a villager in the ender house. The draft and close-time saves below send the
     * same keywords without that check and with link set to false.
     */
    private void sendEnderLink() {
        if (firstKeywordBox == null || secondKeywordBox == null || !hasEnderVillager()) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), true);
    }

    private void saveEnderLinkOnClose() {
        // Unlike sendEnderLink, this saves whatever was typed even without a villager, and it does
        // not link.
        if (firstKeywordBox == null || secondKeywordBox == null) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), false);
    }

    private void sendEnderDraft() {
        if (firstKeywordBox == null || secondKeywordBox == null) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), false);
    }

    private void sendEnderKeywords(String first, String second, boolean link) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Nothing is sent once the player's open menu is no longer this one, because the packet is
        // addressed by this menu's containerId.
        if (minecraft.player.containerMenu.containerId != menu.containerId) {
            return;
        }

        // The keywords are also applied to the client-side block entity. isEnderLinked and the
        // other checks on this screen read that copy, so it reflects the change before the server
        // replies.
        if (menu.getMachineContainer() instanceof EnderHouseBlockEntity enderHouse) {
            if (link) {
                enderHouse.link(first, second);
            } else {
                enderHouse.setDraftKeywords(first, second);
            }
        }
        PacketDistributor.sendToServer(new LinkEnderHousePacket(menu.containerId, first, second, link));
    }

    private void renderEnderLinkTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MachineHouseType type = menu.getHouseType();
        if (type == MachineHouseType.ENDER
                && inside(mouseX, mouseY, new int[]{25, 17, 18, 18})) {
            Component message = hasEnderVillager()
                    ? Component.translatable("gui.oblelix.ender.link")
                    : Component.translatable("gui.oblelix.ender.need_villager");
            guiGraphics.renderTooltip(font, message, mouseX, mouseY);
            return;
        }
    }

    private void renderEnderConfigTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.ENDER
                || !isEnderLinked()
                || !inside(mouseX, mouseY, new int[]{61, 49, 88, 20})) {
            return;
        }
        guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.ender_config.open"), mouseX, mouseY);
    }

    private boolean hasMachineVillager() {
        Container container = menu.getMachineContainer();
        // A container with no slots has no villager slot. Otherwise slot 0 is the villager slot.
        if (container.getContainerSize() <= 0) {
            return false;
        }
        return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(container.getItem(0));
    }

    private boolean hasTradingTableWanderingTrader() {
        Container container = menu.getMachineContainer();
        return container instanceof TradingTableBlockEntity tradingTable && tradingTable.hasWanderingTrader();
    }

    private boolean canResetTradingTableTrades() {
        // A reroll is offered only without a wandering trader and while data slot 3 is 0.
        return !hasTradingTableWanderingTrader() && menu.getData(3) == 0;
    }

    private void showNoVillagerMessage() {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        minecraft.player.displayClientMessage(
                Component.translatable("message.oblelix.machine.no_villager"), true);
    }

    private boolean hasEnderVillager() {
        Container container = menu.getMachineContainer();
        return container instanceof EnderHouseBlockEntity enderHouse && enderHouse.hasVillager();
    }

    private boolean isEnderLinked() {
        Container container = menu.getMachineContainer();
        return container instanceof EnderHouseBlockEntity enderHouse && enderHouse.hasLink();
    }

    // With limit set, values are even steps from 2 to 64 and -1 means unlimited (sent as 99).
    private boolean handleSlider(double mouseX, double mouseY, int scrollDelta, int slider, int x, int y, int width, int min, int max, boolean limit) {
        if (!inside(mouseX, mouseY, new int[]{x, y - 2, width, 20})) {
            return false;
        }
        int value;
        if (scrollDelta != 0) {
            value = menu.getData(slider) + (limit ? scrollDelta * 2 : scrollDelta);
            // A negative current value means unlimited, so adding a step to it would give a
            // meaningless odd number. Scrolling up therefore maps to 64, which the clamp below
            // turns back into unlimited, and scrolling down maps to -1.
            if (limit && menu.getData(slider) < 0) {
                value = scrollDelta > 0 ? 64 : -1;
            }
        } else if (limit) {
            // The ratio reaches 1.0 at width - 8 pixels past the slider's left edge and is clamped
            // to 0..1, so positions beyond either end pin to the extremes.
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + x)) / (double) (width - 8)));
            // There are 33 stops (index 0..32), and the last one means unlimited. For example,
            // ratio 0.5 gives index 16, which is value 34.
            int index = (int) Math.round(ratio * 32.0);
            value = index >= 32 ? -1 : 2 + index * 2;
        } else {
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + x)) / (double) (width - 8)));
            value = min + (int) Math.round(ratio * (max - min));
        }
        if (limit) {
            // Any value of 64 or more becomes unlimited. Odd values are rounded up to the next
            // even number (33 becomes 34), and anything below 2 becomes 2.
            value = value >= 64 ? -1 : Math.max(2, Math.min(64, value + (value & 1)));
            // The button id is (slider + 1) * 100 + value, with unlimited sent as 99. For example,
            // slider 0 with value 34 sends 134, and unlimited sends 199. Ids for different sliders
            // stay apart only while the value fits in 0..99.
            clickButton((slider + 1) * 100 + (value < 0 ? 99 : value));
        } else {
            value = Math.max(min, Math.min(max, value));
            // The unlimited case never occurs here, so the clamped value is sent as is. For the id
            // to decode uniquely, max must stay below 100.
            clickButton((slider + 1) * 100 + value);
        }
        return true;
    }

    /**
     * Rect is {x, y, width, height} relative to the screen's top-left corner. The right and bottom
     * edges are excluded, so adjacent 18px buttons never both match.
     */
    private boolean inside(double mouseX, double mouseY, int[] rect) {
        int x = leftPos + rect[0];
        int y = topPos + rect[1];
        return mouseX >= x && mouseX < x + rect[2] && mouseY >= y && mouseY < y + rect[3];
    }

    private void clickButton(int id) {
        // This does nothing while the client has no game mode, for example before a level is
        // joined.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * The entity is drawn in a box 2 * scale wide and tall, centred on centerX and resting on
     * bottomY. For example, scale 30 gives a 60x60 box.
     */
    private static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int centerX, int bottomY, int scale, float mouseX, float mouseY, LivingEntity entity) {
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, centerX - scale, bottomY - scale * 2, centerX + scale, bottomY, scale, 0.0F, mouseX, mouseY, entity);
    }
}
