package com.oblelix.client.screen;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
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
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.FrogVariant;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.frog.Frog;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * One screen for every machine house type. Each render helper checks menu.getHouseType() or is
 * called only for its own type.
 */
public class MachineHouseScreen extends AbstractContainerScreen<MachineHouseMenu> {
    /**
     * The cached preview tool and the tick at which it next rotates; an empty stack forces a new
     * pick.
     */
    private ItemStack pillagerPreviewWeapon = ItemStack.EMPTY;
    private long pillagerPreviewWeaponChangeAt;
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath("oblelix",
            "textures/gui/list_button.png");
    private static final ResourceLocation VANILLA_WIDGETS = ResourceLocation.parse("widget/button");
    private static final ResourceLocation VANILLA_SLIDER = ResourceLocation.parse("widget/slider");
    private static final ResourceLocation VANILLA_SLIDER_HANDLE = ResourceLocation.parse("widget/slider_handle");
    private static final ResourceLocation VANILLA_FURNACE = ResourceLocation.parse("textures/gui/container/furnace.png");
    private static final ResourceLocation FURNACE_LIT_PROGRESS = ResourceLocation.parse("container/furnace/lit_progress");
    private static final ResourceLocation FURNACE_BURN_PROGRESS = ResourceLocation.parse("container/furnace/burn_progress");
    private static final ResourceLocation VILLAGER_SCROLLER = ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation VILLAGER_SCROLLER_DISABLED = ResourceLocation.parse("container/villager/scroller_disabled");
    private int enchantScrollOffset;

    private void renderEnchantScroller(GuiGraphics guiGraphics, int count) {
        // The scroller is enabled only when there are more than three entries: three entries give
        // 1 step, four give 2.
        int steps = count + 1 - 3;
        if (steps > 1) {
            int trackHeight = 60;
            int range = trackHeight - 27;
            // Maps the scroll offset onto the 33-pixel travel of a 27-pixel thumb in a 60-pixel
            // track. For example, 5 entries give 3 steps, so offsets 0, 1 and 2 put the thumb at
            // 0, 16 and 33. Math.max guards the divisor, and Math.min keeps an oversized offset at
            // the bottom.
            int scrollY = Math.min(range, this.enchantScrollOffset * range / Math.max(1, steps - 1));
            guiGraphics.blitSprite(VILLAGER_SCROLLER, leftPos + 162, topPos + 10 + scrollY, 0, 6, 27);
        } else {
            guiGraphics.blitSprite(VILLAGER_SCROLLER_DISABLED, leftPos + 162, topPos + 10, 0, 6, 27);
        }
    }

    private List<Map.Entry<Holder<Enchantment>, Integer>> getEnchantments() {
        // Slot 1 holds the source item. The enchant house reads enchantments stored in memory, and
        // every other type reads enchantments that can be transferred.
        ItemStack source = menu.getMachineContainer().getItem(1);
        Map<Holder<Enchantment>, Integer> enchants = menu.getHouseType() == MachineHouseType.ENCHANT
                ? EnchantHouseBlockEntity.getMemoryEnchantments(source)
                : EnchantHouseBlockEntity.getTransferEnchantments(source);
        // Copied into a list so entries can be indexed by the scroll offset.
        return new ArrayList<>(enchants.entrySet());
    }

    private boolean isEnchantTransferHouse() {
        MachineHouseType type = menu.getHouseType();
        return type == MachineHouseType.ENCHANT || type == MachineHouseType.GRINDSTONE;
    }

