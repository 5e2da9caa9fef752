/*
 * Shows a material-supply container: a background texture, a scroll bar, and the missing amount of
 * each visible requirement drawn over the material grid. The scroll row is held by the menu.
 * Drawing, clicking, dragging and the wheel all read or write it through getMaterialScrollRow and
 * setMaterialScrollRow, and maxScrollRows sets its upper bound. For house-sourced menus a single
 * side button is also drawn, hit-tested and given a tooltip, and clicking it sends a
 * MovingHouseActionPacket to the server.
 */
package com.oblelix.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.network.MovingHouseActionPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class MovingBoxMaterialsScreen
    extends AbstractContainerScreen<MovingBoxMaterialsMenu>
{
    /**
     * Only the materials button is offered here; its position in this array sets its slot in the
     * side column.
     */
    private static final int[] SIDE_MODES = { MovingHouseSideButtons.MATERIALS };
    private static final ResourceLocation GUI =
        ResourceLocation.fromNamespaceAndPath("oblelix", "textures/gui/material_supply_gui.png");
    private static final ResourceLocation SCROLLER =
        ResourceLocation.parse("container/villager/scroller");
    private static final ResourceLocation SCROLLER_DISABLED =
        ResourceLocation.parse("container/villager/scroller_disabled");
    private static final int SCROLL_X = 175;
    private static final int SCROLL_Y = 23;
    private static final int SCROLL_WIDTH = 6;
    private static final int SCROLL_TRACK_HEIGHT = 106;
    private static final int SCROLL_THUMB_HEIGHT = 27;
    /**
     * Set by a left click inside the track and cleared on any button release, so a drag keeps
     * moving the thumb even after the cursor leaves the track.
     */
    private boolean draggingScroll;

    public MovingBoxMaterialsScreen(MovingBoxMaterialsMenu menu, Inventory inventory, Component title)
    {
        super(menu, inventory, title);
        // Matches the texture size, because renderBg passes these same values as the texture
        // dimensions and so draws the whole image at 1:1.
        this.imageWidth = 192;
        this.imageHeight = 234;
        this.titleLabelX = 8;
        this.titleLabelY = 7;
        this.inventoryLabelX = 15;
        this.inventoryLabelY = 140;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY)
    {
        RenderSystem.enableBlend();
        graphics.blit(GUI, this.leftPos, this.topPos, 0.0F, 0.0F, this.imageWidth, this.imageHeight, this.imageWidth, this.imageHeight);
        this.renderScrollBar(graphics);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
    {
        graphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 4210752, false);
        graphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 4210752, false);
    }

    private void renderMaterialCounts(GuiGraphics graphics)
    {
        graphics.pose().pushPose();
        // Raised depth puts the count text over the slot contents already drawn by super.render.
        graphics.pose().translate(0.0F, 0.0F, 300.0F);
        List<MovingBoxItem.MaterialRequirement> requirements = this.menu.getRequirements();
        // Index of the first requirement shown: rows scrolled past times the column count.
        int first = this.menu.getMaterialScrollRow() * MovingBoxMaterialsMenu.MATERIAL_COLUMNS;
        // This goes negative if the list has shrunk below the scrolled position; the loop bound
        // turns that into zero iterations instead of an out-of-range read.
        int visible = Math.min(MovingBoxMaterialsMenu.MATERIAL_SLOT_COUNT, requirements.size() - first);

        for (int index = 0; index < Math.max(0, visible); index++)
        {
            MovingBoxItem.MaterialRequirement requirement = requirements.get(first + index);
            String count = formatCount(requirement.missing());
            // Right-aligns the text to the slot's edge: column x plus 17 minus the text width, so
            // "1.5K" and "3" end on the same pixel.
            int x = MovingBoxMaterialsMenu.MATERIAL_X + (index % MovingBoxMaterialsMenu.MATERIAL_COLUMNS) * 18 + 17 - this.font.width(count);
            int y = MovingBoxMaterialsMenu.MATERIAL_Y + (index / MovingBoxMaterialsMenu.MATERIAL_COLUMNS) * 18 + 9;

            // A count of zero is drawn in green, any other in white, both with shadow.
            graphics.drawString(
                this.font,
                count,
                this.leftPos + x,
                this.topPos + y,
                requirement.missing() == 0 ? 0x55FF55 : 0xFFFFFF,
                true
            );
        }

        graphics.pose().popPose();
    }

    private void renderScrollBar(GuiGraphics graphics)
    {
        int max = this.maxScrollRows();
        int travel = SCROLL_TRACK_HEIGHT - SCROLL_THUMB_HEIGHT;
        // The thumb travels 106 - 27 = 79 pixels; with max 4 at row 2 it sits round(2 * 79 / 4) =
        // round(39.5) = 40 pixels down. With nothing to scroll it stays at the top in the disabled
        // sprite.
        int offset = max == 0 ? 0 : Math.round((float)this.menu.getMaterialScrollRow() * travel / max);
        graphics.blitSprite(
            max > 0 ? SCROLLER : SCROLLER_DISABLED,
            this.leftPos + SCROLL_X,
            this.topPos + SCROLL_Y + offset,
            0,
            SCROLL_WIDTH,
            SCROLL_THUMB_HEIGHT
        );
    }

    private int maxScrollRows()
    {
        // Ceiling division gives the row count, and six rows fit on screen; if MATERIAL_COLUMNS
        // were 9, 60 requirements make 7 rows and allow one row of scrolling.
        int rows = (this.menu.getRequirements().size() + MovingBoxMaterialsMenu.MATERIAL_COLUMNS - 1) / MovingBoxMaterialsMenu.MATERIAL_COLUMNS;
        return Math.max(0, rows - 6);
    }

    private void setScrollFromMouse(double mouseY)
    {
        int max = this.maxScrollRows();
        // Subtracting half the 27-pixel thumb centres the thumb on the cursor.
        double local = mouseY - (this.topPos + SCROLL_Y) - (SCROLL_THUMB_HEIGHT / 2.0D);
        // Inverse of renderScrollBar: with max 4, local 39.5 gives round(39.5 * 4 / 79) = 2.
        // Positions past either end are clamped to 0..max on the next line.
        int row = max == 0 ? 0 : (int)Math.round(local * max / (SCROLL_TRACK_HEIGHT - SCROLL_THUMB_HEIGHT));
        this.menu.setMaterialScrollRow(Mth.clamp(row, 0, max));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // Checked before the scroll track and before super, so a click on the side button never
        // reaches slot handling.
        if (button == 0 && this.menu.isHouseSource())
        {
            int sideButton = MovingHouseSideButtons.buttonAt(mouseX, mouseY, this.leftPos, this.topPos, SIDE_MODES);

            if (sideButton == MovingHouseSideButtons.MATERIALS)
            {
                PacketDistributor.sendToServer(new MovingHouseActionPacket(
                    this.menu.containerId,
                    20,
                    UUID.randomUUID()
                ));
                HouseButtonSounds.playClick(this.minecraft);
                return true;
            }
        }

        // A drag starts only on a left click inside the 6-pixel-wide track when there is something
        // to scroll; the bottom edge counts as inside.
        if (button == 0 && this.maxScrollRows() > 0
            && mouseX >= this.leftPos + SCROLL_X && mouseX < this.leftPos + SCROLL_X + SCROLL_WIDTH
            && mouseY >= this.topPos + SCROLL_Y && mouseY <= this.topPos + SCROLL_Y + SCROLL_TRACK_HEIGHT)
        {
            this.draggingScroll = true;
            this.setScrollFromMouse(mouseY);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
        if (this.draggingScroll && button == 0)
        {
            this.setScrollFromMouse(mouseY);
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button)
    {
        this.draggingScroll = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY)
    {
        int max = this.maxScrollRows();

        if (max > 0)
        {
            // Only the sign of deltaY is used, so each wheel event moves one row; scrolling up
            // (positive delta) lowers the row.
            this.menu.setMaterialScrollRow(Mth.clamp(
                this.menu.getMaterialScrollRow() - (int)Math.signum(deltaY),
                0,
                max
            ));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Shortens counts of 1000 or more to one truncated decimal: 999 stays "999", 1999 becomes
     * "1.9K", 1234567 becomes "1.2M". Smaller values, including negatives, print as they are.
     */
    private static String formatCount(int count)
    {
        if (count < 1000)
        {
            return Integer.toString(count);
        }

        if (count < 1000000)
        {
            return compact(count, 1000, "K");
        }

        return compact(count, 1000000, "M");
    }

    private static String compact(int value, int divisor, String suffix)
    {
        int whole = value / divisor;
        // Takes the first digit of the remainder; for 1500, 500 * 10 / 1000 = 5. The product stays
        // under ten times the divisor, which fits in an int.
        int decimal = value % divisor * 10 / divisor;
        // A zero decimal is dropped, so 2000 prints "2K".
        return decimal == 0
            ? whole + suffix
            : whole + "." + decimal + suffix;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // super.render draws the background, slots and items first, so the side buttons and counts
        // that follow land on top.
        super.render(graphics, mouseX, mouseY, partialTick);

        if (this.menu.isHouseSource())
        {
            MovingHouseSideButtons.render(
                graphics,
                this.leftPos,
                this.topPos,
                MovingHouseSideButtons.MATERIALS,
                SIDE_MODES,
                mouseX,
                mouseY
            );
        }

        this.renderMaterialCounts(graphics);
        this.renderTooltip(graphics, mouseX, mouseY);

        if (this.menu.isHouseSource())
        {
            String key = MovingHouseSideButtons.tooltipKey(MovingHouseSideButtons.buttonAt(
                mouseX,
                mouseY,
                this.leftPos,
                this.topPos,
                SIDE_MODES
            ));

            // buttonAt returns -1 away from the buttons, and tooltipKey maps that to null.
            if (key != null)
            {
                graphics.renderTooltip(this.font, Component.translatable(key), mouseX, mouseY);
            }
        }
    }
}
