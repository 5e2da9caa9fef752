package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.menu.MachineHouseMenu;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    private static final ResourceLocation VANILLA_WIDGETS =
            ResourceLocation.parse("widget/button");
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    private static final ResourceLocation EXPERIENCE_BAR_BACKGROUND =
            ResourceLocation.parse("hud/experience_bar_background");
    private static final ResourceLocation EXPERIENCE_BAR_PROGRESS =
            ResourceLocation.parse("hud/experience_bar_progress");
    private static final int CHUNK_MAP_SIZE = 5;
    private static final int CHUNK_MAP_X = 79;
    private static final int CHUNK_MAP_Y = 13;
    private static final int CHUNK_CELL_SIZE = 18;
    private static final int CHUNK_INFO_X = 10;
    private int enchantScrollOffset;
    private int experienceTransactionMode;
    private int experienceAmountMode;
    private int experienceSliderValue;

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

    private void renderSpawnerPlayerButton(GuiGraphics graphics, int mouseX, int mouseY, boolean selected) {
        int x = leftPos + 55;
        int y = topPos + spawnerButtonY(22);
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 72, 18);
        if (selected) {
            renderForegroundCheck(graphics, x, y);
        }
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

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

    private void renderForegroundCheck(GuiGraphics graphics, int x, int y) {
        graphics.pose().pushPose();
        // The item icon on the same button is drawn at a raised depth. Pushing the check forward
        // with depth testing off keeps it visible above the item. Depth testing is restored right
        // after so later draws are unaffected.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        RenderSystem.disableDepthTest();
        ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 18, 0);
        RenderSystem.enableDepthTest();
        graphics.pose().popPose();
    }

    private void renderSpawnerListButton(GuiGraphics graphics, int mouseX, int mouseY, int x, int y,
                                         String label) {
        int left = leftPos + x;
        int top = topPos + y;
        // The button sheet is 256x128. The 88x20 normal face sits at v 54, and the hover face at v
        // 74 is drawn over it.
        graphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 54.0F, 88, 20, 256, 128);
        // Hover bounds are half-open, so the pixel at left + 88 is outside.
        if (mouseX >= left && mouseX < left + 88 && mouseY >= top && mouseY < top + 20) {
            graphics.blit(LIST_BUTTON, left, top, 0, 0.0F, 74.0F, 88, 20, 256, 128);
        }
        graphics.drawCenteredString(font, label, left + 44, top + 6, 0xFFFFFF);
    }

    private Component getSpawnerSpeedText(int setting) {
        return switch (setting) {
            case 0 -> Component.translatable("gui.oblelix.spawner.speed.slow");
            case 1 -> Component.translatable("gui.oblelix.spawner.speed.normal");
            // Every value other than 0 and 1, negatives included, reads as fast.
            default -> Component.translatable("gui.oblelix.spawner.speed.fast");
        };
    }

    private Component getSpawnerAmountText(int setting) {
        // A single spawner shows every value from 3 up as high. A multi spawner shows very_high
        // for exactly 3 and maximum for anything above.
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

    private int spawnerButtonY(int normalY) {
        // Multi-spawner menus shift both button rows up by 10 px.
        return normalY + (menu.isMultiSpawner() ? -10 : 0);
    }

    private void renderDisposalButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 16;
        int y = topPos + 49;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 0, 18);
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    private void renderFamilyModeButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = leftPos + 139;
        int y = topPos + 49;
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 36, 18);
        if (menu.getData(0) == 1) {
            // Unlike the spawner check, this overlay has no item under it, so no depth change is
            // needed.
            ListButtonSprites.blit(graphics, LIST_BUTTON, x, y, 18, 0);
        }
        renderIconButtonHover(graphics, mouseX, mouseY, x, y);
    }

    private void renderCureRemainingTime(GuiGraphics graphics) {
        // A zero in slot 1 hides the timer entirely.
        if (menu.getData(1) == 0) return;
        // Remaining ticks never go below zero. With the round-up, 41 ticks shows 3 seconds and 0
        // ticks shows 0.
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

    private void renderChunkMap(GuiGraphics graphics) {
        int loadedMask = getChunkMask();
        int mapLeft = leftPos + CHUNK_MAP_X;
        int mapTop = topPos + CHUNK_MAP_Y;
        Level level = Minecraft.getInstance().level;
        ChunkPos centerChunk = new ChunkPos(menu.getBlockPos());

        for (int y = 0; y < CHUNK_MAP_SIZE; y++) {
            for (int x = 0; x < CHUNK_MAP_SIZE; x++) {
                int index = x + y * CHUNK_MAP_SIZE;
                int left = mapLeft + x * CHUNK_CELL_SIZE;
                int top = mapTop + y * CHUNK_CELL_SIZE;
                // Bit order is row-major: bit 0 is the top-left cell, bit 12 the centre and bit 24
                // the bottom-right.
                boolean loaded = (loadedMask & (1 << index)) != 0;
                graphics.fill(left, top, left + CHUNK_CELL_SIZE, top + CHUNK_CELL_SIZE,
                        loaded ? 0xFF101010 : 0xFF303030);
                // Columns map to chunk X and rows to chunk Z, offset -2..+2 around the chunk
                // holding the block. So column 0 of row 0 is the chunk two west and two north.
                int chunkX = centerChunk.x + x - 2;
                int chunkZ = centerChunk.z + y - 2;

                // Each 18 px cell keeps a 1 px border around a 16x16 interior, one pixel per block
                // column of the chunk.
                for (int pixelZ = 0; pixelZ < 16; pixelZ++) {
                    for (int pixelX = 0; pixelX < 16; pixelX++) {
                        int color = getMapPixelColor(level, chunkX, chunkZ, pixelX, pixelZ, loaded);
                        graphics.fill(left + 1 + pixelX, top + 1 + pixelZ,
                                left + 2 + pixelX, top + 2 + pixelZ, color);
                    }
                }

                // The frame is drawn after the pixels so it stays on top of the terrain colours.
                if (x == 2 && y == 2) {
                    renderChunkCenterFrame(graphics, left, top);
                }
            }
        }
    }

    private void renderChunkCenterFrame(GuiGraphics graphics, int left, int top) {
        int color = 0xFFFFFF55;
        int size = CHUNK_CELL_SIZE;
        graphics.fill(left, top, left + size, top + 1, color);
        graphics.fill(left, top + size - 1, left + size, top + size, color);
        graphics.fill(left, top, left + 1, top + size, color);
        graphics.fill(left + size - 1, top, left + size, top + size, color);
    }

    private int getMapPixelColor(Level level, int chunkX, int chunkZ,
                                 int mapX, int mapZ, boolean loaded) {
        // Chunks the client does not hold get a flat colour, green when marked loaded and grey
        // otherwise.
        if (level == null || !level.hasChunk(chunkX, chunkZ)) {
            return loaded ? 0xFF386B32 : 0xFF454545;
        }
        // The shift is arithmetic, so negative chunks work: chunk -1 with mapX 3 gives block -16 +
        // 3 = -13.
        int blockX = (chunkX << 4) + mapX;
        int blockZ = (chunkZ << 4) + mapZ;
        // The WORLD_SURFACE height is the first Y above the top non-air block, so subtracting 1
        // reads the top block itself.
        int blockY = level.getHeight(Heightmap.Types.WORLD_SURFACE, blockX, blockZ) - 1;
        // An empty column leaves blockY below the build floor and gets its own flat colour.
        if (blockY < level.getMinBuildHeight()) {
            return loaded ? 0xFF315D2D : 0xFF444444;
        }
        BlockPos pos = new BlockPos(blockX, blockY, blockZ);
        // Shading is applied before dimming, so unloaded chunks keep the height shading but
        // darker.
        int color = shadeMapColor(mapColorFor(level.getBlockState(pos)), blockY);
        if (!loaded) {
            color = dimMapColor(color);
        }
        // The colour helpers return bare RGB. The alpha byte is forced to opaque here because fill
        // takes ARGB.
        return 0xFF000000 | color;
    }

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
        // Any block not listed above falls back to this green.
        return 0x6FA83A;
    }

    private int dimMapColor(int color) {
        // Each channel is scaled to two thirds, truncating: 0x55B841 becomes 0x387A2B.
        int red = ((color >> 16) & 0xFF) * 2 / 3;
        int green = ((color >> 8) & 0xFF) * 2 / 3;
        int blue = (color & 0xFF) * 2 / 3;
        return (red << 16) | (green << 8) | blue;
    }

    private int shadeMapColor(int color, int y) {
        // Shade is one step per 3 blocks from Y 64, limited to ±24, and integer division truncates
        // toward zero. Y 100 gives +12, Y 62 gives 0, Y 10 gives -18 and Y 160 is capped at +24.
        int shade = Math.max(-24, Math.min(24, (y - 64) / 3));
        int red = clampColor(((color >> 16) & 0xFF) + shade);
        int green = clampColor(((color >> 8) & 0xFF) + shade);
        int blue = clampColor((color & 0xFF) + shade);
        return (red << 16) | (green << 8) | blue;
    }

    private int clampColor(int value) {
        return Math.max(0, Math.min(255, value));
    }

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
        // Slot 1 supplies bits 16 and up, so bit 24, the bottom-right cell, lives there. Masking
        // each slot to 16 bits keeps a negative slot value from filling the upper bits.
        return (menu.getData(0) & 0xFFFF) | ((menu.getData(1) & 0xFFFF) << 16);
    }

    private void renderExperienceControls(GuiGraphics graphics, int mouseX, int mouseY) {
        int tankMb = menu.getData(0);
        int tankXp = LiquidExperienceConversion.toExperiencePoints(tankMb);
        int playerXp = playerExperience();
        ListButtonSprites.blit(graphics, LIST_BUTTON, leftPos + 25, topPos + 58, 72, 18);
        renderExperienceBar(graphics, 53, 64, playerXp, storedExperienceRatio(playerXp),
                Component.translatable("gui.oblelix.experience.amount", playerXp));
        renderExperienceBar(graphics, 54, 38, tankXp, storedExperienceRatio(tankXp),
                Component.translatable("gui.oblelix.experience.liquid_amount", tankMb));
        renderExperienceTradeControls(graphics, mouseX, mouseY);
    }

    private void renderExperienceTradeControls(GuiGraphics graphics, int mouseX, int mouseY) {
        // Mode 0 offers deposit or withdraw. Past that, amount mode 0 chooses levels or points,
        // mode 1 slides in levels and any other value slides in points.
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

        int maxValue = experienceSliderMax();
        // The value is clamped only for display; the stored slider field is left unchanged.
        int value = Math.max(0, Math.min(maxValue, experienceSliderValue));
        String text = experienceAmountMode == 1
                ? Component.translatable("gui.oblelix.experience.level_amount", value).getString()
                : Component.translatable("gui.oblelix.experience.amount", value).getString();
        renderVanillaSlider(graphics, leftPos + 31, topPos + 82, 114, text,
                maxValue <= 0 ? 0.0D : value / (double) maxValue);
        ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, leftPos + 151, topPos + 84, 18, 0);
        renderIconButtonHover(graphics, mouseX, mouseY, leftPos + 151, topPos + 84);
    }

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

    private void renderExperienceBar(GuiGraphics graphics, int x, int y, int experience,
                                     double ratio, Component amountText) {
        int width = 100;
        int left = leftPos + x;
        int top = topPos + y;
        int level = ExperienceHouseBlockEntity.levelForExperience(experience);
        // The ratio is clamped to 0..1 before scaling, so 0.5 fills 50 of the 100 px.
        int progress = (int) (Math.max(0.0D, Math.min(1.0D, ratio)) * width);
        graphics.drawCenteredString(font, String.valueOf(level), left + width / 2, top - 10, 0x80FF20);
        graphics.blitSprite(EXPERIENCE_BAR_BACKGROUND, left, top, width, 5);
        // The empty progress sprite is skipped. Passing the full sprite size with a narrower draw
        // width crops the sprite instead of stretching it.
        if (progress > 0) {
            graphics.blitSprite(EXPERIENCE_BAR_PROGRESS, width, 5, 0, 0, left, top, progress, 5);
        }
        graphics.drawCenteredString(font, amountText, left + width / 2, top + 7, 0x80FF20);
    }

    private int playerExperience() {
        // Without a client player, the count from data slot 2 is used instead.
        return minecraft != null && minecraft.player != null
                ? ExperienceHouseBlockEntity.totalExperience(minecraft.player)
                : menu.getData(2);
    }

    private double storedExperienceRatio(int experience) {
        int level = ExperienceHouseBlockEntity.levelForExperience(experience);
        int levelStart = ExperienceHouseBlockEntity.xpAtLevel(level);
        // A span of at least 1 keeps the division defined even if two level thresholds coincide.
        int levelTotal = Math.max(1, ExperienceHouseBlockEntity.xpAtLevel(level + 1) - levelStart);
        // The result is progress through the current level, not the total stored.
        return (experience - levelStart) / (double) levelTotal;
    }

    private boolean hasChunkVillager() {
        return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(menu.getMachineContainer().getItem(0));
    }

    private void renderEnchantControls(GuiGraphics graphics, int mouseX, int mouseY) {
        if (menu.getHouseType() == MachineHouseType.ENCHANT) {
            int liquidXp = menu.getData(0);
            ItemStack memoryItem = menu.getMachineContainer().getItem(1);
            ItemStack targetItem = menu.getMachineContainer().getItem(2);
            // Costs are summed in millibuckets over every applicable enchantment. With nothing
            // applicable the sum is 0.
            int requiredXp = EnchantHouseBlockEntity.getApplicableEnchantments(memoryItem, targetItem).stream()
                    .mapToInt(entry -> EnchantHouseBlockEntity.getLiquidExperienceCostMb(entry.getKey(), entry.getValue()))
                    .sum();
            graphics.drawString(font, Component.translatable("gui.oblelix.enchant_house.liquid_xp", liquidXp),
                    leftPos + 73, topPos + 22, 0x404040, false);
            graphics.drawString(font, Component.translatable("gui.oblelix.enchant_house.required_xp", requiredXp),
                    leftPos + 73, topPos + 38, requiredXp <= liquidXp ? 0x2F7F2F : 0xAA3030, false);
            return;
        }

        // Without a villager, or with an empty list, the scroll offset resets so it starts at the
        // top next time.
        if (!hasChunkVillager()) {
            enchantScrollOffset = 0;
            return;
        }

        List<Map.Entry<Holder<Enchantment>, Integer>> enchantments = getEnchantments();
        if (enchantments.isEmpty()) {
            enchantScrollOffset = 0;
            return;
        }

        // Three rows are visible, so with 5 enchantments the offset ranges 0..2.
        int maxScrollOffset = Math.max(0, enchantments.size() - 3);
        // The stored offset is re-clamped every frame, so a list that shrinks pulls the view back
        // into range.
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
            // Names are clipped to 68 px so they end before the check mark drawn at x + 70.
            String clipped = font.plainSubstrByWidth(name.getString(), 68);
            graphics.drawString(font, clipped, x + 4, y + 6, 0x404040, false);
            // Selection bits follow the position in the full list, not the visible row.
            if (!isGrindstoneMemoryMode() && (menu.getData(0) & (1 << index)) != 0) {
                ListButtonSprites.blit(graphics, LIST_BUTTON, x + 70, y + 1, 18, 0);
            }
        }

        // The confirm icon appears only outside grindstone memory mode, like the per-row checks.
        if (!isGrindstoneMemoryMode()) {
            int x = leftPos + 50;
            int y = topPos + 15;
            ListButtonSprites.blitIconButton(graphics, LIST_BUTTON, x, y, 18, 0);
            renderIconButtonHover(graphics, mouseX, mouseY, x, y);
        }
    }

    private void renderEnchantListButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        graphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 54.0F, 88, 20, 256, 128);
        if (mouseX >= x && mouseX < x + 88 && mouseY >= y && mouseY < y + 20) {
            graphics.blit(LIST_BUTTON, x, y, 0, 0.0F, 74.0F, 88, 20, 256, 128);
        }
    }

}
