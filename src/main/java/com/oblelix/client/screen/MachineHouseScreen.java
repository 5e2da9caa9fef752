package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.CartographyHouseSettingsPacket;
import com.oblelix.network.CompactHouseTargetPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container screen shared by every machine house type. Size, background and widgets are chosen
 * from the menu's house type and its multi-spawner and multi-collection flags.
 */
public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    private Button cartographyPreviewButton;
    private Button cartographyAreaButton;
    /**
     * Starts as ItemStack.EMPTY rather than null, so it holds a stack even before any weapon is
     * chosen.
     */
    private ItemStack pillagerPreviewWeapon = ItemStack.EMPTY;
    private long pillagerPreviewWeaponChangeAt;
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    private static final int MULTI_UNLINK_X = 26;
    private static final int MULTI_UNLINK_Y = 58;
    private static final ResourceLocation MULTI_SPAWNER_GUI = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/spawner_house_gui.png");
    private static final ResourceLocation MUSIC_MEMORY_LIST = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/music_memory_list.png");
    private static final ResourceLocation VANILLA_WIDGETS = ResourceLocation.parse("widget/button");
    private static final ResourceLocation VANILLA_SLIDER = ResourceLocation.parse("widget/slider");
    private static final ResourceLocation VANILLA_SLIDER_HANDLE = ResourceLocation.parse("widget/slider_handle");
    private static final ResourceLocation VANILLA_FURNACE = ResourceLocation.parse("textures/gui/container/furnace.png");
    private static final ResourceLocation FURNACE_LIT_PROGRESS = ResourceLocation.parse("container/furnace/lit_progress");
    private static final ResourceLocation FURNACE_BURN_PROGRESS = ResourceLocation.parse("container/furnace/burn_progress");
    private static final ResourceLocation BREW_PROGRESS = ResourceLocation.parse("container/brewing_stand/brew_progress");
    private static final ResourceLocation BREW_BUBBLES = ResourceLocation.parse("container/brewing_stand/bubbles");
    private static final ResourceLocation VILLAGER_TEXTURE = ResourceLocation.parse("textures/gui/container/villager2.png");
    private static final ResourceLocation VILLAGER_SCROLLER = ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation VILLAGER_SCROLLER_DISABLED = ResourceLocation.parse("container/villager/scroller_disabled");
    private static final ResourceLocation EXPERIENCE_BAR_BACKGROUND = ResourceLocation.parse("hud/experience_bar_background");
    private static final ResourceLocation EXPERIENCE_BAR_PROGRESS = ResourceLocation.parse("hud/experience_bar_progress");
    private static final int EXPERIENCE_ICON_X = 25;
    private static final int EXPERIENCE_ICON_Y = 58;
    private static final int EXPERIENCE_BAR_WIDTH = 100;
    private static final int EXPERIENCE_BAR_HEIGHT = 5;
    private static final int EXPERIENCE_LEVEL_COLOR = 8453920;
    private static final int EXPERIENCE_XP_COLOR = 8453920;
    private static final int EXPERIENCE_BAR_GAP = 10;
    private static final int EXPERIENCE_BLOCK_BAR_X = 54;
    private static final int EXPERIENCE_BLOCK_BAR_Y = 38;
    private static final int EXPERIENCE_PLAYER_BAR_X = 53;
    private static final int EXPERIENCE_PLAYER_BAR_Y = 64;
    private static final int EXPERIENCE_BUTTON_Y = 84;
    private static final int EXPERIENCE_LEFT_BUTTON_X = 31;
    private static final int EXPERIENCE_RIGHT_BUTTON_X = 85;
    private static final int EXPERIENCE_BUTTON_WIDTH = 54;
    private static final int EXPERIENCE_BUTTON_HEIGHT = 16;
    private static final int EXPERIENCE_SLIDER_X = 31;
    private static final int EXPERIENCE_SLIDER_Y = 82;
    private static final int EXPERIENCE_SLIDER_WIDTH = 114;
    private static final int EXPERIENCE_CONFIRM_X = 151;
    private static final int EXPERIENCE_CONFIRM_Y = 84;
    private static final int EXPERIENCE_CONFIRM_SIZE = 18;
    private static final int EXPERIENCE_CANCEL_X = 7;
    private static final int EXPERIENCE_CANCEL_Y = 84;
    private static final int EXPERIENCE_CANCEL_SIZE = 18;
    /**
     * Transaction and amount codes are compared with experienceTransactionMode and
     * experienceAmountMode. The NONE codes are 0, the int field default, so a new screen starts
     * with no transaction selected.
     */
    private static final int EXPERIENCE_TRANSACTION_NONE = 0;
    private static final int EXPERIENCE_TRANSACTION_DEPOSIT = 1;
    private static final int EXPERIENCE_TRANSACTION_WITHDRAW = 2;
    private static final int EXPERIENCE_AMOUNT_NONE = 0;
    private static final int EXPERIENCE_AMOUNT_LEVEL = 1;
    private static final int EXPERIENCE_AMOUNT_XP = 2;
    private static final int ENDER_CONFIG_BUTTON_X = 61;
    private static final int ENDER_CONFIG_BUTTON_Y = 49;
    private static final int VANILLA_TEXTURE_WIDTH = 512;
    private static final int VANILLA_TEXTURE_HEIGHT = 256;
    private static final int ENCHANT_LIST_X = 73;
    private static final int ENCHANT_LIST_Y = 10;
    private static final int ENCHANT_LIST_WIDTH = 88;
    private static final int ENCHANT_LIST_HEIGHT = 60;
    private static final int ENCHANT_SCROLL_X = 162;
    private static final int ENCHANT_SCROLL_Y = 10;
    private static final int ENCHANT_SCROLL_WIDTH = 6;
    private static final int ENCHANT_SCROLL_HEIGHT = 60;
    private static final int ENCHANT_ROW_HEIGHT = 20;
    private static final int VILLAGER_TRADE_BUTTON_U = 279;
    private static final int VILLAGER_TRADE_BUTTON_V = 94;
    /**
     * Three rows of ENCHANT_ROW_HEIGHT 20 give 60, which matches ENCHANT_LIST_HEIGHT and
     * ENCHANT_SCROLL_HEIGHT.
     */
    private static final int ENCHANT_VISIBLE_ROWS = 3;
    private static final int CRAFT_RECIPE_BUTTON_X = 122;
    private static final int CRAFT_RECIPE_BUTTON_Y = 13;
    private static final int CRAFT_RECIPE_BUTTON_SIZE = 18;
    private static final int CRAFT_RECIPE_BUTTON_ICON_U = 0;
    private static final int CRAFT_RECIPE_BUTTON_ICON_V = 94;
    private static final int DISMANTLING_RECIPE_BUTTON_X = 70;
    private static final int DISMANTLING_RECIPE_BUTTON_Y = 14;
    private static final int SNIFFER_REMAINING_TEXT_X = 70;
    private static final int SNIFFER_REMAINING_TEXT_Y = 38;
    private static final int SNIFFER_RANGE_BUTTON_X = 139;
    private static final int SNIFFER_RANGE_BUTTON_Y = 17;
    private static final int SNIFFER_RANGE_BUTTON_SIZE = 18;
    private static final int SNIFFER_RANGE_BUTTON_ICON_U = 18;
    private static final int SNIFFER_RANGE_BUTTON_ICON_V = 94;
    private static final int SNIFFER_RANGE_LEVEL_COLOR = 65280;
    private static final int CHUNK_MAP_X = 79;
    private static final int CHUNK_MAP_Y = 13;
    private static final int CHUNK_TILE_SIZE = 18;
    private static final int SPAWNER_PLAYER_BUTTON_X = 55;
    private static final int SPAWNER_PLAYER_BUTTON_Y = 22;
    private static final int SPAWNER_XP_BUTTON_X = 55;
    private static final int SPAWNER_XP_BUTTON_Y = 45;
    private static final int SPAWNER_SPEED_BUTTON_X = 78;
    private static final int SPAWNER_SPEED_BUTTON_Y = 21;
    private static final int SPAWNER_AMOUNT_BUTTON_X = 78;
    private static final int SPAWNER_AMOUNT_BUTTON_Y = 44;
    private static final int SPAWNER_LIST_BUTTON_WIDTH = 88;
    private static final int SPAWNER_LIST_BUTTON_HEIGHT = 20;
    private static final int MULTI_SPAWNER_BUTTON_Y_OFFSET = -10;
    private static final int CREEPER_SLIDER_X = 61;
    private static final int CREEPER_SLIDER_Y = 21;
    private static final int CREEPER_CONTROL_WIDTH = 88;
    private static final int CREEPER_CONTROL_HEIGHT = 20;
    private static final int CREEPER_DAMAGE_BUTTON_X = 61;
    private static final int CREEPER_DAMAGE_BUTTON_Y = 44;
    private static final int CHICKEN_RENDER_X = 32;
    private static final int CHICKEN_RENDER_Y = 20;
    private static final int CHICKEN_RENDER_SIZE = 30;
    private static final int HOPPER_SLIDER_X = 43;
    private static final int HOPPER_SLIDER_Y = 19;
    private static final int HOPPER_SLIDER_WIDTH = 90;
    private static final int HOPPER_ONLY_BUTTON_X = 16;
    private static final int HOPPER_ONLY_BUTTON_Y = 20;
    private static final int CAT_BUTTON_X = 62;
    private static final int CAT_BUTTON_Y = 23;
    private static final int CAT_AGE_BUTTON_X = 62;
    private static final int CAT_AGE_BUTTON_Y = 46;
    private static final int CAT_BUTTON_SIZE = 18;
    private static final int CAT_AGE_ICON_U = 36;
    private static final int CAT_AGE_ICON_V = 94;
    private static final int CAT_RENDER_X = 98;
    private static final int CAT_RENDER_Y = 41;
    private static final int CAT_RENDER_WIDTH = 52;
    private static final int CAT_RENDER_HEIGHT = 35;
    private static final int OBSERVER_MODE_BUTTON_Y = 21;
    private static final int OBSERVER_INVERT_BUTTON_Y = 44;
    private static final int BLAZE_BREW_TOTAL = 400;
    private static final int[] BLAZE_BUBBLE_LENGTHS = {29, 24, 20, 16, 11, 6, 0};
    private static final int DJ_GUI_WIDTH = 294;
    private static final int DJ_LIST_AREA_X = 7;
    private static final int DJ_LIST_AREA_Y = 13;
    private static final int DJ_LIST_AREA_WIDTH = 116;
    private static final int DJ_LIST_AREA_HEIGHT = 182;
    private static final int DJ_LIST_X = 8;
    private static final int DJ_LIST_Y = 14;
    private static final int DJ_LIST_WIDTH = 106;
    private static final int DJ_LIST_DRAW_WIDTH = 106;
    private static final int DJ_LIST_SOURCE_WIDTH = 87;
    private static final int DJ_LIST_CAP_WIDTH = 4;
    private static final int DJ_LIST_BASE_U = 0;
    private static final int DJ_LIST_BASE_V = 54;
    private static final int DJ_LIST_HOVER_V = 74;
    private static final int DJ_ROW_HEIGHT = 20;
    /**
     * Nine rows of DJ_ROW_HEIGHT 20 give 180, which matches DJ_SCROLL_HEIGHT.
     */
    private static final int DJ_VISIBLE_ROWS = 9;
    private static final int DJ_SCROLL_X = 115;
    private static final int DJ_SCROLL_Y = 14;
    private static final int DJ_SCROLL_WIDTH = 6;
    private static final int DJ_SCROLL_HEIGHT = 180;
    private static final int DJ_PROGRESS_X = 126;
    private static final int DJ_PROGRESS_Y = 58;
    private static final int DJ_PROGRESS_WIDTH = 159;
    private static final int DJ_PROGRESS_HEIGHT = 5;
    private static final int DJ_TRACK_NAME_Y = 47;
    private static final int DJ_TIME_TEXT_Y = 66;
    private static final int DJ_BUTTON_START_X = 149;
    private static final int DJ_BUTTON_Y = 85;
    private static final int DJ_BUTTON_SIZE = 18;
    private static final int DJ_BUTTON_STEP = 24;
    private static final int DJ_BUTTON_COUNT = 5;
    private static final int DJ_SHUFFLE_BUTTON_INDEX = 0;
    private static final int DJ_PREVIOUS_BUTTON_INDEX = 1;
    private static final int DJ_PLAY_BUTTON_INDEX = 2;
    private static final int DJ_NEXT_BUTTON_INDEX = 3;
    private static final int DJ_REPEAT_BUTTON_INDEX = 4;
    /**
     * Each X equals DJ_BUTTON_START_X plus index times DJ_BUTTON_STEP. For example, 149 + 2 * 24 =
     * 197 for play. Keep these in step if the start or step changes.
     */
    private static final int DJ_SHUFFLE_BUTTON_X = 149;
    private static final int DJ_PREVIOUS_BUTTON_X = 173;
    private static final int DJ_PLAY_BUTTON_X = 197;
    private static final int DJ_NEXT_BUTTON_X = 221;
    private static final int DJ_REPEAT_BUTTON_X = 245;
    private static final int DJ_PLAY_BUTTON_Y = 85;
    private static final int DJ_SHUFFLE_ICON_U = 72;
    private static final int DJ_PREVIOUS_ICON_U = 36;
    private static final int DJ_NEXT_ICON_U = 54;
    private static final int DJ_REPEAT_ICON_U = 90;
    private static final int DJ_REPEAT_ONE_ICON_U = 108;
    private static final int DJ_CONTROL_ICON_V = 36;
    private static final int DJ_SHUFFLE_CHECK_U = 18;
    private static final int DJ_SHUFFLE_CHECK_V = 0;
    private static final int DJ_VOLUME_BUTTON_X = 125;
    private static final int DJ_TRACK_VOLUME_BUTTON_X = 125;
    private static final int DJ_TRACK_VOLUME_BUTTON_Y = 33;
    private static final int DJ_SETTING_BUTTON_Y = 9;
    private static final int DJ_RANGE_BUTTON_X = 268;
    private static final int MUSIC_PLAYER_PRIORITY_X = 269;
    private static final int MUSIC_PLAYER_PRIORITY_Y = 85;
    private static final int DJ_VOLUME_ICON_U = 108;
    private static final int DJ_RANGE_ICON_U = 90;
    private static final int DJ_SETTING_ICON_V = 18;
    /**
     * NONE is 0, the default of activeDjSettingSlider, so no setting slider is open at first.
     */
    private static final int DJ_SETTING_SLIDER_NONE = 0;
    private static final int DJ_SETTING_SLIDER_VOLUME = 1;
    private static final int DJ_SETTING_SLIDER_RANGE = 2;
    private static final int DJ_SETTING_SLIDER_TRACK_VOLUME = 3;
    private static final int DJ_SETTING_SLIDER_X = 153;
    private static final int DJ_SETTING_SLIDER_Y = 8;
    private static final int DJ_SETTING_SLIDER_WIDTH = 105;
    private static final int DJ_SETTING_SLIDER_HEIGHT = 20;
    private static final int SPEAKER_VOLUME_BUTTON_X = 88;
    private static final int SPEAKER_RANGE_BUTTON_X = 112;
    private static final int SPEAKER_SETTING_BUTTON_Y = 23;
    private static final int SPEAKER_SETTING_SLIDER_X = 70;
    private static final int SPEAKER_SETTING_SLIDER_Y = 46;
    private static final int SPEAKER_SETTING_SLIDER_WIDTH = 78;
    private static final int CURE_GOLDEN_APPLE_SLOT_X = 116;
    private static final int CURE_WEAKNESS_SLOT_X = 134;
    private static final int CURE_INGREDIENT_SLOT_Y = 32;
    private static final int CURE_WEAKNESS_GHOST_TICKS = 20;
    private static final int FROG_CLICK_X = 35;
    private static final int FROG_CLICK_Y = 32;
    private static final int FROG_CLICK_WIDTH = 32;
    private static final int FROG_CLICK_HEIGHT = 18;
    private EditBox firstKeywordBox;
    private EditBox secondKeywordBox;
    private EditBox compactTargetCountBox;
    private int enchantScrollOffset;
    private boolean draggingEnchantScroller;
    private int djScrollOffset;
    private boolean draggingDjScroller;
    private int activeDjSettingSlider;
    private boolean draggingDjSettingSlider;
    private boolean draggingHopperSlider;
    private int experienceTransactionMode;
    private int experienceAmountMode;
    private int experienceSliderValue;
    private boolean draggingExperienceSlider;

    public MachineHouseScreen(MachineHouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // DJ houses use the 294-wide background. Every other type uses the standard 176.
        this.imageWidth = menu.getHouseType() == MachineHouseType.DJ ? DJ_GUI_WIDTH : 176;
        // The multi-spawner check comes first, so it wins over the tall one-slot types.
        this.imageHeight = menu.isMultiSpawner() ? 184 : usesTallOneSlotGui(menu.getHouseType()) ? 202 : 166;
        this.titleLabelY = 6;
        this.inventoryLabelX = menu.getHouseType() == MachineHouseType.DJ ? 126 : 8;
        // Each inventory label Y is the image height minus 94: 184 gives 90, 202 gives 108, 166
        // gives 72. Change both together.
        this.inventoryLabelY = menu.isMultiSpawner() ? 90 : usesTallOneSlotGui(menu.getHouseType()) ? 108 : 72;
    }

    /**
     * Types drawn on the 202-high background instead of the standard 166.
     */
    private static boolean usesTallOneSlotGui(MachineHouseType type) {
        return type == MachineHouseType.ELEVATOR
                || type == MachineHouseType.MULTI
                || type == MachineHouseType.TELEPORTER
                || type == MachineHouseType.CHUNK
                || type == MachineHouseType.EXPERIENCE
                || type == MachineHouseType.BREEZE
                || type == MachineHouseType.DJ;
    }

    @Override
    protected void init() {
        // super.init() runs first because it sets leftPos and topPos, which every widget position
        // below depends on.
        super.init();
        if (menu.getHouseType() == MachineHouseType.MULTI) {
            // Sends the request to the server tagged with this menu's containerId. No local state
            // changes here.
            cartographyPreviewButton = addRenderableWidget(Button.builder(Component.translatable("gui.oblelix.multi_house.preview"),
                            button -> PacketDistributor.sendToServer(
                                    new CartographyHouseSettingsPacket(menu.containerId, -1, 0)))
                    .bounds(leftPos + 56, topPos + 48, 48, 20)
                    .build());
            cartographyAreaButton = addRenderableWidget(Button.builder(Component.translatable("gui.oblelix.multi_house.area"),
                            button -> minecraft.setScreen(new CartographyAreaScreen(this)))
                    .bounds(leftPos + 106, topPos + 48, 58, 20)
                    .build());
            // Returning here keeps MULTI houses from getting the ender keyword boxes.
            return;
        }
        // Compact houses get only the target count box.
        if (menu.getHouseType() == MachineHouseType.COMPACT) {
            initCompactTargetCountBox();
            return;
        }
        // Types other than MULTI, COMPACT and ENDER get no extra widgets.
        if (menu.getHouseType() != MachineHouseType.ENDER) {
            return;
        }
        // The boxes sit 16 px apart and are 14 px tall, leaving a 2 px gap.
        firstKeywordBox = new EditBox(font, leftPos + 61, topPos + 12, 90, 14, Component.empty());
        secondKeywordBox = new EditBox(font, leftPos + 61, topPos + 28, 90, 14, Component.empty());
        // The length limit is set before the stored drafts are loaded, so a longer draft is cut to
        // 10 characters when shown.
        firstKeywordBox.setMaxLength(10);
        secondKeywordBox.setMaxLength(10);
        // If the container is not an EnderHouseBlockEntity, both boxes start empty.
        if (menu.getMachineContainer() instanceof EnderHouseBlockEntity enderHouse) {
            firstKeywordBox.setValue(enderHouse.getDraftFirstKeyword());
            secondKeywordBox.setValue(enderHouse.getDraftSecondKeyword());
        }
        // Responders are attached after the boxes are filled, so loading the stored drafts does
        // not send them back. After this, every edit to either box sends the draft.
        firstKeywordBox.setResponder(text -> sendEnderDraft());
        secondKeywordBox.setResponder(text -> sendEnderDraft());
        addRenderableWidget(firstKeywordBox);
        addRenderableWidget(secondKeywordBox);
    }

    /**
     * Numeric box for the compact house target. It shows 64 when the container is not a
     * CompactHouseBlockEntity.
     */
    private void initCompactTargetCountBox() {
        compactTargetCountBox = new EditBox(font, leftPos + 100, topPos + 22, 51, 14, Component.translatable("gui.oblelix.compact_house.target"));
        // 19 digits is the length of Long.MAX_VALUE. Larger 19-digit strings still fit in the box
        // but fail to parse on commit.
        compactTargetCountBox.setMaxLength(19);
        // Only digits pass the filter, so no sign can be typed. The empty string also passes, so
        // the box can be cleared.
        compactTargetCountBox.setFilter(text -> text.matches("[0-9]*"));
        long target = 64L;
        if (menu.getMachineContainer() instanceof CompactHouseBlockEntity compactHouse) {
            target = compactHouse.getTargetCount();
        }
        compactTargetCountBox.setValue(Long.toString(target));
        addRenderableWidget(compactTargetCountBox);
    }

    /**
     * Does nothing unless the compact box was created. Only a positive value that parses as a long
     * is sent to the server.
     */
    private void commitCompactTargetCount() {
        if (compactTargetCountBox == null) {
            return;
        }
        // The stored target is read before parsing, because it is the fallback for rejected input.
        long current = 64L;
        if (menu.getMachineContainer() instanceof CompactHouseBlockEntity compactHouse) {
            current = compactHouse.getTargetCount();
        }
        try {
            long target = Long.parseLong(compactTargetCountBox.getValue());
            if (target > 0L) {
                PacketDistributor.sendToServer(new CompactHouseTargetPacket(menu.containerId, target));
                // Rewriting the parsed value normalises the text, so "0064" becomes "64".
                compactTargetCountBox.setValue(Long.toString(target));
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        // Empty, zero or out-of-range input falls back to the stored target
        compactTargetCountBox.setValue(Long.toString(current));
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int left = leftPos;
        int top = topPos;
        // Texture priority: the multi-spawner GUI comes first, then multi-collection menus borrow
        // the DISPOSAL texture, then the type's own texture is used.
        ResourceLocation texture = menu.isMultiSpawner()
                ? MULTI_SPAWNER_GUI
                : menu.isMultiCollection()
                ? MachineHouseType.DISPOSAL.guiTexture()
                : menu.getHouseType().guiTexture();
        // The texture size passed equals imageWidth and imageHeight, so the whole file is
        // stretched over the GUI area. It maps 1:1 only when the file has exactly those
        // dimensions.
        guiGraphics.blit(texture, left, top, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
        if (menu.isMultiCollection()) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON,
                    left + 16, top + 49, 234, 0);
        }
        // Unlinked ender areas are drawn after the background so they appear on top of it.
        renderUnlinkedEnderAreas(guiGraphics);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Only the player inventory title is drawn, not the screen title. Coordinates are relative
        // to leftPos and topPos, and the text has no shadow.
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

}