    private boolean isGrindstoneMemoryMode() {
        // The grindstone is in memory mode only while slot 2 holds an enchant memory item.
        return menu.getHouseType() == MachineHouseType.GRINDSTONE
                && menu.getMachineContainer().getItem(2).is(ModItems.ENCHANT_MEMORY.get());
    }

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
        int remainingTicks = Math.max(0, menu.getData(1) - menu.getData(0));
        // Rounds up to whole seconds: 21 remaining ticks show 2s, 20 show 1s, and 0 shows 0s.
        // Math.max above keeps an overshoot from showing a negative time.
        int seconds = (remainingTicks + 19) / 20;
        guiGraphics.drawString(font, Component.literal("産卵するまで：" + seconds + "s"), leftPos + 70, topPos + 24, 0x404040, false);
    }

    private void renderChickenHouseEntity(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Returns early while no level is loaded, since no entity can be created then.
        if (menu.getHouseType() != MachineHouseType.CHICKEN || minecraft == null || minecraft.level == null) {
            return;
        }
        // A fresh chicken is created on every call, and none is kept between frames.
        Chicken chicken = EntityType.CHICKEN.create(minecraft.level);
        if (chicken == null) {
            return;
        }
        int centerX = leftPos + 32 + 15;
        int bottomY = topPos + 20 + 30;
        renderEntityInInventoryFollowsMouse(guiGraphics, centerX, bottomY, 20, mouseX, mouseY, chicken);
    }

    private void renderHopperSlider(GuiGraphics guiGraphics) {
        // Transfer amounts 1..64 map onto ratio 0..1, so 1 puts the handle at the left and 64 at
        // the right.
        renderVanillaSlider(guiGraphics, leftPos + 43, topPos + 19, 90,
                Component.translatable("gui.oblelix.hopper_house.transfer", menu.getData(0)).getString(), (menu.getData(0) - 1) / 63.0d);
    }

    private void renderHopperOnlyButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int left = leftPos + 16;
        int top = topPos + 20;
        ListButtonSprites.blit(guiGraphics, LIST_BUTTON, left, top, 36, 0);
        guiGraphics.renderItem(new ItemStack(Items.HOPPER), left + 1, top + 1);
        // The check mark is drawn only when data slot 2 is exactly 1.
        if (menu.getData(2) == 1) {
            renderForegroundCheck(guiGraphics, left, top);
        }
        renderIconButtonHover(guiGraphics, mouseX, mouseY, left, top);
    }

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

    private LivingEntity createCureRenderEntity() {
        Minecraft minecraft = Minecraft.getInstance();
        // Returns null without a level, and callers skip drawing on null.
        if (minecraft.level == null) {
            return null;
        }
        if (menu.getHouseType() == MachineHouseType.PILLAGER) {
            Pillager pillager = EntityType.PILLAGER.create(minecraft.level);
            if (pillager != null) {
                // The pillager holds the inserted weapon or the rotating preview tool, the same
                // one shown as the ghost item.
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

    private Holder<FrogVariant> frogVariant(int index) {
        // floorMod keeps negative synced values in 0..2, so -1 selects COLD rather than falling to
        // the default.
        ResourceKey<FrogVariant> key = switch (Math.floorMod(index, 3)) {
            case 1 -> FrogVariant.WARM;
            case 2 -> FrogVariant.COLD;
            default -> FrogVariant.TEMPERATE;
        };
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

    private void renderWoolTime(GuiGraphics guiGraphics) {
        int remainingTicks = Math.max(0, menu.getData(2) - menu.getData(1));
        // Same round-up as the chicken timer, so any partial second still counts as one.
        int remainingSeconds = (remainingTicks + 19) / 20;
        guiGraphics.drawString(font, remainingSeconds + "s", leftPos + 114, topPos + 36, 0x404040, false);
    }

    private void renderFurnaceIndicators(GuiGraphics guiGraphics) {
        guiGraphics.blit(VANILLA_FURNACE, leftPos + 38, topPos + 32, 56, 36, 14, 14);
        guiGraphics.blit(VANILLA_FURNACE, leftPos + 61, topPos + 31, 79, 34, 24, 16);

        // A floor of 1 avoids dividing by zero when no burn duration has been synced yet.
        int litDuration = Math.max(1, menu.getData(1));
        int lit = menu.getData(0);
        if (lit > 0) {
            // The flame height runs from 1 to 14 pixels. For example, 100 of 200 fuel ticks gives
            // 100 * 13 / 200 + 1 = 7. The sprite is cut from its bottom edge, so the flame shrinks
            // downward.
            int height = lit * 13 / litDuration + 1;
            guiGraphics.blitSprite(FURNACE_LIT_PROGRESS, 14, 14, 0, 14 - height, leftPos + 38, topPos + 32 + 14 - height, 14, height);
        }

        int cookTotal = Math.max(1, menu.getData(3));
        // The arrow fills in proportion to cook progress. For example, 100 of 200 ticks gives 12,
        // drawn 13 pixels wide. At zero progress nothing is drawn.
        int width = menu.getData(2) * 24 / cookTotal;
        if (width > 0) {
            guiGraphics.blitSprite(FURNACE_BURN_PROGRESS, 24, 16, 0, 0, leftPos + 61, topPos + 31, width + 1, 16);
        }
    }

    private void renderEnderLinkButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = leftPos + 25;
        int y = topPos + 17;
        ListButtonSprites.blitIconButton(guiGraphics, LIST_BUTTON, x, y, 18, 18);
        renderIconButtonHover(guiGraphics, mouseX, mouseY, x, y);
    }

    private void renderEnderConfigButton(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (!isEnderLinked()) {
            return;
        }
        // The background is filled first so the button draws over a solid panel.
        guiGraphics.fill(leftPos + 61, topPos + 49, leftPos + 153, topPos + 69, 0xFFC6C6C6);
        renderWideButton(guiGraphics, 61, 49, Component.translatable("gui.oblelix.ender_config.settings"), mouseX, mouseY);
    }

    private void renderIconButtonHover(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y) {
        // The hover box is 18 by 18; the right and bottom edges are exclusive.
        if (mouseX >= x && mouseX < x + 18 && mouseY >= y && mouseY < y + 18) {
            ListButtonSprites.blitHoverFrame(guiGraphics, LIST_BUTTON, x, y);
        }
    }

    private void renderUnlinkedEnderAreas(GuiGraphics guiGraphics) {
        MachineHouseType type = menu.getHouseType();
        if (type == MachineHouseType.ENDER && !isEnderLinked()) {
            // Greys out the config area with a hint until the ender house is linked.
            guiGraphics.fill(leftPos + 61, topPos + 49, leftPos + 153, topPos + 69, 0xFF999999);
            drawCenteredStringNoShadow(guiGraphics, Component.translatable("gui.oblelix.ender.visible_when_linked"),
                    leftPos + 107, topPos + 55, 0xFF303030);
            return;
        }
    }

    private void drawCenteredStringNoShadow(GuiGraphics guiGraphics, Component text, int x, int y, int color) {
        // Integer halving can place odd-width text one pixel left of true center.
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    private void drawCenteredStringNoShadow(GuiGraphics guiGraphics, String text, int x, int y, int color) {
        guiGraphics.drawString(font, text, x - font.width(text) / 2, y, color, false);
    }

    private String modeText(String prefix, int value) {
        // Shows the zero-based value as one-based, so 0 reads as prefix + "1".
        return prefix + (value + 1);
    }

    private void button(GuiGraphics guiGraphics, int x, int y, int w, int h, String text) {
        int left = leftPos + x;
        int top = topPos + y;
        guiGraphics.blitSprite(VANILLA_WIDGETS, left, top, w, h);
        guiGraphics.drawCenteredString(font, text, left + w / 2, top + 3, 0x303030);
    }

    private void renderSlider(GuiGraphics guiGraphics, int x, int y, int width, int min, int max, int value, String labelKey) {
        int left = leftPos + x;
        int top = topPos + y - 2;
        double ratio = (double) (value - min) / (double) (max - min);
        renderVanillaSlider(guiGraphics, left, top, width,
                Component.translatable(labelKey, value).getString(), ratio);
    }

    private void renderLimitSlider(GuiGraphics guiGraphics, int x, int y, int width, int value) {
        int left = leftPos + x;
        int top = topPos + y - 2;
        // A negative value means unlimited and puts the handle at the far right (index 32). Other
        // values are clamped to 0..31 as (value - 2) / 2, so 2 maps to 0, 10 to 4 (ratio 0.125)
        // and 64 or more to 31.
        int index = value < 0 ? 32 : Math.max(0, Math.min(31, (value - 2) / 2));
        net.minecraft.network.chat.Component amount = value < 0
                ? net.minecraft.network.chat.Component.translatable("gui.oblelix.slider.unlimited")
                : net.minecraft.network.chat.Component.literal(String.valueOf(value));
        renderVanillaSlider(guiGraphics, left, top, width,
                net.minecraft.network.chat.Component.translatable("gui.oblelix.slider.food", amount).getString(), index / 32.0d);
    }

    private void renderVanillaSlider(GuiGraphics guiGraphics, int left, int top, int width, String text, double ratio) {
        // The ratio is clamped to 0..1 so an out-of-range value still keeps the 8-pixel handle
        // inside the track.
        int handleX = left + (int) (Math.max(0.0d, Math.min(1.0d, ratio)) * (width - 8));
        guiGraphics.blitSprite(VANILLA_SLIDER, left, top, width, 20);
        guiGraphics.blitSprite(VANILLA_SLIDER_HANDLE, handleX, top, 8, 20);
        guiGraphics.drawCenteredString(font, text, left + width / 2, top + 6, 0xFFFFFF);
    }

    private void renderCraftTime(GuiGraphics guiGraphics) {
        int remaining = Math.max(0, menu.getData(1) - menu.getData(0));
        // Nothing is drawn once the craft time has run out.
        if (remaining <= 0) {
            return;
        }
        // Locale.ROOT keeps the decimal point a dot in every locale. For example, 30 ticks shows
        // "1.5s".
        String text = String.format(Locale.ROOT, "%.1fs", remaining / 20.0f);
        guiGraphics.drawString(font, text, leftPos + 118, topPos + 38, 0x404040, false);
    }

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

    private void renderCraftGhosts(GuiGraphics guiGraphics) {
        if (!(menu.getMachineContainer() instanceof CraftHouseBlockEntity craftHouse)) {
            return;
        }
        NonNullList<ItemStack> ghosts = craftHouse.getGhostIngredients();
        for (int i = 0; i < ghosts.size(); i++) {
            ItemStack ghost = ghosts.get(i);
            // Ghost i belongs to container slot 1 + i and is drawn only while that slot is empty.
            // Slots sit in a 3-wide grid with an 18-pixel pitch.
            if (ghost.isEmpty() || !menu.getMachineContainer().getItem(1 + i).isEmpty()) {
                continue;
            }
            int x = leftPos + 8 + i % 3 * 18;
            int y = topPos + 14 + i / 3 * 18;
            renderGhostItem(guiGraphics, ghost, x, y);
        }
    }

    private void renderDismantlingGhosts(GuiGraphics guiGraphics) {
        if (!(menu.getMachineContainer() instanceof DismantlingHouseBlockEntity dismantlingHouse)) {
            return;
        }
        NonNullList<ItemStack> ghosts = dismantlingHouse.getGhostIngredients();
        for (int i = 0; i < ghosts.size(); i++) {
            ItemStack ghost = ghosts.get(i);
            // Dismantling ghosts start at slot 2 + i and are drawn in a 3-wide grid whose left
            // edge is 98 pixels in.
            if (ghost.isEmpty() || !menu.getMachineContainer().getItem(2 + i).isEmpty()) {
                continue;
            }
            int x = leftPos + 98 + i % 3 * 18;
            int y = topPos + 14 + i / 3 * 18;
            renderFaintGhostItem(guiGraphics, ghost, x, y);
        }
    }

    private void renderCureIngredientGhosts(GuiGraphics guiGraphics) {
        Container container = menu.getMachineContainer();
        if (container.getItem(1).isEmpty()) {
            renderFaintGhostItem(guiGraphics, new ItemStack(Items.GOLDEN_APPLE), leftPos + 116, topPos + 32);
        }
        if (container.getItem(2).isEmpty()) {
            renderFaintGhostItem(guiGraphics, getWeaknessCureGhostItem(), leftPos + 134, topPos + 32);
        }
    }

    private void renderPillagerHouseGhosts(GuiGraphics guiGraphics) {
        Container container = menu.getMachineContainer();
        if (container.getItem(1).isEmpty()) {
            renderFaintGhostItem(guiGraphics, getPillagerDisplayWeapon(), leftPos + 116, topPos + 32);
        }
        if (container.getItem(2).isEmpty()) {
            renderFaintGhostItem(guiGraphics, new ItemStack(ModItems.MOB_MEMORY.get()), leftPos + 134, topPos + 32);
        }
    }

    // Shows the inserted weapon, or else a random iron tool that changes every 40 ticks.
    private ItemStack getPillagerDisplayWeapon() {
        ItemStack inserted = menu.getMachineContainer().getItem(1);
        if (!inserted.isEmpty()) {
            // A copy is returned so the preview pillager never holds the container's own stack.
            return inserted.copy();
        }
        // Uses game time when a level exists. Otherwise it uses wall-clock milliseconds divided by
        // 50, which gives the same 20 ticks per second.
        long tick = minecraft != null && minecraft.level != null
                ? minecraft.level.getGameTime()
                : System.currentTimeMillis() / 50L;
        if (pillagerPreviewWeapon.isEmpty() || tick >= pillagerPreviewWeaponChangeAt) {
            var rotationWeapons = Arrays.asList(
                    Items.IRON_SWORD,
                    Items.IRON_AXE,
                    Items.IRON_PICKAXE,
                    Items.IRON_SHOVEL,
                    Items.IRON_HOE
            );
            // indexOf gives -1 for an item outside the list, so no rotation index is excluded
            // then.
            int previous = pillagerPreviewWeapon.isEmpty() ? -1 : rotationWeapons.indexOf(pillagerPreviewWeapon.getItem());
            int index = minecraft != null && minecraft.level != null
                    ? minecraft.level.random.nextInt(rotationWeapons.size())
                    : ThreadLocalRandom.current().nextInt(rotationWeapons.size());
            // Bumping a repeated pick to the next tool means the preview never shows the same tool
            // twice in a row.
            if (index == previous) {
                index = (index + 1) % rotationWeapons.size();
            }
            pillagerPreviewWeapon = new ItemStack(rotationWeapons.get(index));
            // 40 ticks is two seconds at 20 ticks per second.
            pillagerPreviewWeaponChangeAt = tick + 40;
        }
        // The cached stack is kept private, and callers receive a copy.
        return pillagerPreviewWeapon.copy();
    }

}
