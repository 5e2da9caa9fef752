/*
 * Lets the player scale three parts of one custom skin (head, body and arms, legs) in percent
 * while a villager preview shows the result. Edits are kept only in the sizes array, which the
 * constructor seeds from the skin. They reach the server only when confirm sends a
 * CostumeSkinSettingsPacket, and every other exit discards them. Each change calls updatePreview
 * to push the sizes into VillagerCostumePreviewState, and both closeToParent and removed clear
 * that state. Closing returns to the parent screen.
 */
package com.oblelix.client.screen;

import com.oblelix.client.CostumeSkinClientCache;
import com.oblelix.client.VillagerCostumePreviewState;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.network.CostumeSkinSettingsPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PlayerSkinEditorScreen extends Screen
{
    private static final int PANEL_WIDTH = 360;
    private static final int PANEL_HEIGHT = 250;
    private static final Component[] LABELS =
    {
        Component.translatable("gui.oblelix.designer.head"),
        Component.translatable("gui.oblelix.designer.body_and_arms"),
        Component.translatable("gui.oblelix.designer.legs")
    };

    private final CostumeHouseScreen parent;
    private final int containerId;
    private final CostumeSkinClientCache.Skin skin;
    /**
     * Working copy ordered head, body, legs, matching LABELS and the button rows.
     */
    private final int[] sizes;
    private int panelLeft;
    private int panelTop;
    /**
     * Null when there is no client level; render and updatePreview skip it then.
     */
    private Villager preview;

    public PlayerSkinEditorScreen(
        CostumeHouseScreen parent,
        int containerId,
        CostumeSkinClientCache.Skin skin
    )
    {
        super(Component.translatable("screen.oblelix.player_skin_editor"));
        this.parent = parent;
        this.containerId = containerId;
        this.skin = skin;
        this.sizes = new int[] { skin.headSize(), skin.bodySize(), skin.legSize() };
    }

    @Override
    protected void init()
    {
        this.panelLeft = (this.width - PANEL_WIDTH) / 2;
        this.panelTop = (this.height - PANEL_HEIGHT) / 2;
        // Created anew on every init, including the init that follows a window resize.
        this.preview = this.minecraft == null || this.minecraft.level == null
            ? null
            : EntityType.VILLAGER.create(this.minecraft.level);

        for (int row = 0; row < this.sizes.length; row++)
        {
            // Copies the loop variable so each lambda captures a fixed row.
            int index = row;
            // Rows are 42 pixels apart. The minus button spans x 210 to 234 and the plus button
            // 310 to 334, and render centres the percent text at 272, midway between them.
            int y = this.panelTop + 63 + row * 42;
            this.addRenderableWidget(new BlackTextButton(
                this.panelLeft + 210,
                y,
                24,
                20,
                Component.literal("-"),
                button -> this.changeSize(index, -10)
            ));
            this.addRenderableWidget(new BlackTextButton(
                this.panelLeft + 310,
                y,
                24,
                20,
                Component.literal("+"),
                button -> this.changeSize(index, 10)
            ));
        }

        this.addRenderableWidget(new BlackTextButton(
            this.panelLeft + 204,
            this.panelTop + 205,
            62,
            22,
            Component.translatable("gui.oblelix.designer.reset_view"),
            button -> this.resetSizes()
        ));
        this.addRenderableWidget(new BlackTextButton(
            this.panelLeft + 272,
            this.panelTop + 205,
            62,
            22,
            Component.translatable("gui.oblelix.designer.confirm"),
            button -> this.save()
        ));
        this.addRenderableWidget(new BlackTextButton(
            this.panelLeft + PANEL_WIDTH - 35,
            this.panelTop + 10,
            24,
            18,
            Component.literal("X"),
            button -> this.onClose()
        ));
        // Applies the working sizes to the newly created preview entity.
        this.updatePreview();
    }

    private void changeSize(int index, int delta)
    {
        // Moves in steps of 10, held within 50 to 150; from 60, two presses of minus give 50 and
        // then stay at 50.
        this.sizes[index] = Mth.clamp(this.sizes[index] + delta, 50, 150);
        this.updatePreview();
        HouseButtonSounds.playClick(this.minecraft);
    }

    private void resetSizes()
    {
        // Resets only the working copy; nothing is sent until confirm.
        this.sizes[0] = this.sizes[1] = this.sizes[2] = 100;
        this.updatePreview();
        HouseButtonSounds.playClick(this.minecraft);
    }

    private void updatePreview()
    {
        // Nothing to update when no preview entity was created.
        if (this.preview == null)
        {
            return;
        }

        ((CostumeWearer)this.preview).obleLix$setCostume("custom:" + this.skin.id());
        // The single body-and-arms value is passed for two consecutive size parameters.
        VillagerCostumePreviewState.set(
            this.preview,
            this.sizes[0],
            this.sizes[1],
            this.sizes[1],
            this.sizes[2],
            0xbe886c,
            0x75472f,
            0x9611,
            0x332411
        );
    }

    private void save()
    {
        // Sends the three percentages with the container id and the skin id, then closes without
        // waiting for a reply.
        PacketDistributor.sendToServer(new CostumeSkinSettingsPacket(
            this.containerId,
            this.skin.id(),
            this.sizes[0],
            this.sizes[1],
            this.sizes[2]
        ));
        HouseButtonSounds.playClick(this.minecraft);
        this.closeToParent();
    }

    private void closeToParent()
    {
        // Clears the preview state before switching screens; removed clears it as well, which
        // covers exits that skip this method.
        VillagerCostumePreviewState.clear(this.preview);

        if (this.minecraft != null)
        {
            this.minecraft.setScreen(this.parent);
        }
    }

    @Override
    public void onClose()
    {
        // Escape and the X button both end here, so they return to the parent and discard unsaved
        // sizes.
        this.closeToParent();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        graphics.fill(0, 0, this.width, this.height, 0xa0000000);
        graphics.fill(this.panelLeft, this.panelTop, this.panelLeft + PANEL_WIDTH, this.panelTop + PANEL_HEIGHT, 0xff3e3a34);
        // Inset by 2 pixels inside the previous fill, which leaves a 2-pixel border around the
        // panel.
        graphics.fill(this.panelLeft + 2, this.panelTop + 2, this.panelLeft + PANEL_WIDTH - 2, this.panelTop + PANEL_HEIGHT - 2, 0xffe9e2d4);
        graphics.drawCenteredString(this.font, this.title, this.panelLeft + PANEL_WIDTH / 2, this.panelTop + 15, 0xff111111);
        graphics.drawCenteredString(this.font, Component.literal(this.skin.name()), this.panelLeft + PANEL_WIDTH / 2 - 78, this.panelTop + 36, 0xff4d4943);
        graphics.fill(this.panelLeft + 18, this.panelTop + 50, this.panelLeft + PANEL_WIDTH / 2 + 7, this.panelTop + 225, 0xffbdb6a9);
        graphics.fill(this.panelLeft + 21, this.panelTop + 53, this.panelLeft + PANEL_WIDTH / 2 + 4, this.panelTop + 222, 0xffd8d2c7);

        if (this.preview != null)
        {
            // Draws the entity in the left box, x offsets 28 to 177, at scale 62, turning to
            // follow the cursor.
            InventoryScreen.renderEntityInInventoryFollowsMouse(
                graphics,
                this.panelLeft + 28,
                this.panelTop + 56,
                this.panelLeft + PANEL_WIDTH / 2 - 3,
                this.panelTop + 216,
                62,
                0.0F,
                mouseX,
                mouseY,
                this.preview
            );
        }

        graphics.drawCenteredString(
            this.font,
            Component.translatable("gui.oblelix.designer.body_parts"),
            this.panelLeft + PANEL_WIDTH / 2 + 92,
            this.panelTop + 38,
            0xff111111
        );

        for (int row = 0; row < this.sizes.length; row++)
        {
            // Labels sit 16 pixels above each row, and the percent text lines up with the buttons
            // that init placed at panelTop + 63 + row * 42.
            int y = this.panelTop + 68 + row * 42;
            graphics.drawString(this.font, LABELS[row], this.panelLeft + PANEL_WIDTH / 2 + 22, y - 16, 0xff111111, false);
            graphics.drawCenteredString(
                this.font,
                Component.literal(this.sizes[row] + "%"),
                this.panelLeft + PANEL_WIDTH / 2 + 92,
                y + 1,
                0xff111111
            );
        }

        // Called last so the buttons are drawn over the panel fills.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        // The dim fill at the start of render stands in for the default background.
    }

    @Override
    public void removed()
    {
        // Clears the preview state even when the screen is replaced without passing through
        // closeToParent.
        VillagerCostumePreviewState.clear(this.preview);
        super.removed();
    }
}
