/*
 * A button with its own flat look: a 1-pixel border, a solid fill and centred text clipped to the
 * button. Colours change for the disabled, hovered/focused and idle states. Pressing forwards the
 * button itself to a caller-supplied consumer, so the handler can change the button's label or
 * state.
 */
package com.oblelix.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class BlackTextButton extends AbstractButton {
    private final Consumer<BlackTextButton> onPress;

    BlackTextButton(int x, int y, int width, int height, Component message, Consumer<BlackTextButton> onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /**
     * Returns this so the tooltip can be chained onto construction.
     */
    BlackTextButton tooltip(Component tooltip) {
        setTooltip(Tooltip.create(tooltip));
        return this;
    }

    @Override
    public void onPress() {
        onPress.accept(this);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Disabled wins over hover, so an inactive button stays grey even under the mouse.
        int fill = !active
                ? 0xFFB5B5B5
                : isHoveredOrFocused() ? 0xFFF3E3B2 : 0xFFD8D8D8;
        int border = !active
                ? 0xFF8B8B8B
                : isHoveredOrFocused() ? 0xFF9A6A18 : 0xFF555555;

        // The border colour fills the whole rectangle, then the fill is drawn inset by 1 pixel,
        // leaving a 1-pixel frame.
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, border);
        guiGraphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, fill);

        Minecraft minecraft = Minecraft.getInstance();
        int textWidth = minecraft.font.width(getMessage());
        // Centres using the font's measured width and an 8-pixel text height. For example, width
        // 100, text 40 and height 20 give an offset of (30, 6).
        int textX = getX() + (width - textWidth) / 2;
        int textY = getY() + (height - 8) / 2;

        // Clips text wider than the button to the inner area, 2 pixels in from each side.
        guiGraphics.enableScissor(getX() + 2, getY() + 1, getX() + width - 2, getY() + height - 1);
        guiGraphics.drawString(
                minecraft.font,
                getMessage(),
                textX,
                textY,
                active ? 0xFF111111 : 0xFF666666,
                false
        );
        // The scissor must be disabled again, or it would clip everything drawn after this button.
        guiGraphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
