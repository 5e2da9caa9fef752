package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.CartographyHouseSettingsPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.network.PacketDistributor;

public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    private EditBox compactTargetCountBox;
    private int enchantScrollOffset;
    private boolean draggingEnchantScroller;
    private boolean draggingDjScroller;
    private boolean draggingDjSettingSlider;
    private boolean draggingHopperSlider;
    private boolean draggingExperienceSlider;

    private ItemStack getWeaknessCureGhostItem() {
        // Outside a level, wall time divided by 50 ms stands in for the game tick, since a tick is
        // 50 ms at 20 ticks per second.
        long tick = minecraft == null || minecraft.level == null ? System.currentTimeMillis() / 50L : minecraft.level.getGameTime();
        // The ghost changes every 20 ticks (one second) and repeats every four seconds. For
        // example, tick 45 gives 45 / 20 = 2, which is the lingering potion.
        return switch ((int) ((tick / 20L) % 4L)) {
            case 0 -> PotionContents.createItemStack(Items.POTION, Potions.WEAKNESS);
            case 1 -> PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WEAKNESS);
            case 2 -> PotionContents.createItemStack(Items.LINGERING_POTION, Potions.WEAKNESS);
            default -> PotionContents.createItemStack(Items.TIPPED_ARROW, Potions.WEAKNESS);
        };
    }

    private void renderRecipeGhost(GuiGraphics guiGraphics) {
        if (menu.getMachineContainer() instanceof CraftHouseBlockEntity craftHouse) {
            ItemStack recipe = craftHouse.getRecipeStack();
            if (!recipe.isEmpty()) {
                // false suppresses the "0" badge, so the recipe shows as a plain item.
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
        // The hover rectangle is the same one handleControl tests for the click.
        if (inside(mouseX, mouseY, new int[]{122, 13, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    /**
     * A null level is passed when there is no client instance.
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

    private void renderGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        renderGhostItem(guiGraphics, stack, x, y, true);
    }

    /**
     * The badge is drawn at z 300, above the item, so the dark box and yellow "0" cover its lower
     * right corner.
     */
    private void renderGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y, boolean showZero) {
        guiGraphics.pose().pushPose();
        guiGraphics.renderItem(stack, x, y);
        guiGraphics.pose().popPose();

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
        guiGraphics.pose().pushPose();
        guiGraphics.renderItem(stack, x, y);
        guiGraphics.pose().popPose();

        guiGraphics.pose().pushPose();
        // Lifting to z 300 puts the fills above the item just drawn. Otherwise the item would show
        // through unlightened.
        guiGraphics.pose().translate(0F, 0F, 300F);
        RenderSystem.enableBlend();
        guiGraphics.fill(x, y, x + 16, y + 16, 0x66FFFFFF);
        guiGraphics.fill(x, y, x + 16, y + 16, 0x44C0C0C0);
        guiGraphics.pose().popPose();
    }

    /** 在淡显物品上再盖一层浅白色。 */
    private void renderPaleGhostItem(GuiGraphics guiGraphics, ItemStack stack, int x, int y) {
        renderFaintGhostItem(guiGraphics, stack, x, y);
        guiGraphics.pose().pushPose();
        // z 310 puts this extra white layer above the z 300 layers from renderFaintGhostItem.
        guiGraphics.pose().translate(0F, 0F, 310F);
        guiGraphics.fill(x, y, x + 16, y + 16, 0x66FFFFFF);
        guiGraphics.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // This is checked before anything else, so the click acts even while the count box has
        // focus or a tab overlaps the spot.
        if (button == 0 && menu.getHouseType() == MachineHouseType.MULTI
                && menu.getData(0) != 0
                && inside(mouseX, mouseY, new int[]{26, 58, 18, 18})) {
            PacketDistributor.sendToServer(
                    new CartographyHouseSettingsPacket(menu.containerId, -2, 0));
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        // A click outside the focused box commits its value but doesn't consume the click. The
        // same click still reaches the tabs and controls below.
        if (button == 0 && compactTargetCountBox != null && compactTargetCountBox.isFocused() && !compactTargetCountBox.isMouseOver(mouseX, mouseY)) {
            commitCompactTargetCount();
            compactTargetCountBox.setFocused(false);
        }
        // The tabs take the click before any slider or scroller can start a drag.
        if (RemoteHouseTabs.mouseClicked(mouseX, mouseY, button, leftPos, topPos)) {
            return true;
        }
        if (button == 0 && isEnchantTransferHouse()) {
            // The flag is cleared on every left click so it can't survive from an earlier drag.
            draggingEnchantScroller = false;
            // The scroller only starts when the list is longer than the three-row window.
            if (inside(mouseX, mouseY, new int[]{162, 10, 6, 60}) && getEnchantments().size() > 3) {
                draggingEnchantScroller = true;
                return true;
            }
        }
        if (button == 0 && hasDjSettingData()) {
            draggingDjSettingSlider = false;
            if (insideDjSettingSlider(mouseX, mouseY)) {
                draggingDjSettingSlider = true;
                updateDjSettingSlider(mouseX, 0);
                return true;
            }
        }
        if (button == 0 && menu.getHouseType() == MachineHouseType.DJ) {
            draggingDjScroller = false;
            // The DJ scroller only starts when there are more than 9 entries. The jump to the
            // cursor happens right away instead of waiting for the first drag event.
            if (inside(mouseX, mouseY, new int[]{115, 14, 6, 180}) && getDjMusicEntries().size() > 9) {
                draggingDjScroller = true;
                updateDjScroll(mouseY);
                return true;
            }
        }
        if (button == 0 && menu.getHouseType() == MachineHouseType.HOPPER) {
            draggingHopperSlider = false;
            if (inside(mouseX, mouseY, new int[]{43, 19, 90, 20})) {
                draggingHopperSlider = true;
                updateHopperSlider(mouseX, 0);
                HouseButtonSounds.playClick(minecraft);
                return true;
            }
        }
        // A left click goes to handleControl with delta 0, so it is read as a click rather than a
        // wheel step.
        if (button == 0 && handleControl(mouseX, mouseY, 0)) {
            HouseButtonSounds.playClick(minecraft);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 257 and 335 are the GLFW codes for Enter and keypad Enter. Both commit the box instead
        // of passing the key on.
        if ((keyCode == 257 || keyCode == 335) && compactTargetCountBox != null && compactTargetCountBox.isFocused()) {
            commitCompactTargetCount();
            compactTargetCountBox.setFocused(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Each drag also checks the house type, so a flag set under one layout can't drive
        // another.
        if (draggingEnchantScroller && isEnchantTransferHouse()) {
            int maxOffset = Math.max(0, getEnchantments().size() - 3);
            // The value is 0 when the cursor is at topPos + 23.5 and 1 at topPos + 56.5. For
            // example, with 5 enchantments maxOffset is 2, and a cursor at topPos + 40 gives 16.5
            // / 33 = 0.5, so 0.5 * 2 + 0.5 = 1.5, which truncates to offset 1.
            float ratio = ((float) mouseY - (topPos + 10) - 13.5F) / 33.0F;
            // Adding 0.5 before the int cast rounds to the nearest offset, and the clamp keeps the
            // cursor from leaving 0..maxOffset when it is above or below the track.
            enchantScrollOffset = Math.max(0, Math.min(maxOffset, (int) (ratio * maxOffset + 0.5F)));
            return true;
        }
        if (draggingDjScroller && menu.getHouseType() == MachineHouseType.DJ) {
            updateDjScroll(mouseY);
            return true;
        }
        if (draggingDjSettingSlider && hasDjSettingData()) {
            updateDjSettingSlider(mouseX, 0);
            return true;
        }
        if (draggingHopperSlider && menu.getHouseType() == MachineHouseType.HOPPER) {
            updateHopperSlider(mouseX, 0);
            return true;
        }
        if (draggingExperienceSlider && menu.getHouseType() == MachineHouseType.EXPERIENCE) {
            updateExperienceSlider(mouseX);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only a left release ends drags, matching the left-button-only press handlers.
        if (button == 0) {
            draggingEnchantScroller = false;
            draggingDjScroller = false;
            draggingDjSettingSlider = false;
            draggingHopperSlider = false;
            draggingExperienceSlider = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double delta) {
        // Any nonzero wheel delta becomes a single step of +1 or -1, which leaves 0 to mean a left
        // click in handleControl.
        if (handleControl(mouseX, mouseY, delta > 0 ? 1 : -1)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, delta);
    }

    /**
     * scrollDelta is 0 for a click and ±1 for the wheel. Branches that don't test it respond to
     * the wheel as well as to a click. Button ids only mean something within one house type, so
     * 700 appears for both FROG and TRADING_TABLE.
     */
    private boolean handleControl(double mouseX, double mouseY, int scrollDelta) {
        MachineHouseType type = menu.getHouseType();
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
            clickButton(0);
            return true;
        } else if (type == MachineHouseType.CRAFT && scrollDelta == 0 && shouldShowCraftRecipeButton() && inside(mouseX, mouseY, new int[]{122, 13, 18, 18})) {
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
            clickButton(710);
            return true;
        } else if (type == MachineHouseType.FEEDING) {
            return handleSlider(mouseX, mouseY, scrollDelta, 0, 25, 10, 63, 1, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 1, 88, 10, 63, 0, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 2, 25, 29, 126, 0, 32, true);
        } else if (type == MachineHouseType.COLLECTION && !menu.isMultiCollection()) {
            return handleSlider(mouseX, mouseY, scrollDelta, 0, 25, 10, 61, 1, 5, false)
                    || handleSlider(mouseX, mouseY, scrollDelta, 1, 90, 10, 61, 0, 5, false);
        } else if (type == MachineHouseType.CHUNK) {
            int index = chunkButtonIndex(mouseX, mouseY);
            if (index >= 0) {
                // Chunk buttons use ids from 600 upward, one per index. A negative index means no
                // button was hit.
                clickButton(600 + index);
                return true;
            }
        } else if (type == MachineHouseType.EXPERIENCE) {
            return handleExperienceControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.ENCHANT || type == MachineHouseType.GRINDSTONE) {
            return handleEnchantControl(mouseX, mouseY, scrollDelta);
        } else if (type == MachineHouseType.ENDER && inside(mouseX, mouseY, new int[]{25, 17, 18, 18})) {
            sendEnderLink();
            return true;
        } else if (type == MachineHouseType.ENDER && isEnderLinked() && inside(mouseX, mouseY, new int[]{61, 49, 88, 20})) {
            // The link is saved before this screen is replaced, because the config screen takes
            // over from here.
            saveEnderLinkOnClose();
            if (minecraft != null && minecraft.player != null) {
                HouseButtonSounds.playClick(minecraft);
                minecraft.setScreen(new EnderHouseConfigScreen(menu, minecraft.player.getInventory(), title));
            }
            return true;
        } else if (type == MachineHouseType.TRADING_TABLE) {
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
                // A click maps the first 82 px onto 1..10. For example, leftPos + 102 gives 0.5 *
                // 9 = 4.5, which rounds to 5, so the value is 6. The scroll wheel steps from data
                // slot 1.
                int value = scrollDelta != 0 ? menu.getData(1) + scrollDelta
                        : 1 + (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + 61)) / 82.0)) * 9);
                // After clamping, the ids run 101..110 for this slider and 111..120 for the one
                // below, so the two ranges never meet.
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

    private boolean handleSnifferControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            clickButton(0);
            return true;
        }
        return false;
    }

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
            clickButton(831);
            return true;
        }
        return false;
    }

    private boolean handleHopperControl(double mouseX, double mouseY, int scrollDelta) {
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{16, 20, 18, 18})) {
            clickButton(165);
            return true;
        }
        if (!inside(mouseX, mouseY, new int[]{43, 19, 90, 20})) {
            return false;
        }
        updateHopperSlider(mouseX, scrollDelta);
        return true;
    }

    /**
     * A click maps the first 82 px of the 90 px slider onto 1..64, and the last 8 px clamp to 64.
     * For example, leftPos + 84 gives 41 / 82 = 0.5, then round(31.5) = 32, so the value is 33 and
     * the button is 133. The scroll wheel steps from the current value in data slot 0.
     */
    private void updateHopperSlider(double mouseX, int scrollDelta) {
        int value = scrollDelta != 0
                ? menu.getData(0) + scrollDelta
                : 1 + (int) Math.round(Math.max(0.0, Math.min(1.0, (mouseX - (leftPos + 43)) / 82.0)) * 63);
        // The clamp keeps slider ids within 101..164, clear of the toggle id 165.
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
        if (handleSlider(mouseX, mouseY, scrollDelta, 0, 61, 23, 88, 0, 10, false)) {
            return true;
        }
        if (scrollDelta == 0 && inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            clickButton(810);
            return true;
        }
        return false;
    }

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
}
