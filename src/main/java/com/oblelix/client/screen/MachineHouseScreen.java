/*
 * Draws and drives one client screen shared by every machine house block. The constructor sizes
 * the panel from the house type, and renderBg draws that type's texture. render calls
 * renderControls, which branches on MachineHouseType to draw each machine's widgets from the
 * menu's synced data slots and container items. Clicks and wheel steps go through mouseClicked and
 * mouseScrolled into handleControl, which hit-tests rectangles given relative to leftPos/topPos. A
 * hit becomes a numeric button id sent with handleInventoryButtonClick, or a network packet for
 * the multi, compact, ender and DJ features. Screen-local fields hold scroll offsets, drag flags,
 * the open DJ setting slider and a three-stage experience trade; tooltips are drawn last and the
 * first matching rectangle wins.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.MultiHouseMode;
import com.oblelix.blockentity.OperationalHouseBlockEntity;
import com.oblelix.blockentity.PillagerHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.CartographyHouseSettingsPacket;
import com.oblelix.network.CompactHouseTargetPacket;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.network.LinkEnderHousePacket;
import com.oblelix.network.MusicPlayerControlPacket;
import com.oblelix.registry.ModItems;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Every drawing helper takes panel-relative coordinates that must match a hit rectangle in
 * handleControl or mouseClicked, and often one in renderTooltip as well. Moving a widget therefore
 * means changing the same numbers in two or three places. Most rectangles are written as int
 * arrays {x, y, width, height} and checked by inside(), which adds leftPos and topPos itself.
 */
