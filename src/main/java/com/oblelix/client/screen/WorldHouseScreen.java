/*
 * Container screen for a world house. It has one primary button, a name box and radius slider
 * shown only in naming mode, and a delete icon drawn over the widgets. Every server request goes
 * through send, which packs the container id, house position, an action code (0 travel or return,
 * 1 delete or disconnect, 2 generate), the name and the radius into a WorldHouseTravelPacket.
 * updateControls runs at init and on every container tick, so visibility, activity and labels
 * follow the menu's synced state. Delete status pushed from the server overrides the menu-derived
 * counts for five seconds.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.menu.WorldHouseMenu;
import com.oblelix.network.WorldHouseTravelPacket;
import com.oblelix.world.trait.WorldHouseTraitRegistry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WorldHouseScreen extends AbstractContainerScreen<WorldHouseMenu> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "oblelix",
            "textures/gui/1slot_house_gui.png"
    );
    private static final ResourceLocation LIST_BUTTON = ResourceLocation.fromNamespaceAndPath(
            "oblelix",
            "textures/gui/list_button.png"
    );
    /**
     * Delete icon square, as offsets from leftPos/topPos; it is checked in screen coordinates by
     * isOverDelete and drawn in render.
     */
    private static final int DELETE_X = 26;
    private static final int DELETE_Y = 82;
    private static final int DELETE_SIZE = 18;
    /**
     * The world name and trait label share one position; renderLabels draws only one of them,
     * since the return-house and generated-world branches exclude each other.
     */
    private static final int WORLD_NAME_X = 62;
    private static final int WORLD_NAME_Y = 60;
    private static final int WORLD_NAME_WIDTH = 100;
    private static final int TRAIT_X = 62;
    private static final int TRAIT_Y = 60;
    private static final int TRAIT_WIDTH = 100;

    private Button primaryButton;
    private EditBox nameBox;
    private RadiusSlider radiusSlider;
    private boolean namingMode;
    /**
     * -1 means no server status has arrived yet; hasActiveDeleteStatus treats any negative value
     * as inactive.
     */
    private int deleteRemaining = -1;
    private boolean deleteCompletely;
    /**
     * Wall-clock milliseconds; 0 marks a status that is already expired.
     */
    private long deleteStatusExpiresAt;

    public WorldHouseScreen(WorldHouseMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Set before init runs, because AbstractContainerScreen centres leftPos/topPos from
        // imageWidth/imageHeight.
        imageWidth = 176;
        imageHeight = 202;
        titleLabelY = 6;
        inventoryLabelY = 108;
    }

    @Override
    protected void init() {
        super.init();
        // Starts with an empty label; updateControls at the end of init fills it.
        primaryButton = addRenderableWidget(
                Button.builder(Component.empty(), button -> onPrimary())
                        .bounds(leftPos + 62, topPos + 31, 100, 20)
                        .build()
        );
        nameBox = new EditBox(
                font,
                leftPos + 62,
                topPos + 58,
                100,
                18,
                Component.translatable("gui.oblelix.world_house.name")
        );
        nameBox.setMaxLength(32);
        nameBox.setHint(Component.translatable("gui.oblelix.world_house.name_hint"));
        addRenderableWidget(nameBox);
        radiusSlider = addRenderableWidget(new RadiusSlider(leftPos + 62, topPos + 82));
        // Must run after all three widgets exist, since updateControls dereferences nameBox and
        // radiusSlider.
        updateControls();
    }

    private void onPrimary() {
        // In the ungenerated state, the first press only enters naming mode and focuses the box; a
        // second press sends generate with the box text, which may be empty.
        if (menu.isGenerated() || menu.isReturnHouse()) {
            // travel / return
            send(0, "");
            return;
        }

        if (!namingMode) {
            namingMode = true;
            setFocused(nameBox);
            nameBox.setFocused(true);
            updateControls();
            return;
        }

        // generate
        send(2, nameBox.getValue());
    }

    private void send(int action, String name) {
        // The fallback of 5 equals the slider's default index 1 in RADII.
        int radius = radiusSlider == null ? 5 : radiusSlider.selectedRadius();
        PacketDistributor.sendToServer(new WorldHouseTravelPacket(
                menu.containerId,
                menu.getHousePos(),
                action,
                name,
                radius
        ));
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        updateControls();
    }

    private void updateControls() {
        // Skips ticks before init has built the widgets.
        if (primaryButton == null) {
            return;
        }

        boolean generated = menu.isGenerated();
        boolean returning = menu.isReturnHouse();
        boolean canGenerate = menu.hasValidVillager();
        boolean preparationComplete = menu.isPreparationComplete();
        // Naming mode is dropped as soon as a world exists or the villager becomes invalid, so the
        // box hides even in the middle of typing.
        if (generated || returning || !canGenerate) {
            namingMode = false;
        }

        // Example: not generated and no valid villager hides the button; generated but preparation
        // incomplete leaves it visible but inactive with the generating label.
        primaryButton.visible = generated || returning || canGenerate;
        primaryButton.active = primaryButton.visible
                && (returning || !generated || preparationComplete);
        // The label is chosen in priority order: generating, return, travel, then generate_random
        // when the naming box is blank, otherwise generate.
        primaryButton.setMessage(Component.translatable(
                generated && !returning && !preparationComplete
                        ? "gui.oblelix.world_house.generating"
                        : returning
                        ? "gui.oblelix.world_house.return"
                        : generated
                        ? "gui.oblelix.world_house.travel"
                        : namingMode && nameBox.getValue().strip().isEmpty()
                        ? "gui.oblelix.world_house.generate_random"
                        : "gui.oblelix.world_house.generate"
        ));

        boolean showNaming = isNamingVisible();
        nameBox.setVisible(showNaming);
        nameBox.setEditable(showNaming);
        radiusSlider.visible = showNaming;
        radiusSlider.active = showNaming;
    }

    private boolean isNamingVisible() {
        return namingMode
                && !menu.isGenerated()
                && !menu.isReturnHouse()
                && menu.hasValidVillager();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        RenderSystem.enableBlend();
        graphics.blit(
                TEXTURE, leftPos, topPos, 0.0F, 0.0F,
                imageWidth, imageHeight, imageWidth, imageHeight
        );
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Label coordinates here are relative to the GUI origin, which is why isOverWorldName adds
        // leftPos/topPos to the same constants.
        graphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY,
                0x404040, false);
        if (menu.isGenerated() && !menu.isReturnHouse() && !menu.getWorldName().isEmpty()) {
            graphics.drawString(
                    font,
                    displayedWorldName(),
                    WORLD_NAME_X,
                    WORLD_NAME_Y,
                    0x404040,
                    false
            );
            graphics.drawString(
                    font,
                    Component.translatable(
                            "gui.oblelix.world_house.current_radius",
                            menu.getWorldRadius()
                    ),
                    WORLD_NAME_X,
                    WORLD_NAME_Y + 12,
                    0x404040,
                    false
            );
        } else if (menu.isReturnHouse()) {
            graphics.drawString(
                    font,
                    Component.translatable("gui.oblelix.world_house.trait_label"),
                    TRAIT_X,
                    TRAIT_Y,
                    0x404040,
                    false
            );
            // The trait name wraps within TRAIT_WIDTH, so long translations take several lines
            // below the label.
            graphics.drawWordWrap(
                    font,
                    traitName(),
                    TRAIT_X,
                    TRAIT_Y + 12,
                    TRAIT_WIDTH,
                    0x404040
            );
        }
    }

    private Component traitName() {
        // A null from normalizeId shows the no-trait text; otherwise the key becomes
        // world_trait.<namespace>.<path>.
        ResourceLocation id = WorldHouseTraitRegistry.normalizeId(menu.getWorldTraitId());
        if (id == null) {
            return Component.translatable("gui.oblelix.world_house.no_trait");
        }
        return Component.translatable("world_trait." + id.getNamespace() + "." + id.getPath());
    }

    private String fullWorldName() {
        return Component.translatable(
                "gui.oblelix.world_house.current_name",
                menu.getWorldName()
        ).getString();
    }

    private String displayedWorldName() {
        String full = fullWorldName();
        if (font.width(full) <= WORLD_NAME_WIDTH) {
            return full;
        }

        String ellipsis = "…";
        // Cuts the name to 100 pixels minus the ellipsis width, so the text plus the ellipsis
        // still fits WORLD_NAME_WIDTH.
        return font.plainSubstrByWidth(
                full,
                WORLD_NAME_WIDTH - font.width(ellipsis)
        ) + ellipsis;
    }

    private boolean isOverWorldName(double mouseX, double mouseY) {
        // The hover tooltip shows only when the name was actually truncated; short names return
        // false here.
        if (!menu.isGenerated() || menu.isReturnHouse() || menu.getWorldName().isEmpty()
                || font.width(fullWorldName()) <= WORLD_NAME_WIDTH) {
            return false;
        }
        return mouseX >= leftPos + WORLD_NAME_X
                && mouseX < leftPos + WORLD_NAME_X + WORLD_NAME_WIDTH
                && mouseY >= topPos + WORLD_NAME_Y
                && mouseY < topPos + WORLD_NAME_Y + font.lineHeight;
    }

    private boolean isDeleteVisible() {
        return menu.isGenerated() && !menu.isReturnHouse();
    }

    private boolean isOverDelete(double mouseX, double mouseY) {
        return isDeleteVisible()
                && mouseX >= leftPos + DELETE_X && mouseX < leftPos + DELETE_X + DELETE_SIZE
                && mouseY >= topPos + DELETE_Y && mouseY < topPos + DELETE_Y + DELETE_SIZE;
    }

    public void updateDeleteStatus(int remainingPresses, boolean completeDelete, boolean blocked) {
        deleteRemaining = remainingPresses;
        deleteCompletely = completeDelete;
        // A blocked reply expires at once, so the tooltip falls back to the menu-derived counts.
        deleteStatusExpiresAt = blocked ? 0L : System.currentTimeMillis() + 5_000L;
    }

    private boolean hasActiveDeleteStatus() {
        return deleteRemaining >= 0 && System.currentTimeMillis() <= deleteStatusExpiresAt;
    }

    private int currentDeleteRemaining() {
        if (hasActiveDeleteStatus()) {
            return deleteRemaining;
        }
        // Without a live status: a single registration means a full delete needing 3 presses;
        // otherwise a disconnect needing 2.
        return menu.getRegistrationCount() == 1 ? 3 : 2;
    }

    private boolean deletesWorldCompletely() {
        return hasActiveDeleteStatus() ? deleteCompletely : menu.getRegistrationCount() == 1;
    }

    private static final class RadiusSlider extends AbstractSliderButton {
        /**
         * Four snap points; the initial value 1/3 rounds to index round(1/3 × 3) = 1, radius 5.
         */
        private static final int[] RADII = {3, 5, 7, 10};
        private int selectedIndex = 1;

        private RadiusSlider(int x, int y) {
            super(x, y, 100, 20, Component.empty(), 1.0 / 3.0);
            updateMessage();
        }

        private int selectedRadius() {
            return RADII[selectedIndex];
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(
                    "gui.oblelix.world_house.radius",
                    selectedRadius()
            ));
        }

        @Override
        protected void applyValue() {
            // Example: a drag to value 0.6 gives round(0.6 × 3) = 2, radius 7, and value snaps
            // back to 2/3 so the handle sits on a stop.
            selectedIndex = Mth.clamp(
                    (int) Math.round(value * (RADII.length - 1)),
                    0,
                    RADII.length - 1
            );
            value = selectedIndex / (double) (RADII.length - 1);
            updateMessage();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The delete area is handled before super, so the click does not reach a widget or slot
        // underneath; the left mouse button is button 0.
        if (button == 0 && isOverDelete(mouseX, mouseY)) {
            HouseButtonSounds.playClick(minecraft);
            // delete / disconnect
            send(1, "");
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the name box takes input, keys go to it so container key bindings do not fire.
        if (keyCode != InputConstants.KEY_ESCAPE && nameBox != null && nameBox.canConsumeInput()) {
            // Escape is excluded above, so it still reaches super and can close the screen.
            nameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        if (isDeleteVisible()) {
            int x = leftPos + DELETE_X;
            int y = topPos + DELETE_Y;
            // Drawn after super.render, so the icon sits over the background and the other
            // widgets.
            ListButtonSprites.blitIconButton(
                    graphics, LIST_BUTTON, x, y, 0, DELETE_SIZE
            );
            if (isOverDelete(mouseX, mouseY)) {
                ListButtonSprites.blitHoverFrame(graphics, LIST_BUTTON, x, y);
            }
        }
        // Slot tooltips are drawn first, so the delete or name tooltip is painted over them.
        renderTooltip(graphics, mouseX, mouseY);
        if (isOverDelete(mouseX, mouseY)) {
            List<Component> tooltip = new ArrayList<>();
            // The tooltip text, the remaining-press count and the extra permanent warning all
            // depend on whether the next delete is complete.
            boolean permanent = deletesWorldCompletely();
            tooltip.add(Component.translatable(
                    permanent
                            ? "gui.oblelix.world_house.delete"
                            : "gui.oblelix.world_house.disconnect"
            ).withStyle(ChatFormatting.RED));
            tooltip.add(Component.translatable(
                    permanent
                            ? "gui.oblelix.world_house.delete_remaining"
                            : "gui.oblelix.world_house.disconnect_remaining",
                    currentDeleteRemaining()
            ));
            if (permanent) {
                tooltip.add(Component.translatable("gui.oblelix.world_house.delete_permanent")
                        .withStyle(ChatFormatting.DARK_RED));
            }
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        } else if (isOverWorldName(mouseX, mouseY)) {
            graphics.renderTooltip(font, Component.literal(fullWorldName()), mouseX, mouseY);
        }
    }
}
