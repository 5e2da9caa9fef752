/*
 * Lays out a vertical column of 18-pixel side buttons 22 pixels left of a GUI's left edge, one per
 * id in the caller's visible array, at a 20-pixel pitch. render and buttonAt both go through
 * isMouseOver, so hit-testing matches the drawn geometry. The button id indexes ICON_U and
 * TOOLTIP_KEYS, so the constants 0 to 3 must follow the order of those arrays.
 */
package com.oblelix.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

final class MovingHouseSideButtons
{
    static final int PLACEMENT = 0;
    static final int LOADING = 1;
    static final int MATERIALS = 2;
    static final int PIVOT = 3;

    private static final ResourceLocation TEXTURE =
        ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/list_button.png");
    private static final int X = -22;
    private static final int Y = 0;
    private static final int SIZE = 18;
    private static final int SPACING = 2;
    private static final int CHECK_U = 18;
    private static final int CHECK_V = 0;
    /**
     * Indexed by button id, not by position in the column.
     */
    private static final int[] ICON_U = { 126, 162, 180, 144 };
    private static final String[] TOOLTIP_KEYS =
    {
        "gui.oblelix.moving_house.side.placement",
        "gui.oblelix.moving_house.side.loading",
        "gui.oblelix.moving_house.side.materials",
        "gui.oblelix.moving_house.side.pivot"
    };

    private MovingHouseSideButtons()
    {
    }

    static void render(
        GuiGraphics graphics,
        int left,
        int top,
        int selected,
        int[] visible,
        int mouseX,
        int mouseY
    )
    {
        for (int position = 0; position < visible.length; position++)
        {
            int button = visible[position];
            int x = left + X;
            // Position, not id, sets the row; the third visible button sits at top + 40.
            int y = top + Y + position * (SIZE + SPACING);
            ListButtonSprites.blitIconButton(graphics, TEXTURE, x, y, ICON_U[button], 0);

            if (isMouseOver(position, mouseX, mouseY, left, top))
            {
                ListButtonSprites.blitHoverFrame(graphics, TEXTURE, x, y);
            }

            if (button == selected)
            {
                renderCheck(graphics, x, y);
            }
        }
    }

    /**
     * Returns the id of the first visible button under the cursor, or -1 when there is none.
     */
    static int buttonAt(double mouseX, double mouseY, int left, int top, int[] visible)
    {
        for (int position = 0; position < visible.length; position++)
        {
            if (isMouseOver(position, mouseX, mouseY, left, top))
            {
                return visible[position];
            }
        }

        return -1;
    }

    static String tooltipKey(int button)
    {
        return button >= 0 && button < TOOLTIP_KEYS.length ? TOOLTIP_KEYS[button] : null;
    }

    private static void renderCheck(GuiGraphics graphics, int x, int y)
    {
        graphics.pose().pushPose();
        // Raised depth puts the check mark over the icon and the hover frame.
        graphics.pose().translate(0.0F, 0.0F, 400.0F);
        ListButtonSprites.blit(graphics, TEXTURE, x, y, CHECK_U, CHECK_V);
        graphics.pose().popPose();
    }

    private static boolean isMouseOver(int position, double mouseX, double mouseY, int left, int top)
    {
        int x = left + X;
        int y = top + Y + position * (SIZE + SPACING);
        // Left and top edges count as inside, right and bottom do not, so the 2-pixel gaps between
        // buttons hit nothing.
        return mouseX >= x && mouseX < x + SIZE && mouseY >= y && mouseY < y + SIZE;
    }
}