public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    /**
     * These vanilla Button widgets are built only by init for the MULTI house, so for every other
     * type they stay null and render skips them. render resets their active flag and label on each
     * frame from data slots 0 and 1, so they follow link changes while the screen is open.
     */
    private Button cartographyPreviewButton;
    private Button cartographyAreaButton;
    /**
     * Starts as ItemStack.EMPTY rather than null, so it holds a stack even before any weapon is
     * chosen.
     * The cached preview tool and the tick at which it next rotates; an empty stack forces a new
     * pick.
     */
    private ItemStack pillagerPreviewWeapon = ItemStack.EMPTY;
    /**
     * This field is compared against the level game time. When no level exists it is compared
     * against wall-clock milliseconds divided by 50 instead, so both clocks advance at about one
     * step per tick and the 40-step rotation period stays roughly two seconds.
     */
    private long pillagerPreviewWeaponChangeAt;
    /**
     * Shared sprite sheet for the 18x18 icon buttons, the check and cross overlays, the 88x20 wide
     * buttons and the DJ list row slices. Wide buttons are cut from v 54 normally and from v 74
     * when hovered. Its size comes from ListButtonSprites.TEXTURE_WIDTH and TEXTURE_HEIGHT, which
     * every direct blit of this sheet passes.
     */
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    /**
     * Same offsets as the literal 26, 58 rectangle that render draws for the linked MULTI list
     * button and that mouseClicked hit-tests.
     */
    private static final int MULTI_UNLINK_X = 26;
    private static final int MULTI_UNLINK_Y = 58;
    /**
     * renderBg uses this texture instead of the type's own whenever menu.isMultiSpawner() is true,
     * which matches the 184-pixel height set in the constructor.
     */
    private static final ResourceLocation MULTI_SPAWNER_GUI = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/spawner_house_gui.png");
    private static final ResourceLocation MUSIC_MEMORY_LIST = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/music_memory_list.png");
    /**
     * These three are sprite-atlas ids, not texture paths. They are drawn with blitSprite, which
     * stretches the vanilla button and slider art to whatever width and height is requested.
     */
    private static final ResourceLocation VANILLA_WIDGETS = ResourceLocation.parse("widget/button");
    private static final ResourceLocation VANILLA_SLIDER = ResourceLocation.parse("widget/slider");
    private static final ResourceLocation VANILLA_SLIDER_HANDLE = ResourceLocation.parse("widget/slider_handle");
    /**
     * A full texture path drawn with blit at fixed uv offsets, unlike the sprite ids around it.
     * The furnace and dismantling indicators copy their empty flame and arrow backgrounds from it.
     */
    private static final ResourceLocation VANILLA_FURNACE = ResourceLocation.parse("textures/gui/container/furnace.png");
    private static final ResourceLocation FURNACE_LIT_PROGRESS = ResourceLocation.parse("container/furnace/lit_progress");
    private static final ResourceLocation FURNACE_BURN_PROGRESS = ResourceLocation.parse("container/furnace/burn_progress");
    private static final ResourceLocation BREW_PROGRESS = ResourceLocation.parse("container/brewing_stand/brew_progress");
    private static final ResourceLocation BREW_BUBBLES = ResourceLocation.parse("container/brewing_stand/bubbles");
    private static final ResourceLocation VILLAGER_TEXTURE = ResourceLocation.parse("textures/gui/container/villager2.png");
    /**
     * The 6x27 villager trade scroller sprites double as the thumb for the enchantment list and
     * the DJ track list scroll tracks; the disabled variant is drawn only by the enchantment
     * track.
     */
    private static final ResourceLocation VILLAGER_SCROLLER = ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation VILLAGER_SCROLLER_DISABLED = ResourceLocation.parse("container/villager/scroller_disabled");
    /**
     * HUD experience bar sprites, reused so the tank and player bars look like the in-game bar;
     * renderExperienceBar stretches them to 100 by 5 pixels.
     */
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
     * Values of experienceTransactionMode: 0 shows the deposit and withdraw buttons, 1 is set by
     * the deposit button and 2 by the withdraw button. Mode 2 draws from the liquid tank, while
     * any other mode draws from the player's experience.
     */
    private static final int EXPERIENCE_TRANSACTION_NONE = 0;
    private static final int EXPERIENCE_TRANSACTION_DEPOSIT = 1;
    private static final int EXPERIENCE_TRANSACTION_WITHDRAW = 2;
    /**
     * Values of experienceAmountMode: 0 shows the level/points choice, 1 makes the slider count
     * whole levels, and 2 makes it count raw experience points.
     */
    private static final int EXPERIENCE_AMOUNT_NONE = 0;
    private static final int EXPERIENCE_AMOUNT_LEVEL = 1;
    private static final int EXPERIENCE_AMOUNT_XP = 2;
    private static final int ENDER_CONFIG_BUTTON_X = 61;
    private static final int ENDER_CONFIG_BUTTON_Y = 49;
    private static final int VANILLA_TEXTURE_WIDTH = 512;
    private static final int VANILLA_TEXTURE_HEIGHT = 256;
    /**
     * The enchantment list is 88 pixels wide at x 73, and its 6-pixel scroll track sits at x 162
     * to the right. handleEnchantControl takes wheel steps over the 95-pixel span from 73 to 167
     * so the track is included.
     */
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
     * Three 20-pixel rows fill the 60-pixel list, so the scroll offset is clamped to entry count
     * minus 3, and the thumb moves only when there are four or more entries.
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
    /**
     * The chunk map's top-left corner; 5 cells of 18 pixels give the 90-pixel square that
     * chunkButtonIndex tests.
     */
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
    /**
     * Subtracted from every spawner button's y by spawnerButtonY when the menu is a multi spawner,
     * so the buttons line up with the taller multi-spawner texture.
     */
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
    /**
     * Full brew length in ticks. renderBlazeControls divides by the same 400 to shrink the
     * progress arrow as the remaining brew time falls.
     */
    private static final int BLAZE_BREW_TOTAL = 400;
    // Bubble heights cycled through while the blaze house is brewing.
    private static final int[] BLAZE_BUBBLE_LENGTHS = {29, 24, 20, 16, 11, 6, 0};
    /**
     * The DJ panel is wider than the usual 176 pixels so it can hold the track list on the left
     * and the player controls on the right. The constructor also moves the inventory label to x
     * 126 on this panel.
     */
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
    /**
     * Nine 20-pixel rows fill the 180-pixel list area. Dragging and wheel scrolling only take
     * effect with ten or more entries.
     */
    private static final int DJ_ROW_HEIGHT = 20;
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
    /**
     * The transport buttons sit 24 pixels apart from x 149, which gives the shuffle, previous,
     * play, next and repeat positions 149, 173, 197, 221 and 245 used by renderDjButtons and
     * handleDjHouseControl.
     */
    private static final int DJ_BUTTON_STEP = 24;
    private static final int DJ_BUTTON_COUNT = 5;
    private static final int DJ_SHUFFLE_BUTTON_INDEX = 0;
    private static final int DJ_PREVIOUS_BUTTON_INDEX = 1;
    private static final int DJ_PLAY_BUTTON_INDEX = 2;
    private static final int DJ_NEXT_BUTTON_INDEX = 3;
    private static final int DJ_REPEAT_BUTTON_INDEX = 4;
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
     * Values of activeDjSettingSlider: 0 hides the slider, 1 is the house volume, 2 the hearing
     * range and 3 the selected track's own volume. The DJ and speaker screens share this field.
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
    /**
     * Same 20-tick period that getWeaknessCureGhostItem uses to step through the four weakness
     * ghosts.
     */
    private static final int CURE_WEAKNESS_GHOST_TICKS = 20;
    /**
     * This frog rectangle is the area that sends button 700 and shows the environment tooltip.
     */
    private static final int FROG_CLICK_X = 35;
    private static final int FROG_CLICK_Y = 32;
    private static final int FROG_CLICK_WIDTH = 32;
    private static final int FROG_CLICK_HEIGHT = 18;
    /**
     * The keyword boxes exist only on the ENDER screen, and the target box only on the COMPACT
     * screen. The null checks in the ender send helpers and in mouseClicked and keyPressed rely on
     * them staying null for every other type.
     */
    private EditBox firstKeywordBox;
    private EditBox secondKeywordBox;
    private EditBox compactTargetCountBox;
    /**
     * Index of the first visible enchantment row. renderEnchantControls clamps it on every frame,
     * so it stays valid when the memory item is swapped for one with fewer entries.
     */
    private int enchantScrollOffset;
    private boolean draggingEnchantScroller;
    /**
     * Index of the first visible DJ track row. renderDjHouseControls clamps it on every frame, for
     * the same reason the enchantment offset is clamped.
     */
    private int djScrollOffset;
    private boolean draggingDjScroller;
    /**
     * Which DJ or speaker setting slider is open, from 0 to 3. It is toggled by the setting
     * buttons and read by both the render and input paths.
     */
    private int activeDjSettingSlider;
    private boolean draggingDjSettingSlider;
    private boolean draggingHopperSlider;
    /**
     * The experience trade is a three-stage flow. First the player picks deposit or withdraw, then
     * levels or points, then sets an amount on a slider. The cancel button steps back one stage,
     * and confirming resets all of these fields.
     */
    private int experienceTransactionMode;
    private int experienceAmountMode;
    private int experienceSliderValue;
    private boolean draggingExperienceSlider;

    /**
     * Sets the panel size before super.init runs. The DJ house is 294 wide and every other type
     * 176. A multi spawner is 184 tall, the tall one-slot types 202, and all others 166. The
     * inventory label y of 72, 90 or 108 always sits 94 pixels above the panel's bottom edge
     * (166−72, 184−90, 202−108).
     */
    public MachineHouseScreen(MachineHouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = menu.getHouseType() == MachineHouseType.DJ ? DJ_GUI_WIDTH : 176;
        // isMultiSpawner is tested first, so it decides the height even if usesTallOneSlotGui
        // would also match.
        this.imageHeight = menu.isMultiSpawner() ? 184 : usesTallOneSlotGui(menu.getHouseType()) ? 202 : 166;
        this.titleLabelY = 6;
        this.inventoryLabelX = menu.getHouseType() == MachineHouseType.DJ ? 126 : 8;
        this.inventoryLabelY = menu.isMultiSpawner() ? 90 : usesTallOneSlotGui(menu.getHouseType()) ? 108 : 72;
    }

    /**
     * Types listed here get a 202-pixel-tall panel. renderBg blits the whole texture at imageWidth
     * x imageHeight, so each listed type's texture is drawn at that height.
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

    /**
     * Builds the type-specific vanilla widgets after super.init has set leftPos and topPos. Each
     * early return stops the other types' widgets from being created, so at most one group exists
     * per screen.
     */
    @Override
    protected void init() {
        super.init();
        if (menu.getHouseType() == MachineHouseType.MULTI) {
            // Sends the settings packet with -1 as its second argument. The linked list button in
            // mouseClicked sends -2 through the same packet type.
            cartographyPreviewButton = addRenderableWidget(Button.builder(Component.translatable("gui.oblelix.multi_house.preview"),
                            button -> PacketDistributor.sendToServer(
                                    new CartographyHouseSettingsPacket(menu.containerId, -1, 0)))
                    .bounds(leftPos + 56, topPos + 48, 48, 20)
                    .build());
            // Opens the area screen and passes this screen to it.
            cartographyAreaButton = addRenderableWidget(Button.builder(Component.translatable("gui.oblelix.multi_house.area"),
                            button -> minecraft.setScreen(new CartographyAreaScreen(this)))
                    .bounds(leftPos + 106, topPos + 48, 58, 20)
                    .build());
            return;
        }
        if (menu.getHouseType() == MachineHouseType.COMPACT) {
            initCompactTargetCountBox();
            return;
        }
        if (menu.getHouseType() != MachineHouseType.ENDER) {
            return;
        }
        // Each keyword box is capped at 10 characters by setMaxLength, which limits what the link
        // and draft packets can carry.
        firstKeywordBox = new EditBox(font, leftPos + 61, topPos + 12, 90, 14, Component.empty());
        secondKeywordBox = new EditBox(font, leftPos + 61, topPos + 28, 90, 14, Component.empty());
        firstKeywordBox.setMaxLength(10);
        secondKeywordBox.setMaxLength(10);
        // Pre-fills the boxes from the block entity's draft keywords so reopening shows what was
        // typed before. setValue runs before the responders are attached, so filling the boxes
        // sends no draft packet.
        if (menu.getMachineContainer() instanceof EnderHouseBlockEntity enderHouse) {
            firstKeywordBox.setValue(enderHouse.getDraftFirstKeyword());
            secondKeywordBox.setValue(enderHouse.getDraftSecondKeyword());
        }
        // Each edit sends the current pair of keywords as a draft, not as a link request. Only the
        // link button in handleControl sends link = true.
        firstKeywordBox.setResponder(text -> sendEnderDraft());
        secondKeywordBox.setResponder(text -> sendEnderDraft());
        addRenderableWidget(firstKeywordBox);
        addRenderableWidget(secondKeywordBox);
    }

    /**
     * The filter accepts only digits, so no sign or separator can be typed. The empty string also
     * passes the filter, so the box can be cleared; commitCompactTargetCount then restores the
     * stored target.
     */
    private void initCompactTargetCountBox() {
        compactTargetCountBox = new EditBox(font, leftPos + 100, topPos + 22, 51, 14, Component.translatable("gui.oblelix.compact_house.target"));
        // 19 characters is the digit count of Long.MAX_VALUE. A 19-digit value above it throws
        // NumberFormatException in commitCompactTargetCount and is reset to the stored target.
        compactTargetCountBox.setMaxLength(19);
        compactTargetCountBox.setFilter(text -> text.matches("[0-9]*"));
        // 64 is the fallback whenever the container is not a CompactHouseBlockEntity.
        // renderCompactHouseInfo and commitCompactTargetCount use the same fallback.
        long target = 64L;
        if (menu.getMachineContainer() instanceof CompactHouseBlockEntity compactHouse) {
            target = compactHouse.getTargetCount();
        }
        compactTargetCountBox.setValue(Long.toString(target));
        addRenderableWidget(compactTargetCountBox);
    }

    /**
     * Runs when the focused box loses a click to somewhere else, or when Enter is pressed. A
     * positive value is sent to the server and written back in normalised form, so "007" becomes
     * "7". Every other input restores the stored target.
     */
    private void commitCompactTargetCount() {
        if (compactTargetCountBox == null) {
            return;
        }
        long current = 64L;
        if (menu.getMachineContainer() instanceof CompactHouseBlockEntity compactHouse) {
            current = compactHouse.getTargetCount();
        }
        try {
            long target = Long.parseLong(compactTargetCountBox.getValue());
            if (target > 0L) {
                PacketDistributor.sendToServer(new CompactHouseTargetPacket(menu.containerId, target));
                compactTargetCountBox.setValue(Long.toString(target));
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        // Empty, zero or out-of-range input falls back to the stored target
        compactTargetCountBox.setValue(Long.toString(current));
    }

    /**
     * Picks the texture in this order: multi spawner, then multi collection (which reuses the
     * DISPOSAL texture and adds a list button frame), then the type's own. The ender "visible when
     * linked" overlay is drawn here in the background pass, so the edit boxes and slots that
     * super.render draws afterwards stay on top of it.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        int left = leftPos;
        int top = topPos;
        ResourceLocation texture = menu.isMultiSpawner()
                ? MULTI_SPAWNER_GUI
                : menu.isMultiCollection()
                ? MachineHouseType.DISPOSAL.guiTexture()
                : menu.getHouseType().guiTexture();
        // The texture size passed equals the panel size, so each GUI texture is drawn 1:1 from its
        // top-left corner.
        guiGraphics.blit(texture, left, top, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
        if (menu.isMultiCollection()) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON,
                    left + 16, top + 49, 234, 0);
        }
        renderUnlinkedEnderAreas(guiGraphics);
    }

    /**
     * Replaces the default label drawing so only the player inventory title is drawn. This screen
     * never draws the container title at titleLabelY.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    /**
     * Order matters: super.render draws the background, widgets and slots, then the type controls,
     * entity previews, timers, remote tabs and side button are drawn on top. Tooltips come last so
     * nothing covers them. The entity and timer helpers test the house type themselves, which is
     * why they are called for every type.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick); // draws the screen + slots
        renderControls(guiGraphics, mouseX, mouseY);
        // Multi-house cartography buttons: inert until the house is linked.
        if (menu.getHouseType() == MachineHouseType.MULTI) {
            // For MULTI, data slot 0 nonzero means linked. A nonzero data slot 1 switches the
            // preview button to its "off" label.
            boolean linked = menu.getData(0) != 0;
            if (cartographyPreviewButton != null) {
                cartographyPreviewButton.active = linked;
                cartographyPreviewButton.setMessage(Component.translatable(
                        menu.getData(1) != 0
                        ? "gui.oblelix.multi_house.preview_off"
                        : "gui.oblelix.multi_house.preview"));
            }
            if (cartographyAreaButton != null) {
                cartographyAreaButton.active = linked;
            }
            // The list icon button is drawn only while linked. mouseClicked tests the same 26, 58
            // rectangle and the same link flag before sending -2.
            if (linked) {
                int lx = leftPos + 26;
                int ly = topPos + 58;
                ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, lx, ly, 126, 94);
                if (inside(mouseX, mouseY, new int[]{26, 58, 18, 18})) {
                    ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, lx, ly);
                }
            }
        }
        renderCureHouseEntity(guiGraphics, mouseX, mouseY);
        renderFrogHouseEntity(guiGraphics, mouseX, mouseY);
        renderWoolHouseEntity(guiGraphics, mouseX, mouseY);
        renderChickenHouseEntity(guiGraphics, mouseX, mouseY);
        renderChickenTimer(guiGraphics);
        RemoteHouseTabs.render(guiGraphics, mouseX, mouseY, leftPos, topPos);
        HouseSideButton.render(guiGraphics, leftPos, topPos, menu.getSideButtonState(), mouseX, mouseY);
        // Tooltips sit last so they render above every button or overlay.
        renderTooltip(guiGraphics, mouseX, mouseY);
        renderEnderLinkTooltip(guiGraphics, mouseX, mouseY);
        renderEnderConfigTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Sends the typed keywords as a draft (link = false) while the screen closes, so the text is
     * stored even if the link button was never pressed. sendEnderKeywords returns early for
     * screens without keyword boxes.
     */
    @Override
    public void removed() {
        // Store the open-screen ender-link selection when the GUI closes.
        saveEnderLinkOnClose();
        super.removed();
    }

    /**
     * Only the first matching branch runs. A multi-collection COLLECTION menu fails its branch
     * test and matches no later branch, so it gets no controls here; renderBg draws its list
     * button instead.
     */
    private void renderControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MachineHouseType type = menu.getHouseType();
        if (type == MachineHouseType.SPAWNER) {
            renderSpawnerButtons(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.FEEDING) {
            // For FEEDING, data slot 0 is the horizontal range from 1 to 5, slot 1 the height from
            // 0 to 5, and slot 2 the food limit. handleControl tests the same rectangles and
            // ranges and sends ids from 100, 200 and 300 up.
            renderSlider(guiGraphics, 25, 10, 63, 1, 5, menu.getData(0), "gui.oblelix.slider.horizontal");
            renderSlider(guiGraphics, 88, 10, 63, 0, 5, menu.getData(1), "gui.oblelix.slider.height");
            renderLimitSlider(guiGraphics, 25, 29, 126, menu.getData(2));
        } else if (type == MachineHouseType.FAMILY) {
            renderFamilyModeButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.FROG) {
            renderFrogInputGhosts(guiGraphics);
        } else if (type == MachineHouseType.CURE) {
            renderCureRemainingTime(guiGraphics);
            renderCureIngredientGhosts(guiGraphics);
        } else if (type == MachineHouseType.PILLAGER) {
            renderPillagerHouseGhosts(guiGraphics);
        } else if (type == MachineHouseType.WOOL) {
            renderWoolTime(guiGraphics);
        } else if (type == MachineHouseType.FURNACE) {
            renderFurnaceIndicators(guiGraphics);
        } else if (type == MachineHouseType.COLLECTION && !menu.isMultiCollection()) {
            // The COLLECTION sliders are 61 wide at x 25 and x 90, slightly narrower than
            // FEEDING's. renderRangeSliderTooltip and handleControl repeat these numbers.
            renderSlider(guiGraphics, 25, 10, 61, 1, 5, menu.getData(0), "gui.oblelix.slider.horizontal");
            renderSlider(guiGraphics, 90, 10, 61, 0, 5, menu.getData(1), "gui.oblelix.slider.height");
        } else if (type == MachineHouseType.DISPOSAL) {
            renderDisposalButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.CRAFT) {
            renderCraftTime(guiGraphics);
            renderRecipeGhost(guiGraphics);
            renderCraftGhosts(guiGraphics);
            renderCraftRecipeButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.DISMANTLING) {
            renderDismantlingGhosts(guiGraphics);
            renderDismantlingProgress(guiGraphics);
            renderDismantlingRecipeButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.ELEVATOR) {
            renderComingSoon(guiGraphics);
        } else if (type == MachineHouseType.MULTI) {
            // Linked MULTI screens show the mode named by the ordinal in data slot 7 and a size
            // from slots 8, 9 and 10. Unlinked screens show three red hint lines instead.
            if (menu.getData(0) != 0) {
                MultiHouseMode mode = MultiHouseMode.fromOrdinal(menu.getData(7));
                guiGraphics.drawString(font, Component.translatable("gui.oblelix.multi_house.linked_mode",
                        Component.translatable(mode.translationKey())), leftPos + 56, topPos + 14, 0x207030, false);
                guiGraphics.drawString(font, Component.translatable("gui.oblelix.multi_house.size",
                        menu.getData(8), menu.getData(9), menu.getData(10)), leftPos + 56, topPos + 28, 0x404040, false);
            } else {
                guiGraphics.drawString(font, Component.translatable("gui.oblelix.multi_house.unlinked.line1"),
                        leftPos + 44, topPos + 10, 0xA03030, false);
                guiGraphics.drawString(font, Component.translatable("gui.oblelix.multi_house.unlinked.line2"),
                        leftPos + 44, topPos + 20, 0xA03030, false);
                guiGraphics.drawString(font, Component.translatable("gui.oblelix.multi_house.unlinked.line3"),
                        leftPos + 44, topPos + 30, 0xA03030, false);
            }
        } else if (type == MachineHouseType.TELEPORTER) {
            renderTeleporterCoordinates(guiGraphics);
        } else if (type == MachineHouseType.CHUNK) {
            renderChunkMap(guiGraphics);
            renderChunkCount(guiGraphics);
        } else if (type == MachineHouseType.EXPERIENCE) {
            renderExperienceControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.ENCHANT || type == MachineHouseType.GRINDSTONE) {
            renderEnchantControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.BEEHIVE) {
            renderBeehiveInfo(guiGraphics);
        } else if (type == MachineHouseType.HOPPER) {
            renderHopperSlider(guiGraphics);
            renderHopperOnlyButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.COMPACT) {
            renderCompactHouseInfo(guiGraphics);
        } else if (type == MachineHouseType.COMPACT_STORAGE) {
            renderCompactStorageHouseInfo(guiGraphics);
        } else if (type == MachineHouseType.ENDER) {
            renderEnderLinkButton(guiGraphics, mouseX, mouseY);
            renderEnderConfigButton(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.TRADING_TABLE) {
            renderTradingTableStatus(guiGraphics);
            renderTradingTableButtons(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.DJ) {
            renderDjHouseControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.SPEAKER) {
            renderSpeakerHouseControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.GHAST) {
            renderGhastControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.CREEPER) {
            renderCreeperControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.OBSERVER) {
            renderObserverControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.CAT) {
            renderCatControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.BLAZE) {
            renderBlazeControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.BREEZE) {
            renderBreezeControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.WITCH) {
            renderWitchControls(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.SNIFFER) {
            renderSnifferControls(guiGraphics, mouseX, mouseY);
        }
    }

    private void renderSnifferControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Remaining ticks rounded up to whole seconds.
        int remaining = (menu.getData(0) + 19) / 20;
        // Example: 21 remaining ticks gives (21 + 19) / 20 = 2 seconds, 20 ticks gives 1, and 0
        // ticks gives 0.
        guiGraphics.drawString(font, Component.translatable(
                "gui.oblelix.sniffer_house.remaining", remaining), leftPos + 70, topPos + 38, 0x404040, false);

        // Range-upgrade list button plus a small ×N marker for the stored level,
        // drawn straight on the button frame.
        int rx = leftPos + 139;
        // The range button at 139, 17 sends button 0 from handleSnifferControl, and renderTooltip
        // uses the same rectangle.
        int ry = topPos + 17;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, rx, ry, 18, 94);
        if (inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, rx, ry);
        }
        // The stored level from data slot 2 is clamped to 1..4 before display, so 0 or a missing
        // value still shows ×1. The tooltip shows the clamped level times 16, for example 48 at
        // level 3.
        int rangeLevel = Math.max(1, Math.min(4, menu.getData(2)));
        String rangeMark = "\u00D7" + rangeLevel;
        // Right-aligns the marker 1 pixel inside the button's right edge and 10 pixels down, so it
        // sits in the button's lower-right corner whatever the digit's width.
        guiGraphics.drawString(font, rangeMark, rx + 18 - 1 - font.width(rangeMark), ry + 10, 0x00FF00, false);

        // Pale torchflower ghosts on each of the five slots that is still empty.
        ItemStack ghostTorchflower = new ItemStack(Items.TORCHFLOWER);
        // The five torchflower slots are container slots 6 to 10, drawn 18 pixels apart from x 44.
        // A ghost appears only where the slot is empty, so real items are never covered.
        for (int slot = 0; slot < 5; slot++) {
            if (!menu.getMachineContainer().getItem(6 + slot).isEmpty()) continue;
            renderPaleGhostItem(guiGraphics, ghostTorchflower, leftPos + 44 + slot * 18, topPos + 50);
        }
    }

    /**
     * The ghost appears only on empty input slots, so it never hides a real stack.
     */
    private void renderFrogInputGhosts(GuiGraphics guiGraphics) {
        ItemStack ghostMagmaCream = new ItemStack(Items.MAGMA_CREAM);
        // Faint magma-cream ghosts on empty inventory slots 1-3.
        for (int slot = 0; slot < 3; slot++) {
            if (!menu.getMachineContainer().getItem(1 + slot).isEmpty()) continue;
            renderFaintGhostItem(guiGraphics, ghostMagmaCream, leftPos + 26 + slot * 18, topPos + 50);
        }
    }

    /**
     * Shows the count stored in the compact box against the house's target, with 64 as the target
     * when the container is not a CompactHouseBlockEntity. The target label is drawn beside the
     * editable box that init placed at x 100.
     */
    private void renderCompactHouseInfo(GuiGraphics guiGraphics) {
        ItemStack box = menu.getMachineContainer().getItem(CompactHouseBlockEntity.COMPACT_BOX_SLOT);
        long current = CompactBoxItem.getStoredCount(box);
        long size = menu.getMachineContainer() instanceof CompactHouseBlockEntity compact
                ? compact.getTargetCount() : 64L;
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.compact_house.target"), leftPos + 62, topPos + 25, 0x404040, false);
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.compact_house.progress", current, size), leftPos + 62, topPos + 48, 0x404040, false);
    }

    /**
     * Data slot 0 is shown against a fixed 64 in the linked label.
     */
    private void renderCompactStorageHouseInfo(GuiGraphics guiGraphics) {
        Component label = Component.translatable("gui.oblelix.compact_storage_house.linked",
                menu.getData(0), 64);
        guiGraphics.drawString(font, label, leftPos + 62, topPos + 38, 0x404040, false);
    }

    /**
     * Data slot 0 is zero until a destination exists, and then nothing is drawn. Each coordinate
     * is rebuilt from two data slots by joinSyncedInt.
     */
    private void renderTeleporterCoordinates(GuiGraphics guiGraphics) {
        if (menu.getData(0) == 0) return;
        int x = joinSyncedInt(1, 2);
        int y = joinSyncedInt(3, 4);
        int z = joinSyncedInt(5, 6);
        guiGraphics.drawString(font, Component.translatable(
                "gui.oblelix.teleporter.coordinates", x, y, z),
                leftPos + 54, topPos + 37, 0x404040, false);
    }

    /**
     * Rebuilds one int from a low and a high 16-bit half. Masking with 0xFFFF strips any sign
     * extension from each half before the high half is shifted left by 16. Example: -5 arrives as
     * low -5 (0xFFFB) and high -1 (0xFFFF) and comes back as 0xFFFFFFFB, which is -5.
     */
    private int joinSyncedInt(int lowIndex, int highIndex) {
        return (menu.getData(lowIndex) & 0xFFFF) | ((menu.getData(highIndex) & 0xFFFF) << 16);
    }

    /**
     * Data slot 0 equal to 1 picks the "constant" label and slot 1 equal to 1 picks "inverted".
     * handleObserverControl sends 820 and 821 for the same two rectangles.
     */
    private void renderObserverControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderWideButton(guiGraphics, 61, 21,
                Component.translatable(menu.getData(0) == 1
                        ? "gui.oblelix.observer_house.constant"
                        : "gui.oblelix.observer_house.pulse"),
                mouseX, mouseY);
        renderWideButton(guiGraphics, 61, 44,
                Component.translatable(menu.getData(1) == 1
                        ? "gui.oblelix.observer_house.inverted"
                        : "gui.oblelix.observer_house.normal"),
                mouseX, mouseY);
    }

    /**
     * Fills a 20x20 square at 25, 45 with the panel grey before drawing the effect toggle. Data
     * slot 0 equal to 1 shows the "on" label, and handleWitchControl sends 840 for the toggle.
     */
    private void renderWitchControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.fill(leftPos + 25, topPos + 45, leftPos + 45, topPos + 65, 0xFFC6C6C6);
        renderWideButton(guiGraphics, 61, 21,
                Component.translatable(menu.getData(0) == 1
                        ? "gui.oblelix.witch_house.effect_on"
                        : "gui.oblelix.witch_house.effect_off"),
                mouseX, mouseY);
    }

    /**
     * Draws an 88x20 button from the shared sheet, with the hovered variant on top when the cursor
     * is over it, and a centred white label. x and y are panel-relative because they feed both the
     * absolute blit position and inside().
     */
    private void renderWideButton(GuiGraphics guiGraphics, int x, int y, Component label, int mouseX, int mouseY) {
        int absX = leftPos + x;
        int absY = topPos + y;
        guiGraphics.blit(LIST_BUTTON, absX, absY, 0, 0.0F, 54.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (inside(mouseX, mouseY, new int[]{x, y, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, absX, absY, 0, 0.0F, 74.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        guiGraphics.drawCenteredString(font, label, absX + 44, absY + 6, 0xFFFFFF);
    }

    /**
     * Data slot 0 picks the toggle icon (u 108 when it equals 1, otherwise u 90, both at v 72).
     * Slot 1 picks the cat variant and slot 2 the age filter. The preview cat sits in the 52x35
     * area that handleCatControl maps to button 831.
     */
    private void renderCatControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Toggle button whose icon follows synced data slot 0.
        int bx = leftPos + 62;
        int by = topPos + 23;
        int icon = menu.getData(0) == 1 ? 108 : 90;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, bx, by, icon, 72);
        if (inside(mouseX, mouseY, new int[]{62, 23, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, bx, by);
        }
        renderCatAgeButton(guiGraphics, mouseX, mouseY);
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            // A throwaway cat is created on every frame just to be drawn. EntityType.create does
            // not add it to the level.
            Cat cat = EntityType.CAT.create(level);
            if (cat != null) {
                List<Holder.Reference<CatVariant>> variants = BuiltInRegistries.CAT_VARIANT.holders().toList();
                if (!variants.isEmpty()) {
                    // floorMod keeps any synced index inside the registry: with N variants, -1
                    // maps to N − 1 and N maps to 0. The variant order is the order of the
                    // registry's holder stream.
                    cat.setVariant(variants.get(Math.floorMod(menu.getData(1), variants.size())));
                }
                cat.setInSittingPose(true);
                // x 98 + 26 is the middle of the 52-wide click area, and y 41 + 35 is its bottom
                // edge, so the sitting cat is drawn inside the rectangle that changes its colour.
                renderEntityInInventoryFollowsMouse(guiGraphics,
                        leftPos + 98 + 26, topPos + 41 + 35, 36, mouseX, mouseY, cat);
            }
        }
    }

    /**
     * The age filter is data slot 2 taken mod 3. Mode 0 draws the full icon at u 36. Mode 1 draws
     * only its left 9-pixel half, and mode 2 only its right half (u 45) shifted 9 pixels right.
     * The tooltip names 0 all ages, 1 adults only and 2 children only.
     */
    private void renderCatAgeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 62;
        int y = topPos + 46;
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 0);
        int ageMode = Math.floorMod(menu.getData(2), 3);
        if (ageMode == 0) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 94);
        } else if (ageMode == 1) {
            guiGraphics.blit(LIST_BUTTON, x, y, 9, 18, 36.0F, 94.0F, 9, 18, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        } else {
            guiGraphics.blit(LIST_BUTTON, x + 9, y, 9, 18, 45.0F, 94.0F, 9, 18, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        if (inside(mouseX, mouseY, new int[]{62, 46, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    /**
     * Draws brewing-stand style feedback from data slot 0, the remaining brew ticks, and then a
     * blaze that follows the mouse.
     */
    private void renderBlazeControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Brewing-stand style progress arrow and bubbles from the synced brew time.
        int brewTime = menu.getData(0);
        if (brewTime > 0) {
            // The arrow grows as brewTime falls toward 0. At 400 ticks the length is 28 − 28 = 0
            // and nothing is drawn. At 200 it is 28 − 14 = 14. At 1 it is 28 − ceil(0.07) = 27.
            int arrowLength = 28 - (int)Math.ceil(brewTime / 400.0 * 28.0);
            if (arrowLength > 0) {
                guiGraphics.blitSprite(BREW_PROGRESS, 9, 28, 0, 0, leftPos + 97, topPos + 16, 9, arrowLength);
            }

            // The bubble height cycles through the seven-entry table once every 14 ticks, changing
            // every 2 ticks. Example: brewTime 5 gives 5 / 2 = 2, so entry 2, which is 20 pixels.
            // The sprite is cut and placed from the bottom up so the bubbles rise.
            int bubbles = BLAZE_BUBBLE_LENGTHS[(brewTime / 2) % BLAZE_BUBBLE_LENGTHS.length];
            if (bubbles > 0) {
                guiGraphics.blitSprite(BREW_BUBBLES, 12, 29, 0, 29 - bubbles,
                        leftPos + 63, topPos + 14 + 29 - bubbles, 12, bubbles);
            }
        }

        Level level = Minecraft.getInstance().level;
        if (level != null) {
            Blaze blaze = EntityType.BLAZE.create(level);
            if (blaze != null) {
                renderEntityInInventoryFollowsMouse(guiGraphics, leftPos + 33, topPos + 67, 20, mouseX, mouseY, blaze);
            }
        }
    }

    /**
     * Data slot 0 picks the mode label: 1 is headwind, 2 is stop and anything else is tailwind.
     * Slots 1 and 2 are strength and distance from 1 to 10, shown as (value − 1) / 9 along the
     * slider.
     */
    private void renderBreezeControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        String mode = switch (menu.getData(0)) {
            case 1 -> "headwind";
            case 2 -> "stop";
            default -> "tailwind";
        };
        renderSpawnerListButton(guiGraphics, mouseX, mouseY, 61, 20,
                Component.translatable("gui.oblelix.breeze.mode." + mode).getString());
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 48, 90,
                Component.translatable("gui.oblelix.breeze.strength", menu.getData(1)).getString(),
                (menu.getData(1) - 1) / 9.0);
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 76, 90,
                Component.translatable("gui.oblelix.breeze.distance", menu.getData(2)).getString(),
                (menu.getData(2) - 1) / 9.0);
    }

    /**
     * Gunpowder from data slot 0, from 0 to 10, fills the slider as value / 10. handleGhastControl
     * passes y 23 because handleSlider tests y − 2, which lines up with this slider drawn at y 21.
     */
    private void renderGhastControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 21, 88,
                Component.translatable("gui.oblelix.ghast_house.gunpowder", menu.getData(0)).getString(),
                menu.getData(0) / 10.0);
        renderGhastFireButton(guiGraphics, mouseX, mouseY);
    }

    /**
     * Data slot 1 equal to 1 shows the "fire on" label. A click on this rectangle sends button
     * 810.
     */
    private void renderGhastFireButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 61;
        int y = topPos + 44;
        guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 54.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 74.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        Component label = Component.translatable(menu.getData(1) == 1
                ? "gui.oblelix.ghast_house.fire_on"
                : "gui.oblelix.ghast_house.fire_off");
        guiGraphics.drawCenteredString(font, label, x + 44, y + 6, 0xFFFFFF);
    }

    /**
     * Same layout as the ghast screen: a 0–10 gunpowder slider from data slot 0 and a damage
     * toggle below it.
     */
    private void renderCreeperControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 21, 88,
                Component.translatable("gui.oblelix.creeper_house.gunpowder", menu.getData(0)).getString(),
                menu.getData(0) / 10.0);
        renderCreeperDamageButton(guiGraphics, mouseX, mouseY);
    }

    /**
     * Data slot 1 equal to 1 shows the "damage on" label, and handleCreeperControl sends 800 for
     * this rectangle.
     */
    private void renderCreeperDamageButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = leftPos + 61;
        int top = topPos + 44;
        guiGraphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 54.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 74.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        Component text = Component.translatable(menu.getData(1) == 1
                ? "gui.oblelix.creeper_house.damage_on"
                : "gui.oblelix.creeper_house.damage_off");
        guiGraphics.drawCenteredString(font, text, left + 44, top + 6, 0xFFFFFF);
    }

    /**
     * Clamps the list offset before anything uses it, draws the status, settings, transport
     * buttons and scroll thumb, then draws up to nine rows from the music memory in slot 1.
     */
    private void renderDjHouseControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        List<MusicMemoryItem.MusicEntry> entries = getDjMusicEntries();
        // Example: 12 entries allow offsets from 0 to 3; with 9 or fewer the offset is pinned to
        // 0.
        int maxOffset = Math.max(0, entries.size() - 9);
        djScrollOffset = Math.max(0, Math.min(djScrollOffset, maxOffset));
        renderDjPlaybackStatus(guiGraphics);
        renderDjSettingControls(guiGraphics, mouseX, mouseY);
        renderDjButtons(guiGraphics, mouseX, mouseY);
        renderDjScroller(guiGraphics, entries.size());

        menu.getMachineContainer().getItem(1);
        // Status and play state are looked up by djPlaybackKey, so a personal music player and a
        // DJ block each read their own playback.
        DjMusicPlayer.PlaybackStatus playbackStatus = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
        boolean activelyPlaying = DjMusicPlayer.isPlaying(djPlaybackKey());
        // The playing row is found by matching file names and only while playback is active. The
        // first entry with that file name gets the marker, and -1 means no row is marked.
        int playingIndex = -1;
        if (activelyPlaying && playbackStatus != null) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).fileName().equals(playbackStatus.fileName()))  {
                    playingIndex = i;
                    break;
                }
            }
        }
        // Example: 12 entries at offset 3 give min(9, 9) = 9 rows. An empty list gives 0 rows, so
        // nothing is drawn.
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
            // The check overlay at x + 1, y + 1 marks the playing row. renderDjListRowText shifts
            // that row's name 16 pixels further right to leave room for it.
            if (playing) {
                ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x + 1, y + 1, 18, 0);
            }
        }
    }

    /**
     * Places the five transport buttons at x = 149 + 24 × index. Only the play button (index 2)
     * changes icon with playback state; shuffle and repeat add overlays from the synced data.
     */
    private void renderDjButtons(GuiGraphics guiGraphics, int mouseX, int mouseY) {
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

    /**
     * The volume and track-volume buttons are always shown. The hearing-range button is replaced
     * by the priority button when the menu is a personal music player, because range is a property
     * of the DJ block only. The open slider is drawn last so it sits over the track title area.
     */
    private void renderDjSettingControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderDjSettingButton(guiGraphics, mouseX, mouseY, 125, 108, activeDjSettingSlider == 1);
        renderDjTrackVolumeButton(guiGraphics, mouseX, mouseY);
        if (!menu.isMusicPlayer()) {
            renderDjSettingButton(guiGraphics, mouseX, mouseY, 268, 90, activeDjSettingSlider == 2);
        } else {
            renderMusicPlayerPriorityButton(guiGraphics, mouseX, mouseY);
        }
        renderDjSettingSlider(guiGraphics);
    }

    /**
     * The "M" letter is drawn on top of the icon to tell this per-track volume button apart from
     * the house volume button above it. The check overlay shows while slider 3 is open.
     */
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

    /**
     * Data slot 3 equal to 1 adds the check overlay. Clicking sends music player action 10, and
     * the tooltip names the two priority choices.
     */
    private void renderMusicPlayerPriorityButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 269;
        int y = topPos + 85;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 36, 0);
        if (menu.getData(3) == 1) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    /**
     * The speaker screen reuses the DJ setting sliders 1 and 2 at different positions.
     * settingSliderX, settingSliderY and settingSliderWidth switch on SPEAKER, so the hit tests
     * follow the drawing.
     */
    private void renderSpeakerHouseControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderSpeakerSettingButton(guiGraphics, mouseX, mouseY, 88, 108, activeDjSettingSlider == 1);
        renderSpeakerSettingButton(guiGraphics, mouseX, mouseY, 112, 90, activeDjSettingSlider == 2);
        renderDjSettingSlider(guiGraphics);
    }

    /**
     * iconU picks the icon at v 18: 108 is used for volume and 90 for range. The active flag adds
     * the check overlay while that button's slider is open.
     */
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

    /**
     * Draws whichever setting slider is open, or nothing when activeDjSettingSlider is 0.
     */
    private void renderDjSettingSlider(GuiGraphics guiGraphics) {
        int sliderX = leftPos + settingSliderX();
        int sliderY = topPos + settingSliderY();
        int sliderWidth = settingSliderWidth();
        if (activeDjSettingSlider == 1) {
            int value = getDjVolumePercent();
            // Example: 75 percent is shown as "0.75" with the handle at 75%.
            String amount = String.format(Locale.ROOT, "%.2f", value / 100.0f);
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.volume_value", amount).getString(),
                    value / 100.0);
        } else if (activeDjSettingSlider == 3) {
            // The track volume runs from 0 to 200 percent, so the ratio divides by 200. Example:
            // 150 is shown as "1.50" with the handle at 75%.
            int value = getSelectedTrackVolumePercent();
            String amount = String.format(Locale.ROOT, "%.2f", value / 100.0f);
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.track_volume_value", amount).getString(),
                    value / 200.0);
        } else if (activeDjSettingSlider == 2) {
            // The hearing range runs from 16 to 64. Example: 40 gives (40 − 16) / 48 = 0.5, so the
            // handle is centred.
            int value = getDjHearingRange();
            renderVanillaSlider(guiGraphics, sliderX, sliderY, sliderWidth,
                    Component.translatable("gui.oblelix.dj_house.range_value", value).getString(),
                    (value - 16) / 48.0);
        }
    }

    /**
     * The DJ slider sits at 153, 8 and is 105 wide; the speaker slider sits at 70, 46 and is 78
     * wide. Render and hit tests both read these three helpers.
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

    /**
     * Uses the icon at u 0 while playing and u 18 otherwise. The tooltip uses the same isPlaying
     * test to choose its stop or play text.
     */
    private void renderDjPlayButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        boolean playing = DjMusicPlayer.isPlaying(djPlaybackKey());
        renderDjIconButton(guiGraphics, mouseX, mouseY, x, y, playing ? 0 : 18, 36);
    }

    /**
     * The shuffle icon gets the check overlay while data slot 0 is nonzero on a DJ menu.
     */
    private void renderDjShuffleButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 72, 36);
        if (isDjShuffleEnabled()) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    /**
     * Mode 1 adds only the check overlay. Mode 2 also overlays the icon at u 108 before adding the
     * check. Mode 0 shows the bare icon.
     */
    private void renderDjRepeatButton(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        int repeatMode = getDjRepeatMode();
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 90, 36);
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

    /**
     * The base row is sliced from the shared sheet at v 54. Hover adds a full 106x20 image from
     * the music memory list texture, which is 106x140 in size.
     */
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
        // Left cap 4 + middle 98 + right cap 4 = 106, the row width. The 79-pixel source middle (u
        // 4 to 82) is stretched to 98 pixels, and the right cap is read from u 83.
        int drawWidth = 98;
        guiGraphics.blit(LIST_BUTTON, x, y, slicePadding, 20, 0.0F, sourceV, slicePadding, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        guiGraphics.blit(LIST_BUTTON, x + slicePadding, y, drawWidth, 20, 4.0F, sourceV, sourceWidth, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        guiGraphics.blit(LIST_BUTTON, x + 106 - slicePadding, y, slicePadding, 20, 83.0F, sourceV, slicePadding, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
    }

    /**
     * Uses the display name, or the file name when the display name is blank, and strips its
     * extension. The entry's own font colour is kept.
     */
    private void renderDjListRowText(GuiGraphics guiGraphics, MusicMemoryItem.MusicEntry entry, int x, int y, boolean playing) {
        String fileName = defaultDisplayName(entry.displayName().isBlank() ? entry.fileName() : entry.displayName());
        // A normal row starts its text 4 pixels in and allows 98 pixels. The playing row starts 20
        // pixels in and allows 82, leaving room for the check overlay.
        int nameX = x + (playing ? 20 : 4);
        int nameMaxWidth = Math.max(0, 106 - (playing ? 24 : 8));
        String name = nameMaxWidth <= 0 ? "" : abbreviate(fileName, nameMaxWidth);
        if (!name.isEmpty()) {
            guiGraphics.drawString(font, name, nameX, y + 6, entry.fontColor(), false);
        }
    }

    /**
     * Tests the same rows that renderDjHouseControls draws. It returns null over blank space below
     * a short list, which lets renderTooltip fall through to later checks.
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

    /**
     * With an active status it draws the progress bar and the playing title. Without one it shows
     * the track selected in the music memory, if that index is valid, with zero elapsed time.
     */
    private void renderDjPlaybackStatus(GuiGraphics guiGraphics) {
        DjMusicPlayer.PlaybackStatus status = DjMusicPlayer.getPlaybackStatus(djPlaybackKey());
        MusicMemoryItem.MusicEntry selectedEntry = null;
        // The selected entry is looked up only when no status exists, so a live status always
        // takes priority over the stored selection.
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
            // Example: 30,000 ms of 120,000 gives 30000 × 159 / 120000 = 39 pixels. max(1,
            // duration) stops a division by zero, and min caps the fill at 159 if the position
            // passes the duration.
            int filledWidth = (int) Math.min(159L, Math.max(0L, status.positionMillis() * 159L / Math.max(1L, status.durationMillis())));
            if (filledWidth > 0) {
                guiGraphics.fill(x, y, x + filledWidth, y + 5, 0xFFFFFFFF);
            }
            String fileName = defaultDisplayName(status.displayName().isBlank() ? status.fileName() : status.displayName());
            String title = abbreviate(fileName, 159);
            // 126 + 79 is the middle of the 159-wide bar, so the title is centred over it.
            drawCenteredString(guiGraphics, title, leftPos + 126 + 79, topPos + 47, 0x404040);
        } else if (selectedEntry != null) {
            String fileName = defaultDisplayName(selectedEntry.displayName().isBlank() ? selectedEntry.fileName() : selectedEntry.displayName());
            drawCenteredString(guiGraphics, abbreviate(fileName, 159), leftPos + 126 + 79, topPos + 47, 0x404040);
        }

        // Entry durations are in seconds and are converted to milliseconds here. Without a status,
        // elapsed shows 00:00 while total and remaining both show the selected track's length.
        long selectedDurationMillis = selectedEntry == null ? 0L : Math.max(0L, selectedEntry.durationSeconds()) * 1000L;
        String elapsed = status == null ? formatDurationMillis(0L) : formatDurationMillis(status.positionMillis());
        String total = status == null ? formatDurationMillis(selectedDurationMillis) : formatDurationMillis(status.durationMillis());
        String remaining = status == null ? formatDurationMillis(selectedDurationMillis) : formatDurationMillis(status.remainingMillis());
        int textY = topPos + 66;
        int textLeft = leftPos + 126;
        int textCenter = leftPos + 126 + 79;
        int textRight = leftPos + 126 + 159;
        guiGraphics.drawString(font, elapsed, textLeft, textY, 0x404040, false);
        drawCenteredString(guiGraphics, total, textCenter, textY, 0x404040);
        // The remaining time is right-aligned to the bar's end at 126 + 159 = 285, matching the
        // left-aligned elapsed time and the centred total.
        guiGraphics.drawString(font, remaining, textRight - font.width(remaining), textY, 0x404040, false);
    }

    /**
     * A String variant of centred drawing without a shadow, unlike guiGraphics.drawCenteredString,
     * to match the dark label text.
     */
    private void drawCenteredString(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /**
     * steps is count − 8, and the thumb is drawn only when steps > 1, that is with ten or more
     * entries. The range of 153 is the 180-pixel track minus the 27-pixel thumb. Example: 13
     * entries at offset 2 gives 2 × 153 / 4 = 76 pixels down.
     */
    private void renderDjScroller(GuiGraphics guiGraphics, int count) {
        int steps = count + 1 - 9;
        if (steps > 1) {
            int range = 153;
            int scrollY = Math.min(range, djScrollOffset * range / Math.max(1, steps - 1));
            guiGraphics.blitSprite(VILLAGER_SCROLLER, leftPos + 115, topPos + 14 + scrollY, 0, 6, 27);
        }
    }

    /**
     * Returns an empty list unless slot 1 holds a music memory item, so the list, row clicks and
     * scroll maximum all treat other items as having no tracks.
     */
    private List<MusicMemoryItem.MusicEntry> getDjMusicEntries() {
        ItemStack musicMemory = menu.getMachineContainer().getItem(1);
        if (!musicMemory.is(ModItems.MUSIC_MEMORY.get())) {
            return List.of();
        }
        return MusicMemoryItem.getMusicEntries(musicMemory);
    }

    /**
     * Shuffle is read only on DJ menus, from data slot 0.
     */
    private boolean isDjShuffleEnabled() {
        return menu.getHouseType() == MachineHouseType.DJ && menu.getData(0) != 0;
    }

    /**
     * Any synced value other than 1 or 2 counts as 0, so an unexpected number is shown as repeat
     * off.
     */
    private int getDjRepeatMode() {
        int repeatMode = menu.getHouseType() == MachineHouseType.DJ ? menu.getData(1) : 0;
        return repeatMode == 1 || repeatMode == 2 ? repeatMode : 0;
    }

    /**
     * Only DJ and speaker menus carry the volume in data slot 2. Other types fall back to 100, and
     * the result is always clamped to 0..100.
     */
    private int getDjVolumePercent() {
        return Math.max(0, Math.min(100, hasDjSettingData() ? menu.getData(2) : 100));
    }

    /**
     * Returns the selected entry's own volume from the music memory in slot 1, or 100 when no
     * valid track is selected.
     */
    private int getSelectedTrackVolumePercent() {
        ItemStack musicMemory = menu.getMachineContainer().getItem(1);
        List<MusicMemoryItem.MusicEntry> entries = MusicMemoryItem.getMusicEntries(musicMemory);
        int selected = MusicMemoryItem.getSelectedMusic(musicMemory);
        return selected >= 0 && selected < entries.size() ? entries.get(selected).volumePercent() : 100;
    }

    /**
     * The hearing range comes from data slot 3 on DJ and speaker menus, with 64 as the fallback,
     * and is always clamped to 16..64.
     */
    private int getDjHearingRange() {
        return Math.max(16, Math.min(64, hasDjSettingData() ? menu.getData(3) : 64));
    }

    /**
     * True for the two types whose data slots 2 and 3 hold volume and range. It also gates the
     * setting-slider drag in mouseClicked and mouseDragged.
     */
    private boolean hasDjSettingData() {
        return menu.getHouseType() == MachineHouseType.DJ || menu.getHouseType() == MachineHouseType.SPEAKER;
    }

    /**
     * Data slot 0 is the status: 0 open, 2 enemy, 3 force-opened, and anything else closed. Slot 1
     * is the number of seconds until the next change.
     */
    private void renderTradingTableStatus(GuiGraphics guiGraphics) {
        int status = menu.getData(0);
        int seconds = menu.getData(1);
        Component statusText = switch (status) {
            case 0 -> Component.translatable("gui.oblelix.trading_table.open");
            case 2 -> Component.translatable("gui.oblelix.trading_table.enemy");
            case 3 -> Component.translatable("gui.oblelix.trading_table.force_open");
            default -> Component.translatable("gui.oblelix.trading_table.closed");
        };
        guiGraphics.drawString(font, statusText, leftPos + 65, topPos + 15, 0x404040, false);
        // A force-opened table shows no countdown.
        if (status == 3) {
            return;
        }
        // Closed (1) and enemy (2) count down until opening; every other status counts down until
        // closing.
        Component timeText = Component.translatable(status != 1 && status != 2
                ? "gui.oblelix.trading_table.until_close"
                : "gui.oblelix.trading_table.until_open", formatTime(seconds));
        guiGraphics.drawString(font, timeText, leftPos + 65, topPos + 25, 0x404040, false);
    }

    /**
     * Example: 125 seconds gives "02m05s", and a negative value is shown as "00m00s".
     */
    private String formatTime(int totalSeconds) {
        int safeSeconds = Math.max(0, totalSeconds);
        return String.format(Locale.ROOT, "%02dm%02ds", safeSeconds / 60, safeSeconds % 60);
    }

    /**
     * The reroll button at x 61 appears only when canResetTradingTableTrades is true. The bell
     * button toggles force-open, with a check when data slot 2 equals 1. The mute button shows a
     * cross when data slot 4 equals 1. handleControl sends 700, 701 and 702 for these three
     * squares.
     */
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

    /**
     * Pushes the overlay 300 units forward and turns the depth test off while drawing it, so the
     * cross lands above an item or icon already drawn in the same square. The pose and depth state
     * are restored afterwards.
     */
    private void renderForegroundCross(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0.0f, 0.0f, 300.0f);
        RenderSystem.disableDepthTest();
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 0, 0);
        RenderSystem.enableDepthTest();
        guiGraphics.pose().popPose();
    }
    /**
     * The chunk map is a 5x5 grid of 18-pixel cells centred on the house's own chunk. The info
     * text is drawn at x 10, below the map.
     */
    private static final int CHUNK_MAP_SIZE = 5;
    private static final int CHUNK_CELL_SIZE = 18;
    private static final int CHUNK_INFO_X = 10;

    /**
     * Data slot 5 equal to 1 checks the player button and slot 4 equal to 1 checks the experience
     * button. Slot 2 is speed and slot 3 is amount. handleControl sends 3, 2, 0 and 1 for these
     * four controls in that order.
     */
    private void renderSpawnerButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        renderSpawnerPlayerButton(graphics, mouseX, mouseY, menu.getData(5) == 1);
        renderSpawnerExperienceButton(graphics, mouseX, mouseY, menu.getData(4) == 1);
        renderSpawnerListButton(graphics, mouseX, mouseY, 78, spawnerButtonY(21),
                Component.translatable("gui.oblelix.spawner.speed",
                        getSpawnerSpeedText(menu.getData(2))).getString());
        renderSpawnerListButton(graphics, mouseX, mouseY, 78, spawnerButtonY(44),
                Component.translatable("gui.oblelix.spawner.amount",
                        getSpawnerAmountText(menu.getData(3))).getString());
    }

    /**
     * The y offset comes from spawnerButtonY so the button moves up 10 pixels on a multi spawner,
     * together with its hit rectangle and tooltip.
     */
    private void renderSpawnerPlayerButton(GuiGraphics graphics, int mouseX, int mouseY, boolean selected) {
        int x = leftPos + 55;
        int y = topPos + spawnerButtonY(22);
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 72, 18);
        if (selected) {
            renderForegroundCheck(graphics, x, y);
        }
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    /**
     * Draws the plain frame first, then the experience bottle item inside it, then the check on
     * top of the item when selected.
     */
    private void renderSpawnerExperienceButton(GuiGraphics graphics, int mouseX, int mouseY, boolean selected) {
        int x = leftPos + 55;
        int y = topPos + spawnerButtonY(45);
        ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 36, 0);
        graphics.renderItem(new ItemStack(Items.EXPERIENCE_BOTTLE), x + 1, y + 1);
        if (selected) {
            renderForegroundCheck(graphics, x, y);
        }
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    /**
     * Same depth trick as renderForegroundCross, so the check at u 18 draws over the item rendered
     * inside the button.
     */
    private void renderForegroundCheck(GuiGraphics graphics, int x, int y) {
        graphics.pose().pushPose();
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        RenderSystem.disableDepthTest();
        ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 18, 0);
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    /**
     * x and y are panel-relative, while the hover test compares against absolute coordinates. The
     * breeze screen reuses this helper for its mode button.
     */
    private void renderSpawnerListButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y,
                                         String label) {
        int left = leftPos + x;
        int top = topPos + y;
        graphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 54.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (mouseX >= left && mouseX < left + 88 && mouseY >= top && mouseY < top + 20) {
            graphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 74.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
        graphics.drawCenteredString(font, label, left + 44, top + 6, 0xFFFFFF);
    }

    /**
     * 0 is slow and 1 is normal; any other value, including negative ones, is shown as fast.
     */
    private Component getSpawnerSpeedText(int setting) {
        return switch (setting) {
            case 0 -> Component.translatable("gui.oblelix.spawner.speed.slow");
            case 1 -> Component.translatable("gui.oblelix.spawner.speed.normal");
            default -> Component.translatable("gui.oblelix.spawner.speed.fast");
        };
    }

    /**
     * Values from 0 to 2 are low, normal and high. From 3 upward a single spawner still shows
     * high, while a multi spawner shows very high for 3 and maximum for 4 or more.
     */
    private Component getSpawnerAmountText(int setting) {
        if (setting >= 3) {
            if (!menu.isMultiSpawner()) {
                return Component.translatable("gui.oblelix.spawner.amount.high");
            }
            return Component.translatable(setting == 3
                    ? "gui.oblelix.spawner.amount.very_high"
                    : "gui.oblelix.spawner.amount.maximum");
        }
        return switch (setting) {
            case 0 -> Component.translatable("gui.oblelix.spawner.amount.low");
            case 1 -> Component.translatable("gui.oblelix.spawner.amount.normal");
            default -> Component.translatable("gui.oblelix.spawner.amount.high");
        };
    }

    /**
     * Every spawner render, click and tooltip rectangle passes through here, so all of them shift
     * by the same −10 on a multi spawner.
     */
    private int spawnerButtonY(int normalY) {
        return normalY + (menu.isMultiSpawner() ? -10 : 0);
    }

    /**
     * handleControl sends button 0 for this 16, 49 square on DISPOSAL menus.
     */
    private void renderDisposalButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 16;
        int y = topPos + 49;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 0, 18);
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    /**
     * Data slot 0 equal to 1 adds the check, and the tooltip then names growth mode. A click sends
     * 500.
     */
    private void renderFamilyModeButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 139;
        int y = topPos + 49;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 36, 18);
        if (menu.getData(0) == 1) {
            ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    private void renderCureRemainingTime(GuiGraphics graphics) {
        if (menu.getData(1) == 0) return;
        // Data slot 1 nonzero means a cure is running, and the remaining time is slot 2 minus slot
        // 0. Example: 600 − 581 = 19 ticks, which rounds up to 1 second.
        int remainingTicks = Math.max(0, menu.getData(2) - menu.getData(0));
        // Round up to whole seconds
        int remainingSeconds = (remainingTicks + 19) / 20;
        graphics.drawString(
                font,
                Component.translatable("gui.oblelix.cure.remaining", remainingSeconds),
                leftPos + 80,
                topPos + 56,
                0x404040,
                false
        );
    }

    /**
     * Fills each 18-pixel cell dark when its loaded bit is set and lighter otherwise. It then
     * draws a 16x16 top-down sample of the chunk, one pixel per block column, inset by 1 pixel.
     * The centre cell is the house's chunk and gets a yellow frame.
     */
    private void renderChunkMap(GuiGraphics graphics) {
        int loadedMask = getChunkMask();
        int mapLeft = leftPos + CHUNK_MAP_X;
        int mapTop = topPos + CHUNK_MAP_Y;
        Level level = Minecraft.getInstance().level;
        ChunkPos centerChunk = new ChunkPos(menu.getBlockPos());

        for (int y = 0; y < CHUNK_MAP_SIZE; y++) {
            for (int x = 0; x < CHUNK_MAP_SIZE; x++) {
                // Bits are numbered x + 5y, the same order chunkButtonIndex returns. A click on a
                // cell sends 600 plus that cell's bit. Example: column 3, row 1 is bit 8.
                int index = x + y * CHUNK_MAP_SIZE;
                int left = mapLeft + x * CHUNK_CELL_SIZE;
                int top = mapTop + y * CHUNK_CELL_SIZE;
                boolean loaded = (loadedMask & (1 << index)) != 0;
                graphics.fill(left, top, left + CHUNK_CELL_SIZE, top + CHUNK_CELL_SIZE,
                        loaded ? 0xFF101010 : 0xFF303030);
                // Grid columns and rows map to chunk offsets −2 to +2 around the house's chunk;
                // rows run along z.
                int chunkX = centerChunk.x + x - 2;
                int chunkZ = centerChunk.z + y - 2;

                for (int pixelZ = 0; pixelZ < 16; pixelZ++) {
                    for (int pixelX = 0; pixelX < 16; pixelX++) {
                        // Each cell issues 256 one-pixel fills, so the whole map issues 6,400
                        // fills on every frame.
                        int color = getMapPixelColor(level, chunkX, chunkZ, pixelX, pixelZ, loaded);
                        graphics.fill(left + 1 + pixelX, top + 1 + pixelZ,
                                left + 2 + pixelX, top + 2 + pixelZ, color);
                    }
                }

                // Cell (2, 2) is the middle of the 5x5 grid, the house's own chunk.
                if (x == 2 && y == 2) {
                    renderChunkCenterFrame(graphics, left, top);
                }
            }
        }
    }

    /**
     * Draws four 1-pixel edges along the cell's border, leaving the map pixels inside untouched.
     */
    private void renderChunkCenterFrame(GuiGraphics graphics, int left, int top) {
        int color = 0xFFFFFF55;
        int size = CHUNK_CELL_SIZE;
        graphics.fill(left, top, left + size, top + 1, color);
        graphics.fill(left, top + size - 1, left + size, top + size, color);
        graphics.fill(left, top, left + 1, top + size, color);
        graphics.fill(left + size - 1, top, left + size, top + size, color);
    }

    /**
     * Chunks the client does not have are drawn as a flat green (loaded bit set) or grey. Known
     * chunks use the top block's colour, shaded by height and dimmed to two thirds when not
     * loaded. The result is always made fully opaque.
     */
    private int getMapPixelColor(Level level, int chunkX, int chunkZ,
                                 int mapX, int mapZ, boolean loaded) {
        if (level == null || !level.hasChunk(chunkX, chunkZ)) {
            return loaded ? 0xFF386B32 : 0xFF454545;
        }
        int blockX = (chunkX << 4) + mapX;
        int blockZ = (chunkZ << 4) + mapZ;
        // The WORLD_SURFACE heightmap gives the first free y above the column, so −1 lands on the
        // top block.
        int blockY = level.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - 1;
        // A column with no blocks reports the bottom of the world, so the −1 falls below the
        // minimum build height. It is then drawn in a separate flat colour.
        if (blockY < level.getMinBuildHeight()) {
            return loaded ? 0xFF315D2D : 0xFF444444;
        }
        BlockPos pos = new BlockPos(blockX, blockY, blockZ);
        int color = shadeMapColor(mapColorFor(level.getBlockState(pos)), blockY);
        if (!loaded) {
            color = dimMapColor(color);
        }
        return 0xFF000000 | color;
    }

    /**
     * Maps a handful of common surface blocks to fixed colours. Any block not listed falls back to
     * the green at the end, so new blocks read as grassland on the map.
     */
    private int mapColorFor(BlockState state) {
        if (state.is(Blocks.WATER)) return 0x3F76E4;
        if (state.is(Blocks.SAND) || state.is(Blocks.SANDSTONE) || state.is(Blocks.RED_SAND)) return 0xD8C16A;
        if (state.is(Blocks.STONE) || state.is(Blocks.COBBLESTONE) || state.is(Blocks.GRAVEL)) return 0x777777;
        if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL)
                || state.is(Blocks.DIRT_PATH) || state.is(Blocks.FARMLAND)) return 0x8C6B3F;
        if (state.is(Blocks.OAK_LOG) || state.is(Blocks.BIRCH_LOG) || state.is(Blocks.SPRUCE_LOG)
                || state.is(Blocks.JUNGLE_LOG) || state.is(Blocks.ACACIA_LOG) || state.is(Blocks.DARK_OAK_LOG)
                || state.is(Blocks.MANGROVE_LOG) || state.is(Blocks.CHERRY_LOG)) return 0x6A4A25;
        if (state.is(Blocks.OAK_LEAVES) || state.is(Blocks.BIRCH_LEAVES) || state.is(Blocks.SPRUCE_LEAVES)
                || state.is(Blocks.JUNGLE_LEAVES) || state.is(Blocks.ACACIA_LEAVES) || state.is(Blocks.DARK_OAK_LEAVES)
                || state.is(Blocks.MANGROVE_LEAVES) || state.is(Blocks.CHERRY_LEAVES)) return 0x1E8A1F;
        if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK)) return 0xF0F0F0;
        if (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)) return 0x55B841;
        return 0x6FA83A;
    }

    /**
     * Scales each channel to two thirds, rounding down. Example: 0x55B841 becomes red 85 → 56,
     * green 184 → 122, blue 65 → 43.
     */
    private int dimMapColor(int color) {
        int red = ((color >> 16) & 0xFF) * 2 / 3;
        int green = ((color >> 8) & 0xFF) * 2 / 3;
        int blue = (color & 0xFF) * 2 / 3;
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Height 64 is neutral. Brightness changes by 1 per 3 blocks and is clamped to ±24, then each
     * channel is clamped to 0..255. Example: y 100 gives +12, y 0 gives −21 (Java rounds toward
     * zero), and y −20 gives −28, clamped to −24.
     */
    private int shadeMapColor(int color, int y) {
        int shade = Math.max(-24, Math.min(24, (y - 64) / 3));
        int red = clampColor(((color >> 16) & 0xFF) + shade);
        int green = clampColor(((color >> 8) & 0xFF) + shade);
        int blue = clampColor((color & 0xFF) + shade);
        return (red << 16) | (green << 8) | blue;
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /**
     * The count is the number of set bits in the 25-bit mask. With no valid villager in the
     * villager slot, only the no-villager message is drawn.
     */
    private void renderChunkCount(GuiGraphics graphics) {
        if (hasChunkVillager()) {
            graphics.drawString(
                    font,
                    Component.translatable("gui.oblelix.chunk.loaded.count", Integer.bitCount(getChunkMask())),
                    leftPos + CHUNK_INFO_X,
                    topPos + 65,
                    0x404040,
                    false
            );
            graphics.drawString(
                    font,
                    Component.translatable("gui.oblelix.chunk.loaded.status"),
                    leftPos + CHUNK_INFO_X,
                    topPos + 75,
                    0x404040,
                    false
            );
        } else {
            graphics.drawString(
                    font,
                    Component.translatable("gui.oblelix.chunk.no_villager"),
                    leftPos + CHUNK_INFO_X,
                    topPos + 65,
                    0x404040,
                    false
            );
        }
    }

    // The 25-bit loaded mask is split over two 16-bit data slots
    private int getChunkMask() {
        // Bits 0 to 24 follow the x + 5y order used by renderChunkMap and chunkButtonIndex.
        return (menu.getData(0) & 0xFFFF) | ((menu.getData(1) & 0xFFFF) << 16);
    }

    /**
     * The tank level in data slot 0 is in millibuckets and is converted to experience points for
     * its bar. Player experience comes from the client player where available.
     */
    private void renderExperienceControls(GuiGraphics graphics, int mouseX, int mouseY) {
        int tankMb = menu.getData(0);
        // The tank bar's level number and fill come from these converted points, while its label
        // shows the raw millibucket amount.
        int tankXp = LiquidExperienceConversion.toExperiencePoints(tankMb);
        int playerXp = playerExperience();
        ListButtonSprites.blit(graphics, LIST_BUTTON, leftPos + 25, topPos + 58, 72, 18);
        renderExperienceBar(graphics, 53, 64, playerXp, storedExperienceRatio(playerXp),
                Component.translatable("gui.oblelix.experience.amount", playerXp));
        renderExperienceBar(graphics, 54, 38, tankXp, storedExperienceRatio(tankXp),
                Component.translatable("gui.oblelix.experience.liquid_amount", tankMb));
        renderExperienceTradeControls(graphics, mouseX, mouseY);
    }

    /**
     * Stage one shows deposit/withdraw, stage two shows the level/points choice plus cancel, and
     * stage three shows the slider, cancel and confirm. The button labels come from translation
     * keys, and handleExperienceControl hit-tests the same rectangles.
     */
    private void renderExperienceTradeControls(GuiGraphics graphics, int mouseX, int mouseY) {
        if (experienceTransactionMode == 0) {
            experienceButton(graphics, 31, 84, 54, 16,
                    Component.translatable("gui.oblelix.experience.deposit").getString());
            experienceButton(graphics, 85, 84, 54, 16,
                    Component.translatable("gui.oblelix.experience.withdraw").getString());
            return;
        }
        renderExperienceCancelButton(graphics, mouseX, mouseY);
        if (experienceAmountMode == 0) {
            experienceButton(graphics, 31, 84, 54, 16,
                    Component.translatable("gui.oblelix.experience.level_button").getString());
            experienceButton(graphics, 85, 84, 54, 16,
                    Component.translatable("gui.oblelix.experience.xp_button").getString());
            return;
        }

        // The slider value is clamped to the current maximum on every frame, because the available
        // experience can shrink while the screen is open. A maximum of 0 pins the handle to the
        // left.
        int maxValue = experienceSliderMax();
        int value = Math.max(0, Math.min(maxValue, experienceSliderValue));
        String text = experienceAmountMode == 1
                ? Component.translatable("gui.oblelix.experience.level_amount", value).getString()
                : Component.translatable("gui.oblelix.experience.amount", value).getString();
        renderVanillaSlider(graphics, leftPos + 31, topPos + 82, 114, text,
                maxValue <= 0 ? 0.0D : value / (double) maxValue);
        // Confirm button at 151, 84; handleExperienceControl calls confirmExperienceTrade for this
        // square.
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, leftPos + 151, topPos + 84, 18, 0);
        renderIconButtonHover(graphics, mouseX, mouseY, leftPos + 151, topPos + 84);
    }

    /**
     * A plain vanilla button sprite with a centred label and no hover state. Clicks on it are
     * handled only by handleExperienceControl.
     */
    private void experienceButton(GuiGraphics graphics, int x, int y, int width, int height, String text) {
        int left = leftPos + x;
        int top = topPos + y;
        graphics.blitSprite(VANILLA_WIDGETS, left, top, width, height);
        graphics.drawCenteredString(font, text, left + width / 2, top + 3, 0xFFFFFF);
    }

    private void renderExperienceCancelButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 7;
        int y = topPos + 84;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 0, 0);
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    /**
     * Draws the level number 10 pixels above the bar, the background, the filled part, and the
     * amount text below. The fill is the progress through the current level, clamped to 0..1,
     * times 100 pixels.
     */
    private void renderExperienceBar(GuiGraphics graphics, int x, int y, int experience,
                                     double ratio, Component amountText) {
        int width = 100;
        int left = leftPos + x;
        int top = topPos + y;
        int level = ExperienceHouseBlockEntity.levelForExperience(experience);
        // Example: a ratio of 0.37 fills 37 pixels; a ratio of 0 or below draws no fill sprite.
        int progress = (int) (Math.max(0.0D, Math.min(1.0D, ratio)) * width);
        graphics.drawCenteredString(font, String.valueOf(level), left + width / 2, top - 10, 0x80FF20);
        graphics.blitSprite(EXPERIENCE_BAR_BACKGROUND, left, top, width, 5);
        if (progress > 0) {
            graphics.blitSprite(EXPERIENCE_BAR_PROGRESS, width, 5, 0, 0, left, top, progress, 5);
        }
        graphics.drawCenteredString(font, amountText, left + width / 2, top + 7, 0x80FF20);
    }

    /**
     * Prefers the client player's own total experience. Data slot 2 is used only when no player is
     * available.
     */
    private int playerExperience() {
        return minecraft != null && minecraft.player != null
                ? ExperienceHouseBlockEntity.totalExperience(minecraft.player)
                : menu.getData(2);
    }

    /**
     * Gives how far the points are through their current level: with S the points at the start of
     * the level and E at the start of the next, the result is (xp − S) / (E − S). max(1, …) stops
     * a division by zero if two levels share a threshold.
     */
    private double storedExperienceRatio(int experience) {
        int level = ExperienceHouseBlockEntity.levelForExperience(experience);
        int levelStart = ExperienceHouseBlockEntity.xpAtLevel(level);
        int levelTotal = Math.max(1, ExperienceHouseBlockEntity.xpAtLevel(level + 1) - levelStart);
        return (experience - levelStart) / (double) levelTotal;
    }

    /**
     * Reads the shared villager slot, not anything chunk-specific, so the enchant and grindstone
     * code use it as well.
     */
    private boolean hasChunkVillager() {
        return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(menu.getMachineContainer().getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT));
    }

    /**
     * On ENCHANT menus this shows the tank's liquid experience against the cost of every
     * enchantment the memory can apply and the target does not already have at that level or
     * higher. On GRINDSTONE menus it shows the enchantment list with selection checks and an apply
     * button.
     */
    private void renderEnchantControls(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getHouseType() == MachineHouseType.ENCHANT) {
            int liquidXp = menu.getData(0);
            ItemStack memoryItem = menu.getMachineContainer().getItem(EnchantHouseBlockEntity.ENCHANT_MEMORY_SLOT);
            ItemStack targetItem = menu.getMachineContainer().getItem(EnchantHouseBlockEntity.TARGET_ITEM_SLOT);
            // Enchantments the target already holds at the stored level or above cost nothing, so
            // a repeat application of the same memory shows only the cost of the missing ones.
            int requiredXp = EnchantHouseBlockEntity.getApplicableEnchantments(memoryItem, targetItem).stream()
                    .filter(entry -> EnchantmentHelper.getEnchantmentsForCrafting(targetItem).getLevel(entry.getKey()) < entry.getValue())
                    .mapToInt(entry -> EnchantHouseBlockEntity.getLiquidExperienceCostMb(entry.getKey(), entry.getValue()))
                    .sum();
            graphics.drawString(font, Component.translatable("gui.oblelix.enchant_house.liquid_xp", liquidXp),
                    leftPos + 73, topPos + 22, 0x404040, false);
            // The required amount is drawn green when the tank covers it and red otherwise.
            graphics.drawString(font, Component.translatable("gui.oblelix.enchant_house.required_xp", requiredXp),
                    leftPos + 73, topPos + 38, requiredXp <= liquidXp ? 0x2F7F2F : 0xAA3030, false);
            return;
        }

        // Without a villager or without enchantments the offset is reset to 0, so a new list
        // starts at its top.
        if (!hasChunkVillager()) {
            enchantScrollOffset = 0;
            return;
        }

        List<Map.Entry<Holder<Enchantment>, Integer>> enchantments = getEnchantments();
        if (enchantments.isEmpty()) {
            enchantScrollOffset = 0;
            return;
        }

        // The offset is clamped before the thumb and rows use it, in case the list shrank since
        // the last frame.
        int maxScrollOffset = Math.max(0, enchantments.size() - 3);
        enchantScrollOffset = Math.max(0, Math.min(enchantScrollOffset, maxScrollOffset));
        renderEnchantScroller(graphics, enchantments.size());

        for (int row = 0; row < 3; row++) {
            int index = enchantScrollOffset + row;
            if (index >= enchantments.size()) break;
            int x = leftPos + 73;
            int y = topPos + 10 + row * 20;
            renderEnchantListButton(graphics, x, y, mouseX, mouseY);
            Map.Entry<Holder<Enchantment>, Integer> entry = enchantments.get(index);
            Component name = Enchantment.getFullname(entry.getKey(), entry.getValue());
            // Names are clipped to 68 pixels so they stop before the check overlay drawn at x +
            // 70.
            String clipped = font.plainSubstrByWidth(name.getString(), 68);
            graphics.drawString(font, clipped, x + 4, y + 6, 0x404040, false);
            // Bit index of data slot 0 marks entry index as selected, so only the first 32 entries
            // can carry a check. handleEnchantControl also refuses indices of 32 or more.
            if (!isGrindstoneMemoryMode() && (menu.getData(0) & (1 << index)) != 0) {
                ListButtonSprites.blit(graphics, LIST_BUTTON, x + 70, y + 1, 18, 0);
            }
        }

        // Button 1200 at 50, 15 is hidden, and handleEnchantControl ignores it, while a grindstone
        // holds an enchant memory in slot 2.
        if (!isGrindstoneMemoryMode()) {
            int x = leftPos + 50;
            int y = topPos + 15;
            ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 18, 0);
            renderIconButtonHover(graphics, mouseX, mouseY, x, y);
        }
    }

    /**
     * The hover test uses absolute coordinates because x and y here already include leftPos and
     * topPos.
     */
    private void renderEnchantListButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        graphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 54.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        if (mouseX >= x && mouseX < x + 88 && mouseY >= y && mouseY < y + 20) {
            graphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 74.0F, 88, 20, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
    }

    /**
     * steps is count − 2, and the thumb moves only when steps > 1, that is with four or more
     * entries. The range of 33 is the 60-pixel track minus the 27-pixel thumb. Example: 5 entries
     * at offset 1 gives 1 × 33 / 2 = 16 pixels down.
     */
    private void renderEnchantScroller(GuiGraphics guiGraphics, int count) {
        int steps = count + 1 - 3;
        if (steps > 1) {
            int trackHeight = 60;
            int range = trackHeight - 27;
            int scrollY = Math.min(range, this.enchantScrollOffset * range / Math.max(1, steps - 1));
            guiGraphics.blitSprite(VILLAGER_SCROLLER, leftPos + 162, topPos + 10 + scrollY, 0, 6, 27);
        } else {
            guiGraphics.blitSprite(VILLAGER_SCROLLER_DISABLED, leftPos + 162, topPos + 10, 0, 6, 27);
        }
    }

    /**
     * Reads slot 1. ENCHANT menus list the memory's stored enchantments, and any other type lists
     * transferable ones. The row index sent with button 1210 + index is a position in this list,
     * in the map's iteration order.
     */
    private List<Map.Entry<Holder<Enchantment>, Integer>> getEnchantments() {
        ItemStack source = menu.getMachineContainer().getItem(1);
        Map<Holder<Enchantment>, Integer> enchants = menu.getHouseType() == MachineHouseType.ENCHANT
                ? EnchantHouseBlockEntity.getMemoryEnchantments(source)
                : EnchantHouseBlockEntity.getTransferEnchantments(source);
        return new ArrayList<>(enchants.entrySet());
    }

    private boolean isEnchantTransferHouse() {
        MachineHouseType type = menu.getHouseType();
        return type == MachineHouseType.ENCHANT || type == MachineHouseType.GRINDSTONE;
    }

    /**
     * True only for a GRINDSTONE menu whose slot 2 holds an enchant memory. In that case row
     * checks, row clicks and the apply button are all turned off.
     */
    private boolean isGrindstoneMemoryMode() {
        return menu.getHouseType() == MachineHouseType.GRINDSTONE
                && menu.getMachineContainer().getItem(2).is(ModItems.ENCHANT_MEMORY.get());
    }

    /**
     * Data slot 0 is the point total and slot 1 the bee count. The item icons and labels below
     * them are fixed.
     */
    private void renderBeehiveInfo(GuiGraphics guiGraphics) {
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.beehive.points", menu.getData(0)), leftPos + 48, topPos + 14, 0x404040, false);
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.beehive.bees", menu.getData(1)), leftPos + 120, topPos + 14, 0x404040, false);

        int x = leftPos + 26;
        int y = topPos + 30;
        guiGraphics.renderItem(new ItemStack(Items.HONEY_BLOCK), x, y);
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.beehive.block_points"), x + 18, y + 4, 0x404040, false);
        x += 76;
        guiGraphics.renderItem(new ItemStack(Items.HONEY_BOTTLE), x, y);
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.beehive.bottle_points"), x + 18, y + 4, 0x404040, false);
        guiGraphics.renderItem(new ItemStack(Items.GLASS_BOTTLE), x + 48, y);
    }

    private void renderChickenTimer(GuiGraphics guiGraphics) {
        if (menu.getHouseType() != MachineHouseType.CHICKEN) {
            return;
        }
        // Data slot 1 minus slot 0 is the ticks left, rounded up to seconds. Example: 100 − 61 =
        // 39 ticks, which gives (39 + 19) / 20 = 2 seconds.
        int remainingTicks = Math.max(0, menu.getData(1) - menu.getData(0));
        int seconds = (remainingTicks + 19) / 20;
        guiGraphics.drawString(font, Component.literal("産卵するまで：" + seconds + "s"), leftPos + 70, topPos + 24, 0x404040, false);
    }

    /**
     * Runs for every type from render but returns early unless the menu is CHICKEN and a client
     * level exists.
     */
    private void renderChickenHouseEntity(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.CHICKEN || minecraft == null || minecraft.level == null) {
            return;
        }
        Chicken chicken = EntityType.CHICKEN.create(minecraft.level);
        if (chicken == null) {
            return;
        }
        // Centre x 47 and bottom 50 are the chicken render box's x + size / 2 and y + size (32 +
        // 15 and 20 + 30).
        int centerX = leftPos + 32 + 15;
        int bottomY = topPos + 20 + 30;
        renderEntityInInventoryFollowsMouse(guiGraphics, centerX, bottomY, 20, mouseX, mouseY, chicken);
    }

    /**
     * The transfer amount in data slot 0 runs from 1 to 64, so the handle ratio is (value − 1) /
     * 63.
     */
    private void renderHopperSlider(GuiGraphics guiGraphics) {
        renderVanillaSlider(guiGraphics, leftPos + 43, topPos + 19, 90,
                Component.translatable("gui.oblelix.hopper_house.transfer", menu.getData(0)).getString(), (menu.getData(0) - 1) / 63.0d);
    }

    /**
     * Data slot 2 equal to 1 adds the check over the hopper icon. handleHopperControl sends 165
     * for this square.
     */
    private void renderHopperOnlyButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = leftPos + 16;
        int top = topPos + 20;
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, left, top, 36, 0);
        guiGraphics.renderItem(new ItemStack(Items.HOPPER), left + 1, top + 1);
        if (menu.getData(2) == 1) {
            renderForegroundCheck(guiGraphics, left, top);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, left, top);
    }

    /**
     * CURE shows a zombie and PILLAGER shows a pillager holding the weapon or a rotating preview,
     * both at the same spot and scale.
     */
    private void renderCureHouseEntity(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.CURE && menu.getHouseType() != MachineHouseType.PILLAGER) {
            return;
        }
        LivingEntity entity = createCureRenderEntity();
        if (entity == null) {
            return;
        }
        int centerX = leftPos + 43;
        int bottomY = topPos + 66;
        renderEntityInInventoryFollowsMouse(guiGraphics, centerX, bottomY, 22, mouseX, mouseY, entity);
    }

    /**
     * Returns null without a client level or when entity creation fails; the caller then draws
     * nothing.
     */
    private LivingEntity createCureRenderEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        if (menu.getHouseType() == MachineHouseType.PILLAGER) {
            Pillager pillager = EntityType.PILLAGER.create(minecraft.level);
            if (pillager != null) {
                // The pillager gets its own copy of the weapon stack, so the held item never
                // shares an ItemStack with the container or the cache.
                pillager.setItemInHand(InteractionHand.MAIN_HAND, getPillagerDisplayWeapon());
            }
            return pillager;
        }
        return EntityType.ZOMBIE.create(minecraft.level);
    }

    private void renderFrogHouseEntity(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.FROG) {
            return;
        }
        Frog frog = createFrogRenderEntity();
        if (frog == null) {
            return;
        }
        int centerX = leftPos + 51;
        int bottomY = topPos + 56;
        renderEntityInInventoryFollowsMouse(guiGraphics, centerX, bottomY, 18, mouseX, mouseY, frog);
    }

    private Frog createFrogRenderEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        Frog frog = EntityType.FROG.create(minecraft.level);
        if (frog != null) {
            frog.setVariant(frogVariant(menu.getData(0)));
        }
        return frog;
    }

    /**
     * Takes the synced index mod 3: 1 is warm, 2 is cold and everything else, negatives included,
     * is temperate. getHolderOrThrow throws if the variant is missing from the registry.
     */
    private Holder<FrogVariant> frogVariant(int index) {
        ResourceKey<FrogVariant> key = switch (Math.floorMod(index, 3)) {
            case 1 -> FrogVariant.WARM;
            case 2 -> FrogVariant.COLD;
            default -> FrogVariant.TEMPERATE;
        };
        // The variant comes from the registry's holder for the key, which is the form
        // Frog.setVariant takes.
        return BuiltInRegistries.FROG_VARIANT.getHolderOrThrow(key);
    }

    private void renderWoolHouseEntity(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.WOOL) {
            return;
        }
        Sheep sheep = createSheepRenderEntity();
        if (sheep == null) {
            return;
        }
        int centerX = leftPos + 45;
        int bottomY = topPos + 73;
        renderEntityInInventoryFollowsMouse(guiGraphics, centerX, bottomY, 24, mouseX, mouseY, sheep);
    }

    /**
     * The sheep's wool colour comes from the dye id in data slot 0.
     */
    private Sheep createSheepRenderEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return null;
        }
        Sheep sheep = EntityType.SHEEP.create(minecraft.level);
        if (sheep != null) {
            sheep.setColor(DyeColor.byId(menu.getData(0)));
        }
        return sheep;
    }

    /**
     * Data slot 2 minus slot 1 is the ticks left, rounded up to whole seconds and drawn as a bare
     * "Ns" string.
     */
    private void renderWoolTime(GuiGraphics guiGraphics) {
        int remainingTicks = Math.max(0, menu.getData(2) - menu.getData(1));
        int remainingSeconds = (remainingTicks + 19) / 20;
        guiGraphics.drawString(font, remainingSeconds + "s", leftPos + 114, topPos + 36, 0x404040, false);
    }

    /**
     * Copies the empty flame and arrow from the vanilla furnace texture, then overlays the lit
     * flame from data slots 0 and 1 and the cook arrow from slots 2 and 3.
     */
    private void renderFurnaceIndicators(GuiGraphics guiGraphics) {
        guiGraphics.blit(VANILLA_FURNACE, leftPos + 38, topPos + 32, 56, 36, 14, 14);
        guiGraphics.blit(VANILLA_FURNACE, leftPos + 61, topPos + 31, 79, 34, 24, 16);

        int litDuration = Math.max(1, menu.getData(1));
        int lit = menu.getData(0);
        if (lit > 0) {
            // Example: 100 of 200 lit ticks gives 100 × 13 / 200 + 1 = 7 pixels, cut from the
            // sprite's bottom so the flame burns downward. max(1, …) above stops a division by
            // zero.
            int height = lit * 13 / litDuration + 1;
            guiGraphics.blitSprite(FURNACE_LIT_PROGRESS, 14, 14, 0, 14 - height, leftPos + 38, topPos + 32 + 14 - height, 14, height);
        }

        int cookTotal = Math.max(1, menu.getData(3));
        // Example: 100 of 200 cook ticks gives 12, and the draw uses width + 1 = 13 pixels.
        int width = menu.getData(2) * 24 / cookTotal;
        if (width > 0) {
            guiGraphics.blitSprite(FURNACE_BURN_PROGRESS, 24, 16, 0, 0, leftPos + 61, topPos + 31, width + 1, 16);
        }
    }

    /**
     * handleControl calls sendEnderLink for this 25, 17 square. The tooltip says whether a
     * villager is present.
     */
    private void renderEnderLinkButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 25;
        int y = topPos + 17;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 18, 18);
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    /**
     * The settings button exists only once the house is linked. The grey fill covers the 92x20
     * area where renderBg draws the unlinked overlay.
     */
    private void renderEnderConfigButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!isEnderLinked()) {
            return;
        }
        guiGraphics.fill(leftPos + 61, topPos + 49, leftPos + 153, topPos + 69, 0xFFC6C6C6);
        renderWideButton(guiGraphics, 61, 49, Component.translatable("gui.oblelix.ender_config.settings"), mouseX, mouseY);
    }

    /**
     * Expects absolute x and y. The hover frame appears only inside the 18x18 square.
     */
    private void renderIconButtonHover(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    /**
     * Greys out the config area and shows a "visible when linked" hint while an ENDER house has no
     * link. renderEnderConfigButton draws over the same area once a link exists.
     */
    private void renderUnlinkedEnderAreas(GuiGraphics guiGraphics) {
        MachineHouseType type = menu.getHouseType();
        if (type == MachineHouseType.ENDER && !isEnderLinked()) {
            guiGraphics.fill(leftPos + 61, topPos + 49, leftPos + 153, topPos + 69, 0xFF999999);
            drawCenteredStringNoShadow(guiGraphics, Component.translatable("gui.oblelix.ender.visible_when_linked"),
                    leftPos + 107, topPos + 55, 0xFF303030);
            return;
        }
    }

    private void drawCenteredStringNoShadow(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    private void drawCenteredStringNoShadow(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    /**
     * Appends value + 1, so ("Mode ", 0) gives "Mode 1".
     */
    private String modeText(String prefix, int value) {
        return prefix + (value + 1);
    }

    /**
     * Like experienceButton but with dark grey text. x and y are panel-relative.
     */
    private void button(GuiGraphics guiGraphics, int x, int y, int w, int h, String text) {
        int left = leftPos + x;
        int top = topPos + y;
        guiGraphics.blitSprite(VANILLA_WIDGETS, left, top, w, h);
        guiGraphics.drawCenteredString(font, text, left + w / 2, top + 3, 0x303030);
    }

    /**
     * Maps value from min..max onto the slider and draws it 2 pixels above y. handleSlider tests y
     * − 2 for the same reason.
     */
    private void renderSlider(GuiGraphics guiGraphics, int x, int y, int width, int min, int max, int value, String labelKey) {
        int left = leftPos + x;
        int top = topPos + y - 2;
        // Example: a horizontal range of 3 on 1..5 gives (3 − 1) / 4 = 0.5, so the handle is
        // centred.
        double ratio = (double) (value - min) / (double) (max - min);
        renderVanillaSlider(guiGraphics, left, top, width,
                Component.translatable(labelKey, value).getString(), ratio);
    }

    /**
     * Shows a food limit that is even from 2 to 64, with a negative value meaning unlimited.
     * Unlimited is slot 32, the right end, and limited values map to (value − 2) / 2, clamped to
     * 0..31.
     */
    private void renderLimitSlider(GuiGraphics guiGraphics, int x, int y, int width, int value) {
        int left = leftPos + x;
        int top = topPos + y - 2;
        // Example: 34 gives index 16 and ratio 16 / 32 = 0.5. handleSlider's click mapping inverts
        // this.
        int index = value < 0 ? 32 : Math.max(0, Math.min(31, (value - 2) / 2));
        net.minecraft.network.chat.Component amount = value < 0
                ? net.minecraft.network.chat.Component.translatable("gui.oblelix.slider.unlimited")
                : net.minecraft.network.chat.Component.literal(String.valueOf(value));
        renderVanillaSlider(guiGraphics, left, top, width,
                net.minecraft.network.chat.Component.translatable("gui.oblelix.slider.food", amount).getString(), index / 32.0d);
    }

    /**
     * Draws a 20-pixel-tall vanilla slider with an 8-pixel handle and centred white text. The
     * ratio is clamped, so out-of-range values stop the handle at an end.
     */
    private void renderVanillaSlider(GuiGraphics guiGraphics, int left, int top, int width, String text, double ratio) {
        // The handle travels width − 8 pixels. Example: width 90 at ratio 0.5 puts it 41 pixels
        // in.
        int handleX = left + (int) (Math.max(0.0d, Math.min(1.0d, ratio)) * (width - 8));
        guiGraphics.blitSprite(VANILLA_SLIDER, left, top, width, 20);
        guiGraphics.blitSprite(VANILLA_SLIDER_HANDLE, handleX, top, 8, 20);
        guiGraphics.drawCenteredString(font, text, left + width / 2, top + 6, 0xFFFFFF);
    }

    /**
     * Data slot 1 minus slot 0 is the remaining craft ticks; nothing is drawn when it is 0.
     */
    private void renderCraftTime(GuiGraphics guiGraphics) {
        int remaining = Math.max(0, menu.getData(1) - menu.getData(0));
        if (remaining <= 0) {
            return;
        }
        // Example: 30 ticks is shown as "1.5s", using a dot whatever the locale.
        String text = String.format(Locale.ROOT, "%.1fs", remaining / 20.0f);
        guiGraphics.drawString(font, text, leftPos + 118, topPos + 38, 0x404040, false);
    }

    /**
     * Draws the vanilla furnace arrow and fills it from data slots 0 and 1, the same way the
     * furnace cook arrow is filled.
     */
    private void renderDismantlingProgress(GuiGraphics guiGraphics) {
        int x = leftPos + 67;
        int y = topPos + 32;
        guiGraphics.blit(VANILLA_FURNACE, x, y, 79, 34, 24, 16);
        int total = Math.max(1, menu.getData(1));
        int width = menu.getData(0) * 24 / total;
        if (width > 0) {
            guiGraphics.blitSprite(FURNACE_BURN_PROGRESS, 24, 16, 0, 0, x, y, width + 1, 16);
        }
    }

    private void renderComingSoon(GuiGraphics guiGraphics) {
        guiGraphics.drawString(font, "coming soon", leftPos + 80, topPos + 30, 0x404040, false);
    }

    /**
     * Each ghost ingredient i is drawn over container slot 1 + i in a 3x3 grid starting at 8, 14.
     * A ghost is skipped if it is empty or the real slot holds an item. Each ghost gets the "0"
     * badge from renderGhostItem.
     */
    private void renderCraftGhosts(GuiGraphics guiGraphics) {
        if (!(menu.getMachineContainer() instanceof CraftHouseBlockEntity craftHouse)) {
            return;
        }
        NonNullList<ItemStack> ghosts = craftHouse.getGhostIngredients();
        for (int i = 0; i < ghosts.size(); i++) {
            ItemStack ghost = ghosts.get(i);
            if (ghost.isEmpty() || !menu.getMachineContainer().getItem(1 + i).isEmpty()) {
                continue;
            }
            // Example: i = 4 gives column 1 and row 1, so x + 26 and y + 32.
            int x = leftPos + 8 + i % 3 * 18;
            int y = topPos + 14 + i / 3 * 18;
            renderGhostItem(guiGraphics, ghost, x, y);
        }
    }

    /**
     * Same grid as the craft ghosts but starting at 98, 14 over slots 2 + i. The faint style is
     * used, with no "0" badge.
     */
    private void renderDismantlingGhosts(GuiGraphics guiGraphics) {
        if (!(menu.getMachineContainer() instanceof DismantlingHouseBlockEntity dismantlingHouse)) {
            return;
        }
        NonNullList<ItemStack> ghosts = dismantlingHouse.getGhostIngredients();
        for (int i = 0; i < ghosts.size(); i++) {
            ItemStack ghost = ghosts.get(i);
            if (ghost.isEmpty() || !menu.getMachineContainer().getItem(2 + i).isEmpty()) {
                continue;
            }
            int x = leftPos + 98 + i % 3 * 18;
            int y = topPos + 14 + i / 3 * 18;
            renderFaintGhostItem(guiGraphics, ghost, x, y);
        }
    }

    /**
     * The golden apple ghost is fixed. The weakness ghost rotates through four item forms; both
     * appear only while their slot is empty.
     */
    private void renderCureIngredientGhosts(GuiGraphics guiGraphics) {
        Container container = menu.getMachineContainer();
        if (container.getItem(CureHouseBlockEntity.GOLDEN_APPLE_SLOT).isEmpty()) {
            renderFaintGhostItem(guiGraphics, new ItemStack(Items.GOLDEN_APPLE), leftPos + 116, topPos + 32);
        }
        if (container.getItem(CureHouseBlockEntity.POTION_SLOT).isEmpty()) {
            renderFaintGhostItem(guiGraphics, getWeaknessCureGhostItem(), leftPos + 134, topPos + 32);
        }
    }

    /**
     * The weapon ghost reuses the pillager's display weapon, so the rotating tool in the slot
     * matches the one in the pillager's hand. Slot 2 shows a mob memory ghost while it is empty.
     */
    private void renderPillagerHouseGhosts(GuiGraphics guiGraphics) {
        Container container = menu.getMachineContainer();
        if (container.getItem(PillagerHouseBlockEntity.WEAPON_SLOT).isEmpty()) {
            renderFaintGhostItem(guiGraphics, getPillagerDisplayWeapon(), leftPos + 116, topPos + 32);
        }
        if (container.getItem(2).isEmpty()) {
            renderFaintGhostItem(guiGraphics, new ItemStack(ModItems.MOB_MEMORY.get()), leftPos + 134, topPos + 32);
        }
    }

    // Shows the inserted weapon, or else a random iron tool that changes every 40 ticks.
    private ItemStack getPillagerDisplayWeapon() {
        // A real weapon always wins, copied so the preview never shares an ItemStack with the
        // container.
        ItemStack inserted = menu.getMachineContainer().getItem(PillagerHouseBlockEntity.WEAPON_SLOT);
        if (!inserted.isEmpty()) {
            return inserted.copy();
        }
        // The wall-clock fallback divides milliseconds by 50 so both clocks count in roughly the
        // same tick steps.
        long tick = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime()
                : System.currentTimeMillis() / 50L;
        // A new tool is chosen when nothing is cached yet or the 40-tick period has passed;
        // otherwise the cached stack is kept between frames.
        if (pillagerPreviewWeapon.isEmpty() || tick >= pillagerPreviewWeaponChangeAt) {
            var rotationWeapons = Arrays.asList(
                    Items.IRON_SWORD,
                    Items.IRON_AXE,
                    Items.IRON_PICKAXE,
                    Items.IRON_SHOVEL,
                    Items.IRON_HOE
            );
            int previous = pillagerPreviewWeapon.isEmpty() ? -1 : rotationWeapons.indexOf(pillagerPreviewWeapon.getItem());
            int index = minecraft != null && minecraft.level != null
                    ? minecraft.level.random.nextInt(rotationWeapons.size())
                    : ThreadLocalRandom.current().nextInt(rotationWeapons.size());
            // If the random pick repeats the previous tool, it is moved on by one, so consecutive
            // previews always differ. Example: the previous tool was the axe at index 1 and 1 is
            // drawn again, so the pickaxe at 2 is used.
            if (index == previous) {
                index = (index + 1) % rotationWeapons.size();
            }
            pillagerPreviewWeapon = new ItemStack(rotationWeapons.get(index));
            // The next change is scheduled from the same clock that was read above.
            pillagerPreviewWeaponChangeAt = tick + 40;
        }
        // Returns a copy, so a caller such as setItemInHand cannot change the cached preview.
        return pillagerPreviewWeapon.copy();
    }

    /**
     * Cycles potion, splash potion, lingering potion and tipped arrow, changing every 20 ticks.
     * Example: tick 45 gives 45 / 20 = 2, so the lingering potion.
     */
    private ItemStack getWeaknessCureGhostItem() {
        long tick = minecraft == null || minecraft.level == null ? System.currentTimeMillis() / 50L : minecraft.level.getGameTime();
        // The long is reduced mod 4 before the cast to int, so the switch value stays between 0
        // and 3.
        return switch ((int) ((tick / 20L) % 4L)) {
            case 0 -> PotionContents.createItemStack(Items.POTION, Potions.WEAKNESS);
            case 1 -> PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WEAKNESS);
            case 2 -> PotionContents.createItemStack(Items.LINGERING_POTION, Potions.WEAKNESS);
            default -> PotionContents.createItemStack(Items.TIPPED_ARROW, Potions.WEAKNESS);
        };
    }

    /**
     * The chosen recipe's result is drawn at 98, 14 without the "0" badge, unlike the ingredient
     * ghosts.
     */
    private void renderRecipeGhost(GuiGraphics guiGraphics) {
        if (menu.getMachineContainer() instanceof CraftHouseBlockEntity craftHouse) {
            ItemStack recipe = craftHouse.getRecipeStack();
            if (!recipe.isEmpty()) {
                renderGhostItem(guiGraphics, recipe, leftPos + 98, topPos + 14, false);
            }
        }
    }

    private void renderCraftRecipeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!shouldShowCraftRecipeButton()) {
            return;
        }
        int x = leftPos + 122;
        int y = topPos + 13;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 0, 94);
        if (inside(mouseX, mouseY, new int[]{122, 13, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    /**
     * Passes a null level when minecraft is null; hasMultipleRecipes decides what that means.
     * Render, click and tooltip all call this helper.
     */
    private boolean shouldShowCraftRecipeButton() {
        return menu.getMachineContainer() instanceof CraftHouseBlockEntity craftHouse
                && craftHouse.hasMultipleRecipes(minecraft == null ? null : minecraft.level);
    }

    private void renderDismantlingRecipeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!shouldShowDismantlingRecipeButton()) {
            return;
        }
        int x = leftPos + 70;
        int y = topPos + 14;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 0, 94);
        if (inside(mouseX, mouseY, new int[]{70, 14, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private boolean shouldShowDismantlingRecipeButton() {
        return menu.getMachineContainer() instanceof DismantlingHouseBlockEntity dismantlingHouse
                && dismantlingHouse.hasMultipleRecipes(minecraft == null ? null : minecraft.level);
    }

    /**
     * The default form adds the "0" count badge.
     */
    private void renderGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        renderGhostItem(guiGraphics, stack, x, y, true);
    }

    /**
     * Draws the item normally, then with showZero a translucent dark box and a yellow "0" in the
     * slot's lower right. They are lifted 300 units forward so they cover the item.
     */
    private void renderGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y, boolean showZero) {
        guiGraphics.pose().pushPose();
        guiGraphics.renderItem(stack, x, y);
        guiGraphics.pose().popPose();

        // Example of the badge area: x + 8 to x + 16 across and y + 7 to y + 16 down.
        if (showZero) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(0F, 0F, 300F);
            guiGraphics.fill(x + 8, y + 7, x + 16, y + 16, 0xAA000000);
            guiGraphics.drawString(font, "0", x + 10, y + 8, 0xFFFF55, true);
            guiGraphics.pose().popPose();
        }
    }

    /** 通用淡显原物品；比 renderGhostItem 更浅。 */
    private void renderFaintGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        // The item is drawn first at its normal depth, then washed out by the layers below.
        guiGraphics.pose().pushPose();
        guiGraphics.renderItem(stack, x, y);
        guiGraphics.pose().popPose();

        // Two translucent fills lifted 300 units forward cover the whole 16x16 item and fade it
        // toward light grey.
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(0F, 0F, 300F);
        RenderSystem.enableBlend();
        guiGraphics.fill(x, y, x + 16, y + 16, 0x66FFFFFF);
        guiGraphics.fill(x, y, x + 16, y + 16, 0x44C0C0C0);
        guiGraphics.pose().popPose();
    }

    /** 在淡显物品上再盖一层浅白色。 */
    private void renderPaleGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        // Adds one more translucent white layer at depth 310, above the faint layers at 300, so
        // these ghosts look paler than renderFaintGhostItem alone.
        renderFaintGhostItem(guiGraphics, stack, x, y);
        guiGraphics.pose().pushPose();
        // 310 is above the 300 used inside renderFaintGhostItem, so this layer covers those.
        guiGraphics.pose().translate(0F, 0F, 310F);
        guiGraphics.fill(x, y, x + 16, y + 16, 0x66FFFFFF);
        guiGraphics.pose().popPose();
    }

    /**
     * Checks in order: the MULTI list button, committing the compact box, remote tabs, the side
     * button, the enchant scroller, the DJ setting slider, the DJ scroller, the hopper slider,
     * then handleControl, and finally vanilla slot handling. The first check that consumes the
     * click ends the chain.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && menu.getHouseType() == MachineHouseType.MULTI
                && menu.getData(0) != 0
                && inside(mouseX, mouseY, new int[]{26, 58, 18, 18})) {
            PacketDistributor.sendToServer(
                    new CartographyHouseSettingsPacket(menu.containerId, -2, 0));
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // The compact commit does not consume the click, so the click still reaches a slot or
        // button after the box's value is sent.
        if (button == 0 && compactTargetCountBox != null && compactTargetCountBox.isFocused() && !compactTargetCountBox.isMouseOver(mouseX, mouseY)) {
            commitCompactTargetCount();
            compactTargetCountBox.setFocused(false);
        }
        // Remote tabs are tested for any mouse button; they decide for themselves which buttons
        // they accept.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, leftPos, topPos)) {
            return true;
        }
        // The side button sends the id defined by OperationalHouseBlockEntity, so the block
        // entity's own constant routes it.
        if (button == 0 && HouseSideButton.isMouseOver(mouseX, mouseY, leftPos, topPos)) {
            clickButton(OperationalHouseBlockEntity.SIDE_BUTTON_ID);
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // The enchant drag flag is reset on each left click, and set again only when the press
        // lands on the track while more than three entries exist.
        if (button == 0 && isEnchantTransferHouse()) {
            draggingEnchantScroller = false;
            if (inside(mouseX, mouseY, new int[]{162, 10, 6, 60}) && getEnchantments().size() > 3) {
                draggingEnchantScroller = true;
                return true;
            }
        }
        // Pressing on the open setting slider sets its value at once and starts a drag that
        // mouseDragged continues.
        if (button == 0 && hasDjSettingData()) {
            draggingDjSettingSlider = false;
            if (insideDjSettingSlider(mouseX, mouseY)) {
                draggingDjSettingSlider = true;
                updateDjSettingSlider(mouseX, 0);
                return true;
            }
        }
        // The DJ scroll track at 115, 14 can be dragged only when there are more than nine tracks.
        // The offset jumps to the pressed point immediately.
        if (button == 0 && menu.getHouseType() == MachineHouseType.DJ) {
            draggingDjScroller = false;
            if (inside(mouseX, mouseY, new int[]{115, 14, 6, 180}) && getDjMusicEntries().size() > 9) {
                draggingDjScroller = true;
                updateDjScroll(mouseY);
                return true;
            }
        }
        // A press on the hopper slider sets the value at once, starts a drag and plays the click
        // sound. handleHopperControl is not reached for this press.
        if (button == 0 && menu.getHouseType() == MachineHouseType.HOPPER) {
            draggingHopperSlider = false;
            if (inside(mouseX, mouseY, new int[]{43, 19, 90, 20})) {
                draggingHopperSlider = true;
                updateHopperSlider(mouseX, 0);
                HouseButtonSounds.playClick(minecraft);
                return true;
            }
        }
        // scrollDelta 0 tells handleControl this is a click rather than a wheel step.
        if (button == 0 && handleControl(mouseX, mouseY, 0)) {
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Enter or keypad Enter commits a focused compact box. Other keys go to a focused edit box
     * before vanilla handling; the existing note explains why.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter removes focus after committing, so later keys reach the screen again.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && compactTargetCountBox != null && compactTargetCountBox.isFocused()) {
            commitCompactTargetCount();
            compactTargetCountBox.setFocused(false);
            return true;
        }
        // A focused text box keeps its keys, Escape (256) aside, so the inventory key types
        // instead of closing the screen.
        if (keyCode != 256 && getFocused() instanceof EditBox box && box.canConsumeInput()) {
            box.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Each drag type is tied to its house type as well as its flag. Only the first active drag is
     * updated; otherwise the event goes to vanilla slot dragging.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingEnchantScroller && isEnchantTransferHouse()) {
            int maxOffset = Math.max(0, getEnchantments().size() - 3);
            // Subtracts half the 27-pixel thumb so the thumb centre follows the cursor over the
            // 33-pixel range. Example: with 7 entries (maximum offset 4) and the cursor 40 pixels
            // below the panel top, (40 − 10 − 13.5) / 33 = 0.5, which rounds to offset 2.
            float ratio = ((float) mouseY - (topPos + 10) - 13.5F) / 33.0F;
            enchantScrollOffset = Math.max(0, Math.min(maxOffset, (int) (ratio * maxOffset + 0.5F)));
            return true;
        }
        if (draggingDjScroller && menu.getHouseType() == MachineHouseType.DJ) {
            updateDjScroll(mouseY);
            return true;
        }
        // Each drag step sends a new value to the server, so volume or range changes while the
        // slider moves.
        if (draggingDjSettingSlider && hasDjSettingData()) {
            updateDjSettingSlider(mouseX, 0);
            return true;
        }
        if (draggingHopperSlider && menu.getHouseType() == MachineHouseType.HOPPER) {
            updateHopperSlider(mouseX, 0);
            return true;
        }
        // The experience slider changes only local state here; nothing is sent until confirm.
        if (draggingExperienceSlider && menu.getHouseType() == MachineHouseType.EXPERIENCE) {
            updateExperienceSlider(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the left button ends every drag at once, whichever one was active.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            draggingEnchantScroller = false;
            draggingDjScroller = false;
            draggingDjSettingSlider = false;
            draggingHopperSlider = false;
            draggingExperienceSlider = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Any positive wheel delta counts as +1 and any negative as −1, so fast wheels and trackpads
     * move one step per event.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // A handled scroll stops here; otherwise the event goes on to vanilla handling.
        if (delta != 0 && handleControl(mouseX, mouseY, delta > 0 ? 1 : -1)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    /**
     * Routes a click (scrollDelta 0) or a ±1 wheel step to the house type's controls and returns
     * true when it was used. Branches that do not test scrollDelta, such as SPAWNER, DISPOSAL,
     * FAMILY, FROG, WOOL, CHUNK and TRADING_TABLE, fire their button on a wheel step over the
     * control as well as on a click.
     */
    private boolean handleControl(double mouseX, double mouseY, int scrollDelta) {
        MachineHouseType type = menu.getHouseType();
        // The spawner rectangles pass through spawnerButtonY, matching the drawn positions on both
        // single and multi spawners.
        if (type == MachineHouseType.SPAWNER) {
            if (inside(mouseX, mouseY, new int[]{55, spawnerButtonY(22), 18, 18})) {
                clickButton(3);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{55, spawnerButtonY(45), 18, 18})) {
                clickButton(2);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{78, spawnerButtonY(21), 88, 20})) {
                clickButton(0);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{78, spawnerButtonY(44), 88, 20})) {
                clickButton(1);
                return true;
            }
        } else if (type == MachineHouseType.DISPOSAL && inside(mouseX, mouseY, new int[]{16, 49, 18, 18})) {
            // Button 0 on DISPOSAL.
            clickButton(0);
            return true;
        } else if (type == MachineHouseType.CRAFT && scrollDelta == 0 && shouldShowCraftRecipeButton() && inside(mouseX, mouseY, new int[]{122, 13, 18, 18})) {
            // Recipe cycling sends 850 for CRAFT and 851 for DISMANTLING, and only when those
            // buttons are visible.
            clickButton(850);
            return true;
        } else if (type == MachineHouseType.DISMANTLING && scrollDelta == 0 && shouldShowDismantlingRecipeButton() && inside(mouseX, mouseY, new int[]{70, 14, 18, 18})) {
            clickButton(851);
            return true;
        } else if (type == MachineHouseType.FAMILY && inside(mouseX, mouseY, new int[]{139, 49, 18, 18})) {
            clickButton(500);
            return true;
        } else if (type == MachineHouseType.FROG && inside(mouseX, mouseY, new int[]{35, 32, 32, 18})) {
            clickButton(700);
            return true;
        } else if (type == MachineHouseType.WOOL && inside(mouseX, mouseY, new int[]{19, 32, 51, 51}) && menu.getCarried().getItem() instanceof DyeItem) {
            // Only reacts when the cursor is carrying a dye item, so clicking the sheep with an
            // empty hand does nothing here.
            clickButton(710);
            return true;
        } else if (type == MachineHouseType.FEEDING) {
            // Each slider tests its own rectangle, and the first hit wins. Slider index k sends (k
            // + 1) × 100 + value, so ids start at 100, 200 and 300.
            return handleSlider(mouseX, mouseY, scrollDelta, 0, 25, 10, 63, 1, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 1, 88, 10, 63, 0, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 2, 25, 29, 126, 0, 32, true);
        } else if (type == MachineHouseType.COLLECTION && !menu.isMultiCollection()) {
            return handleSlider(mouseX, mouseY, scrollDelta, 0, 25, 10, 61, 1, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 1, 90, 10, 61, 0, 5, false);
        } else if (type == MachineHouseType.CHUNK) {
            // Cells return 0 to 24, so ids run from 600 to 624, matching the mask bit order.
            int index = chunkButtonIndex(mouseX, mouseY);
            if (index >= 0) {
                clickButton(600 + index);
                return true;
            }
        } else if (type == MachineHouseType.EXPERIENCE) {
            return handleExperienceControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.ENCHANT || type == MachineHouseType.GRINDSTONE) {
            return handleEnchantControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.ENDER && inside(mouseX, mouseY, new int[]{25, 17, 18, 18})) {
            // Pressing the link button sends both keywords with link = true, provided an ender
            // villager is present.
            sendEnderLink();
            return true;
        } else if (type == MachineHouseType.ENDER && isEnderLinked() && inside(mouseX, mouseY, new int[]{61, 49, 88, 20})) {
            // Saves the draft before switching screens, so the keywords are stored even though the
            // config screen has no keyword boxes.
            saveEnderLinkOnClose();
            if (minecraft != null && minecraft.player != null) {
                HouseButtonSounds.playClick(minecraft);
                minecraft.setScreen(new EnderHouseConfigScreen(menu, minecraft.player.getInventory(), title));
            }
            return true;
        } else if (type == MachineHouseType.TRADING_TABLE) {
            // Reroll sends 700 only while it is visible. Force-open (701) and mute (702) are
            // always clickable.
            if (canResetTradingTableTrades() && inside(mouseX, mouseY, new int[]{61, 45, 18, 18})) {
                clickButton(700);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{88, 45, 18, 18})) {
                clickButton(701);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{115, 45, 18, 18})) {
                clickButton(702);
                return true;
            }
        } else if (type == MachineHouseType.DJ) {
            return handleDjHouseControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.SPEAKER) {
            return handleSpeakerHouseControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.GHAST) {
            return handleGhastControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.CREEPER) {
            return handleCreeperControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.OBSERVER) {
            return handleObserverControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.CAT) {
            return handleCatControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.HOPPER) {
            return handleHopperControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.BREEZE) {
            // 微风人操作：第一个为点击按钮；下面两个滑块支持点击和滚轮，取值 1..10。
            if (inside(mouseX, mouseY, new int[]{61, 20, 90, 20})) {
                clickButton(0);
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{61, 48, 90, 20})) {
                // A click maps the position over 82 pixels (90 − 8) to 1..10; a wheel step adds ±1
                // to the current value. Example: 41 pixels in gives 0.5 × 9 = 4.5, rounded to 5,
                // so value 6 and id 106. The distance slider below sends 111 to 120.
                int value = scrollDelta != 0 ? menu.getData(1) + scrollDelta
                        : 1 + (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + 61)) / 82.0)) * 9);
                // The value is clamped to 1..10 before sending, so the strength ids always fall in
                // 101..110.
                clickButton(100 + Math.max(1, Math.min(10, value)));
                return true;
            }
            if (inside(mouseX, mouseY, new int[]{61, 76, 90, 20})) {
                int value = scrollDelta != 0 ? menu.getData(2) + scrollDelta
                        : 1 + (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + 61)) / 82.0)) * 9);
                clickButton(110 + Math.max(1, Math.min(10, value)));
                return true;
            }
        } else if (type == MachineHouseType.WITCH) {
            return handleWitchControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.SNIFFER) {
            return handleSnifferControl(mouseX, mouseY, scrollDelta);
        }
        return false;
    }

    /**
     * Button 0 for a click on the range button; wheel steps over it are ignored.
     */
    private boolean handleSnifferControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            clickButton(0);
            return true;
        }
        return false;
    }

    /**
     * Both observer toggles react to clicks only.
     */
    private boolean handleObserverControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 21, 88, 20})) {
            clickButton(820);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            clickButton(821);
            return true;
        }
        return false;
    }

    /**
     * Age filter 832, friendliness toggle 830 and colour change 831. All three react to clicks
     * only.
     */
    private boolean handleCatControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{62, 23, 18, 18})) {
            clickButton(830);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{62, 46, 18, 18})) {
            clickButton(832);
            return true;
        }
        // 主按钮位于两个切换按钮右侧，点击区不重叠。
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{98, 41, 52, 35})) {
            // The colour change uses the same 98, 41, 52x35 rectangle the cat preview is drawn in.
            clickButton(831);
            return true;
        }
        return false;
    }

    /**
     * The hopper-only toggle reacts to clicks only. Any click or wheel step inside the slider
     * rectangle updates the amount.
     */
    private boolean handleHopperControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{16, 20, 18, 18})) {
            clickButton(165);
            return true;
        }
        // Returns false outside the slider so the wheel event can reach other handlers.
        if (!inside(mouseX, mouseY, new int[]{43, 19, 90, 20})) {
            return false;
        }
        updateHopperSlider(mouseX, scrollDelta);
        return true;
    }

    /**
     * A wheel step adds ±1 to the current amount. A click maps 82 pixels to 1..64. Example: 41
     * pixels in gives 0.5 × 63 = 31.5, rounded to 32, so 33 and id 133. Ids stay between 101 and
     * 164, below the toggle's 165.
     */
    private void updateHopperSlider(double mouseX, int scrollDelta) {
        int value = scrollDelta != 0
                ? menu.getData(0) + scrollDelta
                : 1 + (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + 43)) / 82.0)) * 63);
        clickButton(100 + Math.max(1, Math.min(64, value)));
    }

    private boolean handleWitchControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 21, 88, 20})) {
            clickButton(840);
            return true;
        }
        return false;
    }

    private boolean handleGhastControl(double mouseX, double mouseY, int scrollDelta) {
        // The slider uses y 23 so handleSlider's y − 2 test lines up with the slider drawn at 21.
        // It sends 100 + gunpowder.
        if (handleSlider(mouseX, mouseY, scrollDelta, 0, 61, 23, 88, 0, 10, false)) {
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            clickButton(810);
            return true;
        }
        return false;
    }

    /**
     * Same layout as the ghast handler; the damage toggle is button 800.
     */
    private boolean handleCreeperControl(double mouseX, double mouseY, int scrollDelta) {
        if (handleSlider(mouseX, mouseY, scrollDelta, 0, 61, 23, 88, 0, 10, false)) {
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            clickButton(800);
            return true;
        }
        return false;
    }

    /**
     * Checks in order: blocked playback without a villager, the setting buttons, the open slider,
     * track rows, the seek bar, the transport buttons, then list scrolling. Each hit returns true
     * at once.
     */
    private boolean handleDjHouseControl(double mouseX, double mouseY, int scrollDelta) {
        // Without a villager, a DJ block (not a personal player) answers playback clicks with an
        // action-bar message and never sends them.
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
        // The open slider takes both clicks and wheel steps while the cursor is over it.
        if (insideDjSettingSlider(mouseX, mouseY) && updateDjSettingSlider(mouseX, scrollDelta)) {
            return true;
        }
        // A click on a track row selects that track. The row index accounts for the scroll offset.
        if (scrollDelta == 0) {
            int clickedMusicIndex = djMusicIndexAt(mouseX, mouseY);
            if (clickedMusicIndex >= 0) {
                selectDjTrack(clickedMusicIndex);
                return true;
            }
        }
        // Clicking the 5-pixel bar seeks to that point, but only while a playback status exists.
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
        // A wheel step up (+1) lowers the offset, so content moves the way the wheel turns.
        // Example: with 12 tracks the offset stays between 0 and 3.
        if (scrollDelta != 0 && inside(mouseX, mouseY, new int[]{7, 13, 116, 182})) {
            int maxOffset = Math.max(0, getDjMusicEntries().size() - 9);
            djScrollOffset = Math.max(0, Math.min(maxOffset, djScrollOffset - scrollDelta));
            // Returns false when the list cannot scroll, so the event goes on to vanilla handling.
            return maxOffset > 0;
        }
        return false;
    }

    /**
     * Returns the list index under the cursor, or −1 outside the list or below its last track.
     * Example: 45 pixels below the list top is row 2, so offset + 2.
     */
    private int djMusicIndexAt(double mouseX, double mouseY) {
        if (!inside(mouseX, mouseY, new int[]{8, 14, 106, 180})) {
            return -1;
        }
        // mouseY is truncated to int before subtracting, so a row boundary belongs to the lower
        // row.
        int row = ((int) mouseY - topPos - 14) / 20;
        int selected = djScrollOffset + row;
        return selected >= 0 && selected < getDjMusicEntries().size() ? selected : -1;
    }

    /**
     * Updates the music memory's selection on the client immediately, so the list and status
     * change before the server answers. It then sends action 7 for a personal player or a select
     * packet for a DJ block.
     */
    private void selectDjTrack(int selected) {
        ItemStack music = this.menu.getMachineContainer().getItem(1);
        if (!music.is(ModItems.MUSIC_MEMORY.get())) return;
        // The local item is changed before sending, so renderDjPlaybackStatus shows the new track
        // on the next frame.
        MusicMemoryItem.setSelectedMusic(music, selected);
        if (menu.isMusicPlayer()) {
            sendMusicPlayerAction(7, selected);
        } else {
            PacketDistributor.sendToServer(DjPlaybackControlPacket.select(this.menu.containerId, this.menu.getBlockPos(), selected));
        }
        HouseButtonSounds.playClick(minecraft);
    }

    /**
     * The speaker's setting buttons open sliders 1 and 2 only. Wheel steps and clicks over the
     * open slider go through updateDjSettingSlider.
     */
    private boolean handleSpeakerHouseControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{88, 23, 18, 18})) {
            toggleDjSettingSlider(1);
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{112, 23, 18, 18})) {
            toggleDjSettingSlider(2);
            return true;
        }
        // Without an open slider, insideDjSettingSlider is false and the event is left unhandled.
        return insideDjSettingSlider(mouseX, mouseY) && updateDjSettingSlider(mouseX, scrollDelta);
    }

    /**
     * Pressing the button of the slider that is already open closes it; pressing another button
     * switches to that slider.
     */
    private void toggleDjSettingSlider(int index) {
        activeDjSettingSlider = activeDjSettingSlider == index ? 0 : index;
    }

    /**
     * Always false while no slider is open, so the empty slider area never swallows clicks.
     */
    private boolean insideDjSettingSlider(double mouseX, double mouseY) {
        return activeDjSettingSlider != 0 && inside(mouseX, mouseY, new int[]{settingSliderX(), settingSliderY(), settingSliderWidth(), 20});
    }

    // Slider 1 is the volume, 2 the hearing range, 3 the selected track's volume.
    private boolean updateDjSettingSlider(double mouseX, int scrollDelta) {
        if (activeDjSettingSlider == 1) {
            // A wheel step moves the volume by 1 percent, and a click sets it from the cursor
            // position.
            int volume = scrollDelta != 0 ? getDjVolumePercent() + scrollDelta : sliderValue(mouseX, settingSliderX(), settingSliderWidth(), 0, 100);
            volume = Math.max(0, Math.min(100, volume));
            if (menu.isMusicPlayer()) {
                sendMusicPlayerAction(8, volume);
            } else {
                // On a DJ block or speaker the volume travels as button id 300 + volume, which is
                // 300 to 400.
                clickButton(300 + volume);
            }
            return true;
        }
        if (activeDjSettingSlider == 3) {
            // The track volume allows 0 to 200 percent, twice the house range, and is then passed
            // through sanitizeVolumePercent.
            int volume = scrollDelta != 0 ? getSelectedTrackVolumePercent() + scrollDelta : sliderValue(mouseX, settingSliderX(), settingSliderWidth(), 0, 200);
            volume = MusicMemoryItem.sanitizeVolumePercent(volume);
            ItemStack music = menu.getMachineContainer().getItem(1);
            int selected = MusicMemoryItem.getSelectedMusic(music);
            // With no selected track the event is consumed but nothing is changed or sent.
            if (selected < 0) return true;
            // Writes the volume into the client's copy of the item first, so the slider updates
            // before the server answers.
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
            // The hearing range travels as 400 + range, which is 416 to 464.
            clickButton(400 + range);
            return true;
        }
        return false;
    }

    /**
     * Maps the cursor over the handle's travel (width − 8) to min..max and rounds to the nearest
     * whole number. Example: width 105 leaves 97 pixels, so 48.5 pixels in gives 50 on 0..100, or
     * 40 on 16..64.
     */
    private int sliderValue(double mouseX, int sliderX, int sliderWidth, int min, int max) {
        // Clamping lets a click or drag past either end still land on min or max.
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + sliderX)) / (sliderWidth - 8)));
        return min + (int) Math.round(ratio * (max - min));
    }

    /**
     * Covers the seek bar and all five transport buttons. The villager check in
     * handleDjHouseControl blocks exactly these controls.
     */
    private boolean isDjPlaybackControl(double mouseX, double mouseY) {
        return inside(mouseX, mouseY, new int[]{126, 58, 159, 5})
                || inside(mouseX, mouseY, new int[]{149, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{173, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{197, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{221, 85, 18, 18})
                || inside(mouseX, mouseY, new int[]{245, 85, 18, 18});
    }

    /**
     * On a personal player it sends action 0 while playing and 1 otherwise. On a DJ block it sends
     * a pause or a play packet, chosen by the same isPlaying test.
     */
    private void toggleDjPlayback() {
        BlockPos dj = djPlaybackKey();
        if (menu.isMusicPlayer()) {
            // The playing state is read from the client-side player, so the request matches what
            // the screen shows.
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

    /**
     * Does nothing without a status, since there is no duration to map the click onto.
     */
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

    /**
     * A personal player's playback is keyed by the shared PERSONAL_PLAYER_POS, and a DJ block's by
     * its own position. Status, play state and control packets all use this key.
     */
    private BlockPos djPlaybackKey() {
        return menu.isMusicPlayer() ? DjMusicPlayer.PERSONAL_PLAYER_POS : this.menu.getBlockPos();
    }

    /**
     * Personal-player actions used here: 0 and 1 toggle playback, 2 seeks, 3 and 4 go to the
     * previous and next track, 5 shuffles, 6 cycles repeat, 7 selects a track, 8 sets volume, 9
     * sets track volume and 10 toggles priority.
     */
    private void sendMusicPlayerAction(int action, long value) {
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(this.menu.containerId, action, value));
    }

    /**
     * Maps the cursor along the 159-pixel bar to a time. Example: 80 pixels in over 200,000 ms
     * gives 80 / 159 × 200000 ≈ 100,629 ms.
     */
    private long progressMousePositionMillis(double mouseX, long duration) {
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + 126)) / 159.0D));
        // max(1, duration) keeps the result at least 0 when the duration is zero or negative.
        return Math.round(Math.max(1L, duration) * ratio);
    }

    /**
     * Subtracts half the 27-pixel thumb and divides by the 153-pixel range, so the thumb centre
     * follows the cursor. Example: a cursor 90 pixels below the list top with a maximum offset of
     * 4 gives 76.5 / 153 = 0.5, which rounds to 2.
     */
    private void updateDjScroll(double mouseY) {
        int maxOffset = Math.max(0, getDjMusicEntries().size() - 9);
        float percentage = ((float) mouseY - (topPos + 14) - 13.5F) / 153.0F;
        djScrollOffset = Math.max(0, Math.min(maxOffset, (int) (percentage * maxOffset + 0.5F)));
    }

    /**
     * Strips everything from the last dot. "song.ogg" becomes "song", while ".hidden" keeps its
     * leading dot because dot must be above 0. null becomes "".
     */
    private static String defaultDisplayName(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName == null ? "" : fileName;
    }

    /**
     * Negative durations are shown as "--:--". Minutes are not capped at 59, so 6000 seconds is
     * shown as "100:00", and 125 seconds as "02:05".
     */
    private static String formatDuration(long durationSeconds) {
        if (durationSeconds < 0L) {
            return "--:--";
        }
        long minutes = durationSeconds / 60L;
        long seconds = durationSeconds % 60L;
        return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }

    /**
     * Truncates to whole seconds; for example 59,999 ms is shown as "00:59".
     */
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
        // The ellipsis width is reserved first. If maxWidth is narrower than the ellipsis, the
        // target is 0 and the text shrinks to nothing before "..." is added.
        int target = Math.max(0, maxWidth - font.width(ellipsis));
        String result = text;
        // Removes one character at a time from the end, measuring each time, so the cost grows
        // with the amount of text cut.
        while (!result.isEmpty() && font.width(result) > target) {
            result = result.substring(0, result.length() - 1);
        }
        return result + ellipsis;
    }

    /**
     * Requires a villager in the villager slot. A wheel step over the list or its track scrolls
     * it. A click hits the apply button (1200) or a row (1210 + index, capped below 32). Both
     * ENCHANT and GRINDSTONE menus come here.
     */
    private boolean handleEnchantControl(double mouseX, double mouseY, int scrollDelta) {
        if (!hasChunkVillager()) return false;
        List<Map.Entry<Holder<Enchantment>, Integer>> entries = this.getEnchantments();
        int maxOffset = Math.max(0, entries.size() - 3);
        if (scrollDelta != 0) {
            // The wheel area is 95 wide so it covers both the 88-pixel list and its scroll track.
            if (inside(mouseX, mouseY, new int[]{73, 10, 95, 60})) {
                // A wheel step over the list is consumed even when there is nothing to scroll, so
                // it never reaches vanilla handling.
                if (maxOffset > 0) this.enchantScrollOffset = Math.max(0, Math.min(maxOffset, this.enchantScrollOffset - scrollDelta));
                return true;
            }
            return false;
        }
        // The apply button is ignored in grindstone memory mode, matching it being hidden there.
        if (!this.isGrindstoneMemoryMode() && inside(mouseX, mouseY, new int[]{50, 15, 18, 18})) {
            this.clickButton(1200);
            return true;
        }
        int localX = (int) mouseX - this.leftPos;
        int localY = (int) mouseY - this.topPos;
        // Enchantment list: rows of 20 pixels starting at (73, 10), 88 wide and 60 high.
        if (!this.isGrindstoneMemoryMode() && localX >= 73 && localX < 161
                && localY >= 10 && localY < 70) {
            // Example: 35 pixels below the panel top at offset 2 gives 2 + (35 − 10) / 20 = 3.
            int index = this.enchantScrollOffset + (localY - 10) / 20;
            // Index 32 and above are refused because the selection bits in data slot 0 stop at bit
            // 31, so ids stay between 1210 and 1241.
            if (index < entries.size() && index < 32) {
                this.clickButton(1210 + index);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the current trade stage only. Wheel steps do nothing before the slider stage, and
     * cancel reacts to clicks only.
     */
    private boolean handleExperienceControl(double mouseX, double mouseY, int scrollDelta) {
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

        // Cancel sits at 7, 84 and steps back one stage through backExperienceTradeScreen.
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{7, 84, 18, 18})) {
            backExperienceTradeScreen();
            return true;
        }

        // In the second stage the two wide buttons pick levels (1) or points (2), and the slider
        // starts at the maximum.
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

        // A wheel step over the slider moves it by one step from scrollExperienceSlider without
        // starting a drag.
        if (scrollDelta != 0 && inside(mouseX, mouseY, new int[]{31, 82, 114, 20})) {
            scrollExperienceSlider(scrollDelta);
            return true;
        }

        // A click sets the value at once and starts a drag, which mouseDragged follows until
        // release.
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

    /**
     * From the slider stage it goes back to the level/points choice and clears the value. From the
     * choice stage it goes back to deposit/withdraw.
     */
    private void backExperienceTradeScreen() {
        if (experienceAmountMode != 0) {
            experienceAmountMode = 0;
            experienceSliderValue = 0;
            draggingExperienceSlider = false;
            return;
        }
        experienceTransactionMode = 0;
        draggingExperienceSlider = false;
    }

    /**
     * The slider starts at its maximum, so confirming at once trades everything available.
     */
    private void selectExperienceAmountMode(int amountMode) {
        experienceAmountMode = amountMode;
        experienceSliderValue = experienceSliderMax();
    }

    /**
     * Maps the cursor over the full 114-pixel width to 0..max. Example: with a maximum of 30, 57
     * pixels in gives 0.5 × 30 = 15.
     */
    private void updateExperienceSlider(double mouseX) {
        int max = experienceSliderMax();
        if (max <= 0) {
            experienceSliderValue = 0;
            return;
        }
        // The mapping divides by 114, while renderVanillaSlider moves the handle over 114 − 8
        // pixels.
        double ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - (leftPos + 31)) / 114.0D));
        experienceSliderValue = Math.max(0, Math.min(max, (int) Math.round(ratio * max)));
    }

    /**
     * Level mode steps 1 level per wheel step. Points mode steps 1% of the maximum, at least 1;
     * for example a maximum of 2,500 steps by 25.
     */
    private void scrollExperienceSlider(int scrollDelta) {
        int max = experienceSliderMax();
        if (max <= 0) {
            experienceSliderValue = 0;
            return;
        }
        // max / 100 truncates, so any maximum under 200 steps by 1.
        int step = experienceAmountMode == 1 ? 1 : Math.max(1, max / 100);
        experienceSliderValue = Math.max(0, Math.min(max, experienceSliderValue + scrollDelta * step));
    }

    /**
     * Level mode returns the whole number of levels in the available points; points mode returns
     * the points themselves, never below 0.
     */
    private int experienceSliderMax() {
        int available = experienceAvailableForTrade();
        if (experienceAmountMode == 1) {
            return ExperienceHouseBlockEntity.levelForExperience(available);
        }
        return Math.max(0, available);
    }

    /**
     * Withdraw (mode 2) draws on the tank converted to points; any other mode draws on the
     * player's experience.
     */
    private int experienceAvailableForTrade() {
        return experienceTransactionMode == 2
                ? LiquidExperienceConversion.toExperiencePoints(this.menu.getData(0))
                : this.playerExperience();
    }

    /**
     * In level mode the chosen level count is turned into points with xpAtLevel(value), the points
     * needed to reach that level from zero. The result is capped at what is available.
     */
    private int selectedExperienceAmount() {
        int value = Math.max(0, Math.min(experienceSliderMax(), experienceSliderValue));
        // Example: 5 levels become xpAtLevel(5) points, while in points mode the slider value is
        // used as it is.
        int points = experienceAmountMode == 1 ? ExperienceHouseBlockEntity.xpAtLevel(value) : value;
        return Math.max(0, Math.min(experienceAvailableForTrade(), points));
    }

    /**
     * Does nothing without a villager. Otherwise it sends the amount as button 10000 + amount,
     * then the operation id (801 for withdraw, 800 for deposit), and resets the trade flow
     * locally.
     */
    private void confirmExperienceTrade() {
        if (!hasMachineVillager()) return;
        // Capped so that 10000 + amount cannot overflow.
        int amount = Math.min(selectedExperienceAmount(), Integer.MAX_VALUE - 10000);
        // The amount id is sent before the operation id.
        this.clickButton(10000 + amount);
        this.clickButton(experienceTransactionMode == 2 ? 801 : 800);
        // The screen returns to the first stage whatever the server does with the request.
        experienceTransactionMode = 0;
        experienceAmountMode = 0;
        experienceSliderValue = 0;
        draggingExperienceSlider = false;
    }

    /**
     * Checks in order and stops at the first match: spawner icons, range sliders, recipe buttons,
     * the family, frog and wool areas, trading, speaker and DJ controls, hopper, cat and sniffer.
     * Vanilla slot tooltips are drawn only when none of these match.
     */
    @Override
    protected void renderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The spawner check comes first and returns whether it drew a tooltip, so a hit skips all
        // later checks.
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
        // The speaker opens only sliders 1 and 2, so any slider other than 1 is labelled as the
        // range here.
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
        // The priority tooltip tests only isMusicPlayer, not the house type, matching the render
        // path that draws that button.
        if (menu.isMusicPlayer()
                && inside(mouseX, mouseY, new int[]{269, 85, 18, 18})) {
            guiGraphics.renderTooltip(font, Component.translatable(menu.getData(3) == 1
                    ? "gui.oblelix.music_player.priority_player"
                    : "gui.oblelix.music_player.priority_dj"), mouseX, mouseY);
            return;
        }
        if (menu.getHouseType() == MachineHouseType.DJ
                && insideDjSettingSlider(mouseX, mouseY)) {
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
        // Over a track row the tooltip shows that track's stored duration; an entry with a
        // negative duration shows "--:--".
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
        // Over the seek bar the tooltip previews the time a click there would seek to, using the
        // same mapping as seekDjPlayback.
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
        // The tooltip shows the clamped level times 16 together with the level itself; for example
        // level 3 shows 48.
        if (menu.getHouseType() == MachineHouseType.SNIFFER
                && inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            int rangeLevel = Math.max(1, Math.min(4, menu.getData(2)));
            guiGraphics.renderTooltip(font, Component.translatable(
                    "gui.oblelix.sniffer_house.range", rangeLevel * 16, rangeLevel), mouseX, mouseY);
            return;
        }
        // Reached only when no custom tooltip matched; the vanilla method draws the hovered slot's
        // item tooltip.
        super.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Repeat mode 1 offers repeat-one next, mode 2 offers turning repeat off, and mode 0 offers
     * turning repeat on.
     */
    private String djRepeatTooltipKey() {
        return switch (getDjRepeatMode()) {
            case 1 -> "gui.oblelix.dj_house.repeat_one_enable";
            case 2 -> "gui.oblelix.dj_house.repeat_disable";
            default -> "gui.oblelix.dj_house.repeat_enable";
        };
    }

    /**
     * Only the two icon buttons have tooltips; the speed and amount buttons already show their
     * value in the label.
     */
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

    /**
     * Rectangles start at y 8, 2 pixels above the sliders' y of 10, matching where renderSlider
     * draws them. The food limit tooltip exists only on FEEDING.
     */
    private boolean renderRangeSliderTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MachineHouseType type = menu.getHouseType();
        if (type != MachineHouseType.FEEDING
                && (type != MachineHouseType.COLLECTION || menu.isMultiCollection())) {
            return false;
        }
        // FEEDING sliders are 63 wide with the height slider at x 88; COLLECTION sliders are 61
        // wide with the height slider at x 90.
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
        if (type == MachineHouseType.FEEDING
                && inside(mouseX, mouseY, new int[]{25, 27, 126, 20})) {
            guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.slider.food.tooltip"), mouseX, mouseY);
            return true;
        }
        return false;
    }

    // Index of the 18px cell in the 5x5 chunk map under the mouse, or -1 outside it.
    private int chunkButtonIndex(double mouseX, double mouseY) {
        int localX = (int) mouseX - (leftPos + 79);
        int localY = (int) mouseY - (topPos + 13);
        int mapSize = 90;
        if (localX < 0 || localY < 0 || localX >= mapSize || localY >= mapSize) {
            return -1;
        }
        // 90 is 5 cells of 18 pixels. Example: local (40, 25) is cell 2 + 1 × 5 = 7.
        return localX / 18 + localY / 18 * 5;
    }

    /**
     * Linking needs both boxes and a villager in the ender house; otherwise the click is consumed
     * and nothing is sent.
     */
    private void sendEnderLink() {
        if (firstKeywordBox == null || secondKeywordBox == null || !hasEnderVillager()) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), true);
    }

    /**
     * Sends a draft, not a link, so closing the screen never creates a link by itself.
     */
    private void saveEnderLinkOnClose() {
        if (firstKeywordBox == null || secondKeywordBox == null) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), false);
    }

    /**
     * Called by both box responders on every edit.
     */
    private void sendEnderDraft() {
        if (firstKeywordBox == null || secondKeywordBox == null) {
            return;
        }
        sendEnderKeywords(firstKeywordBox.getValue(), secondKeywordBox.getValue(), false);
    }

    /**
     * Updates the client-side block entity first, so the screen shows the change at once, then
     * sends the same keywords and link flag to the server.
     */
    private void sendEnderKeywords(String first, String second, boolean link) {
        if (minecraft == null || minecraft.player == null) {
            return;
        }
        // Skips the send when the player's open container is no longer this menu, for example when
        // removed runs after another menu has replaced it.
        if (minecraft.player.containerMenu.containerId != menu.containerId) {
            return;
        }

        // The local update runs only when the container really is the ender house; the packet is
        // sent either way.
        if (menu.getMachineContainer() instanceof EnderHouseBlockEntity enderHouse) {
            if (link) {
                enderHouse.link(first, second);
            } else {
                enderHouse.setDraftKeywords(first, second);
            }
        }
        // The packet carries the container id, so the server can match it to this menu.
        PacketDistributor.sendToServer(new LinkEnderHousePacket(menu.containerId, first, second, link));
    }

    /**
     * Names the link action when a villager is present; otherwise the tooltip says one is needed.
     */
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

    /**
     * Shown only over the settings button, which exists only once the house is linked.
     */
    private void renderEnderConfigTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (menu.getHouseType() != MachineHouseType.ENDER
                || !isEnderLinked()
                || !inside(mouseX, mouseY, new int[]{61, 49, 88, 20})) {
            return;
        }
        guiGraphics.renderTooltip(font, Component.translatable("gui.oblelix.ender_config.open"), mouseX, mouseY);
    }

    /**
     * A container with no slots has no villager slot to read, so it reports false instead of
     * reading one.
     */
    private boolean hasMachineVillager() {
        Container container = menu.getMachineContainer();
        if (container.getContainerSize() <= 0) {
            return false;
        }
        return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(container.getItem(AbstractMachineHouseBlockEntity.VILLAGER_SLOT));
    }

    private boolean hasTradingTableWanderingTrader() {
        Container container = menu.getMachineContainer();
        return container instanceof TradingTableBlockEntity tradingTable && tradingTable.hasWanderingTrader();
    }

    /**
     * Rerolling is allowed only when no wandering trader is present and data slot 3 is 0. Render,
     * click and tooltip all call this helper.
     */
    private boolean canResetTradingTableTrades() {
        return !hasTradingTableWanderingTrader() && menu.getData(3) == 0;
    }

    /**
     * The message is shown on the action bar (the overlay flag is true), not in chat.
     */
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

    /**
     * Linked means the container is an ender house that reports a link. Every other container
     * counts as unlinked, so the config button and tooltip stay hidden.
     */
    private boolean isEnderLinked() {
        Container container = menu.getMachineContainer();
        return container instanceof EnderHouseBlockEntity enderHouse && enderHouse.hasLink();
    }

    // With limit set, values are even steps from 2 to 64 and -1 means unlimited (sent as 99).
    private boolean handleSlider(double mouseX, double mouseY, int scrollDelta, int slider, int x, int y, int width, int min, int max, boolean limit) {
        // Tests y − 2 because renderSlider and renderLimitSlider draw 2 pixels above the y they
        // are given.
        if (!inside(mouseX, mouseY, new int[]{x, y - 2, width, 20})) {
            return false;
        }
        int value;
        // A wheel step moves a limited slider by 2, keeping even values, and any other slider by
        // 1. Example: a limit of 10 scrolled up becomes 12 and sends 312.
        if (scrollDelta != 0) {
            value = menu.getData(slider) + (limit ? scrollDelta * 2 : scrollDelta);
            // A negative current value means unlimited, so adding a step to it would give a
            // meaningless odd number. Scrolling up therefore maps to 64, which the clamp below
            // turns back into unlimited, and scrolling down maps to 62, the largest limited value.
            if (limit && menu.getData(slider) < 0) {
                value = scrollDelta > 0 ? 64 : 62;
            }
        } else if (limit) {
            // A click maps the cursor over width − 8 to 33 steps. Step 32, the right end, means
            // unlimited; the others give 2 + 2 × step. Example: the middle gives step 16, so 34.
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + x)) / (double) (width - 8)));
            int index = (int) Math.round(ratio * 32.0);
            value = index >= 32 ? -1 : 2 + index * 2;
        } else {
            // A plain slider maps the cursor over width − 8 to min..max. Example: the middle of a
            // 1..5 slider gives 3.
            double ratio = Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + x)) / (double) (width - 8)));
            value = min + (int) Math.round(ratio * (max - min));
        }
        if (limit) {
            // Any value of 64 or more, or -1, becomes unlimited. Odd values are rounded up to the
            // next even number (33 becomes 34), and anything else below 2 becomes 2.
            value = value >= 64 || value < 0 ? -1 : Math.max(2, Math.min(64, value + (value & 1)));
            // Unlimited is sent as 99 in place of the value. Example: the food limit slider (index
            // 2) sends 334 for 34 and 399 for unlimited.
            clickButton((slider + 1) * 100 + (value < 0 ? 99 : value));
        } else {
            // The value is clamped to min..max, so a wheel step past either end sends the end
            // value again.
            value = Math.max(min, Math.min(max, value));
            clickButton((slider + 1) * 100 + value);
        }
        return true;
    }

    /**
     * The rectangle is panel-relative and half-open: a pixel on the right or bottom edge counts as
     * outside.
     */
    private boolean inside(double mouseX, double mouseY, int[] rect) {
        int x = leftPos + rect[0];
        int y = topPos + rect[1];
        return mouseX >= x && mouseX < x + rect[2] && mouseY >= y && mouseY < y + rect[3];
    }

    /**
     * Sends the id as a container button click for this menu through the client game mode. It does
     * nothing when no game mode exists.
     */
    private void clickButton(int id) {
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
        }
    }

    /**
     * Converts a centre and bottom point into the box the vanilla helper expects: 2 × scale wide
     * and 2 × scale tall, ending at bottomY. It passes a y offset of 0 so the entity's feet sit on
     * that bottom line.
     */
    private static void renderEntityInInventoryFollowsMouse(GuiGraphics graphics, int centerX, int bottomY, int scale, float mouseX, float mouseY, LivingEntity entity) {
        InventoryScreen.renderEntityInInventoryFollowsMouse(graphics, centerX - scale, bottomY - scale * 2, centerX + scale, bottomY, scale, 0.0F, mouseX, mouseY, entity);
    }
}
