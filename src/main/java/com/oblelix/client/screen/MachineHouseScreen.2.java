package com.oblelix.client.screen;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.MultiHouseMode;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.menu.MachineHouseMenu;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.entity.animal.CatVariant;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * One screen serves every machine house type. The meaning of each synced data index depends on the
 * type being shown.
 */
public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick); // draws the screen + slots
        // This runs after super.render so the controls are drawn over the background and the
        // slots.
        renderControls(guiGraphics, mouseX, mouseY);
        // Multi-house cartography buttons: inert until the house is linked.
        if (menu.getHouseType() == MachineHouseType.MULTI) {
            boolean linked = menu.getData(0) != 0;
            // The buttons are only updated once they exist, so a null field is skipped.
            if (cartographyPreviewButton != null) {
                cartographyPreviewButton.active = linked;
                // Slot 1 picks the label: a non-zero value shows the option to turn the preview
                // off.
                cartographyPreviewButton.setMessage(Component.translatable(
                        menu.getData(1) != 0
                        ? "gui.oblelix.multi_house.preview_off"
                        : "gui.oblelix.multi_house.preview"));
            }
            if (cartographyAreaButton != null) {
                cartographyAreaButton.active = linked;
            }
            if (linked) {
                int lx = leftPos + 26;
                int ly = topPos + 58;
                ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, lx, ly, 126, 94);
                // inside() takes {x, y, width, height} relative to leftPos/topPos, not absolute
                // screen coordinates.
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
        // Tooltips sit last so they render above every button or overlay.
        renderTooltip(guiGraphics, mouseX, mouseY);
        renderEnderLinkTooltip(guiGraphics, mouseX, mouseY);
        renderEnderConfigTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void removed() {
        // Store the open-screen ender-link selection when the GUI closes.
        saveEnderLinkOnClose();
        super.removed();
    }

    /**
     * Each house type gets one branch, and a type with no branch draws no extra controls. The data
     * indices read here have different meanings in each branch.
     */
    private void renderControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        MachineHouseType type = menu.getHouseType();
        if (type == MachineHouseType.SPAWNER) {
            renderSpawnerButtons(guiGraphics, mouseX, mouseY);
        } else if (type == MachineHouseType.FEEDING) {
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
            // Slot 0 is the linked flag. Slot 7 holds the mode ordinal and slots 8 to 10 the three
            // size values.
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
        // For example, 21 ticks show as 2, 20 as 1 and 0 as 0.
        guiGraphics.drawString(font, Component.translatable(
                "gui.oblelix.sniffer_house.remaining", remaining), leftPos + 70, topPos + 38, 0x404040, false);

        // Range-upgrade list button plus a small ×N marker for the stored level,
        // drawn straight on the button frame.
        int rx = leftPos + 139;
        int ry = topPos + 17;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, rx, ry, 18, 94);
        if (inside(mouseX, mouseY, new int[]{139, 17, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, rx, ry);
        }
        // Clamped so the marker always reads ×1 to ×4, even when the slot holds 0 or a larger
        // number.
        int rangeLevel = Math.max(1, Math.min(4, menu.getData(2)));
        String rangeMark = "\u00D7" + rangeLevel;
        // Right-aligned one pixel inside the 18-pixel button frame, whatever the width of the
        // text.
        guiGraphics.drawString(font, rangeMark, rx + 18 - 1 - font.width(rangeMark), ry + 10, 0x00FF00, false);

        // Pale torchflower ghosts on each of the five slots that is still empty.
        ItemStack ghostTorchflower = new ItemStack(Items.TORCHFLOWER);
        for (int slot = 0; slot < 5; slot++) {
            // Machine-container slots 6 to 10 are the five torchflower inputs.
            if (!menu.getMachineContainer().getItem(6 + slot).isEmpty()) continue;
            renderPaleGhostItem(guiGraphics, ghostTorchflower, leftPos + 44 + slot * 18, topPos + 50);
        }
    }

    private void renderFrogInputGhosts(GuiGraphics guiGraphics) {
        ItemStack ghostMagmaCream = new ItemStack(Items.MAGMA_CREAM);
        // Faint magma-cream ghosts on empty inventory slots 1-3.
        for (int slot = 0; slot < 3; slot++) {
            // Slots 1 to 3 of the machine container take the magma cream.
            if (!menu.getMachineContainer().getItem(1 + slot).isEmpty()) continue;
            renderFaintGhostItem(guiGraphics, ghostMagmaCream, leftPos + 26 + slot * 18, topPos + 50);
        }
    }

    private void renderCompactHouseInfo(GuiGraphics guiGraphics) {
        ItemStack box = menu.getMachineContainer().getItem(1);
        long current = CompactBoxItem.getStoredCount(box);
        // The target is read from the block entity only when the container is one. Otherwise
        // progress is shown against 64.
        long size = menu.getMachineContainer() instanceof CompactHouseBlockEntity compact
                ? compact.getTargetCount() : 64L;
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.compact_house.target"), leftPos + 62, topPos + 25, 0x404040, false);
        guiGraphics.drawString(font, Component.translatable("gui.oblelix.compact_house.progress", current, size), leftPos + 62, topPos + 48, 0x404040, false);
    }

    private void renderCompactStorageHouseInfo(GuiGraphics guiGraphics) {
        Component label = Component.translatable("gui.oblelix.compact_storage_house.linked",
                menu.getData(0), 64);
        guiGraphics.drawString(font, label, leftPos + 62, topPos + 38, 0x404040, false);
    }

    private void renderTeleporterCoordinates(GuiGraphics guiGraphics) {
        // Slot 0 is a flag. While it is zero no coordinates are drawn, whatever slots 1 to 6 hold.
        if (menu.getData(0) == 0) return;
        int x = joinSyncedInt(1, 2);
        int y = joinSyncedInt(3, 4);
        int z = joinSyncedInt(5, 6);
        guiGraphics.drawString(font, Component.translatable(
                "gui.oblelix.teleporter.coordinates", x, y, z),
                leftPos + 54, topPos + 37, 0x404040, false);
    }

    private int joinSyncedInt(int lowIndex, int highIndex) {
        // Each synced data slot carries only 16 bits, so a full int travels as a low and a high
        // half. Masking both halves stops a sign-extended low half from overwriting the high bits.
        // For example, x = -5 arrives as low 0xFFFB and high 0xFFFF, which rejoin to 0xFFFFFFFB,
        // that is -5.
        return (menu.getData(lowIndex) & 0xFFFF) | ((menu.getData(highIndex) & 0xFFFF) << 16);
    }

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

    private void renderWitchControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Paints an opaque grey 20×20 block at (25,45) before the button is drawn.
        guiGraphics.fill(leftPos + 25, topPos + 45, leftPos + 45, topPos + 65, 0xFFC6C6C6);
        renderWideButton(guiGraphics, 61, 21,
                Component.translatable(menu.getData(0) == 1
                        ? "gui.oblelix.witch_house.effect_on"
                        : "gui.oblelix.witch_house.effect_off"),
                mouseX, mouseY);
    }

    private void renderWideButton(GuiGraphics guiGraphics, int x, int y, Component label, int mouseX, int mouseY) {
        int absX = leftPos + x;
        int absY = topPos + y;
        // The idle frame sits at v=54 and the hover frame at v=74 is drawn over it. The label is
        // centred at x + 44, half of the 88-pixel width.
        guiGraphics.blit(LIST_BUTTON, absX, absY, 0, 0.0F, 54.0F, 88, 20, 256, 128);
        if (inside(mouseX, mouseY, new int[]{x, y, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, absX, absY, 0, 0.0F, 74.0F, 88, 20, 256, 128);
        }
        guiGraphics.drawCenteredString(font, label, absX + 44, absY + 6, 0xFFFFFF);
    }

    private void renderCatControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Toggle button whose icon follows synced data slot 0.
        int bx = leftPos + 62;
        int by = topPos + 23;
        // Value 1 selects the icon at u=108, and any other value selects u=90.
        int icon = menu.getData(0) == 1 ? 108 : 90;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, bx, by, icon, 72);
        if (inside(mouseX, mouseY, new int[]{62, 23, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, bx, by);
        }
        renderCatAgeButton(guiGraphics, mouseX, mouseY);
        Level level = Minecraft.getInstance().level;
        if (level != null) {
            Cat cat = EntityType.CAT.create(level);
            if (cat != null) {
                List<Holder.Reference<CatVariant>> variants = BuiltInRegistries.CAT_VARIANT.holders().toList();
                if (!variants.isEmpty()) {
                    // floorMod keeps the index in range for negative or oversized synced values,
                    // so -1 selects the last variant. The empty check above avoids a modulo by
                    // zero, which would throw.
                    cat.setVariant(variants.get(Math.floorMod(menu.getData(1), variants.size())));
                }
                cat.setInSittingPose(true);
                renderEntityInInventoryFollowsMouse(guiGraphics,
                        leftPos + 98 + 26, topPos + 41 + 35, 36, mouseX, mouseY, cat);
            }
        }
    }

    private void renderCatAgeButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 62;
        int y = topPos + 46;
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 0);
        // floorMod maps any synced value onto 0..2, so -1 becomes 2. Mode 0 draws the whole 18×18
        // icon, mode 1 only its left 9 pixels, and mode 2 only its right 9 pixels, shifted 9 to
        // the right.
        int ageMode = Math.floorMod(menu.getData(2), 3);
        if (ageMode == 0) {
            ListButtonSprites.blit(guiGraphics, LIST_BUTTON, x, y, 36, 94);
        } else if (ageMode == 1) {
            // Left half of the icon at u=36, 9 pixels wide.
            guiGraphics.blit(LIST_BUTTON, x, y, 9, 18, 36.0F, 94.0F, 9, 18, 256, 128);
        } else {
            // Right half of the icon, taken from u=45 and drawn 9 pixels to the right.
            guiGraphics.blit(LIST_BUTTON, x + 9, y, 9, 18, 45.0F, 94.0F, 9, 18, 256, 128);
        }
        if (inside(mouseX, mouseY, new int[]{62, 46, 18, 18})) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private void renderBlazeControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Brewing-stand style progress arrow and bubbles from the synced brew time.
        int brewTime = menu.getData(0);
        if (brewTime > 0) {
            // The arrow grows as brewTime counts down from 400. At 400 its length is 0, at 200 it
            // is 28 - 14 = 14, and at 1 it is 28 - 1 = 27. A brewTime above 400 gives a negative
            // length, which the check below skips.
            int arrowLength = 28 - (int)Math.ceil(brewTime / 400.0 * 28.0);
            if (arrowLength > 0) {
                guiGraphics.blitSprite(BREW_PROGRESS, 9, 28, 0, 0, leftPos + 97, topPos + 16, 9, arrowLength);
            }

            // The bubble frame moves on every second tick and cycles through the seven heights. A
            // height of 0 draws nothing.
            int bubbles = BLAZE_BUBBLE_LENGTHS[(brewTime / 2) % BLAZE_BUBBLE_LENGTHS.length];
            if (bubbles > 0) {
                // Only the bottom `bubbles` rows of the 12×29 sprite are drawn, and they are
                // shifted down by the same amount, so the bubbles rise from a fixed base.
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

    private void renderBreezeControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Any value other than 1 or 2, including 0, shows as tailwind.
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

    private void renderGhastControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 21, 88,
                Component.translatable("gui.oblelix.ghast_house.gunpowder", menu.getData(0)).getString(),
                menu.getData(0) / 10.0);
        renderGhastFireButton(guiGraphics, mouseX, mouseY);
    }

    private void renderGhastFireButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 61;
        int y = topPos + 44;
        guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 54.0F, 88, 20, 256, 128);
        if (inside(mouseX, mouseY, new int[]{61, 44, 88, 20})) {
            guiGraphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 74.0F, 88, 20, 256, 128);
        }
        // Only a value of exactly 1 shows the on label.
        Component label = Component.translatable(menu.getData(1) == 1
                ? "gui.oblelix.ghast_house.fire_on"
                : "gui.oblelix.ghast_house.fire_off");
        guiGraphics.drawCenteredString(font, label, x + 44, y + 6, 0xFFFFFF);
    }

    private void renderCreeperControls(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        renderVanillaSlider(guiGraphics, leftPos + 61, topPos + 21, 88,
                Component.translatable("gui.oblelix.creeper_house.gunpowder", menu.getData(0)).getString(),
                menu.getData(0) / 10.0);
        renderCreeperDamageButton(guiGraphics, mouseX, mouseY);
    }

    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    private static final ResourceLocation BREW_PROGRESS = ResourceLocation.parse("container/brewing_stand/brew_progress");
    private static final ResourceLocation BREW_BUBBLES = ResourceLocation.parse("container/brewing_stand/bubbles");
    // Bubble heights cycled through while the blaze house is brewing.
    private static final int[] BLAZE_BUBBLE_LENGTHS = {29, 24, 20, 16, 11, 6, 0};

    // Multi-house cartography buttons.
    private Button cartographyPreviewButton;
    private Button cartographyAreaButton;
}
