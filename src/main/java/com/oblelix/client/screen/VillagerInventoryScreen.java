/*
 * Shows a villager's inventory menu with the villager model following the mouse, a
 * player-inventory label and, for a villager with a working profession, an icon button for
 * switching to the other inventory view. Clicking the button stores the preference in the client
 * config and asks the server to switch through a packet carrying the villager's entity id. The
 * screen itself does not open another screen here.
 */
package com.oblelix.client.screen;

import com.oblelix.config.ClientConfig;
import com.oblelix.menu.VillagerInventoryMenu;
import com.oblelix.network.VillagerInventorySwitchPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class VillagerInventoryScreen extends AbstractContainerScreen<VillagerInventoryMenu> {
    private static final ResourceLocation GUI =
            ResourceLocation.fromNamespaceAndPath("oblelix",
                    "textures/gui/villager_inventory_gui.png");
    private static final ResourceLocation LIST_BUTTON =
            ResourceLocation.fromNamespaceAndPath("oblelix",
                    "textures/gui/list_button.png");
    /**
     * Switch button position relative to the GUI corner and its square size; renderBg and
     * mouseClicked both use these, so the drawn icon and the hit area line up.
     */
    private static final int SWITCH_X = 254;
    private static final int SWITCH_Y = 4;
    private static final int SWITCH_SIZE = 18;

    public VillagerInventoryScreen(VillagerInventoryMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // The image size equals the texture size passed to blit, so the background is drawn at
        // 1:1.
        this.imageWidth = 276;
        this.imageHeight = 166;
        this.inventoryLabelX = 108;
        this.inventoryLabelY = 73;
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        guiGraphics.blit(GUI, leftPos, topPos, 0.0F, 0.0F, imageWidth, imageHeight, imageWidth, imageHeight);
        // The villager model fills the box from (29,13) to (78,80) at size 30 and turns toward the
        // cursor.
        InventoryScreen.renderEntityInInventoryFollowsMouse(
                guiGraphics,
                leftPos + 29,
                topPos + 13,
                leftPos + 78,
                topPos + 80,
                30,
                0.0625F,
                mouseX,
                mouseY,
                menu.getVillager());
        if (hasProfession()) {
            // The icon is drawn from a fixed region of the shared list-button sheet, whose
            // dimensions come from ListButtonSprites.
            guiGraphics.blit(LIST_BUTTON, leftPos + SWITCH_X, topPos + SWITCH_Y,
                    SWITCH_SIZE, SWITCH_SIZE, 18.0F, 110.0F, SWITCH_SIZE, SWITCH_SIZE, ListButtonSprites.TEXTURE_WIDTH, ListButtonSprites.TEXTURE_HEIGHT);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Only the player inventory title is drawn; the container title is left out.
        guiGraphics.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0x404040, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // The tooltip is drawn after everything else so it sits on top.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The hit test only applies while the icon is shown, with the same half-open bounds as the
        // drawn square.
        if (button == 0 && hasProfession()
                && mouseX >= leftPos + SWITCH_X
                && mouseX < leftPos + SWITCH_X + SWITCH_SIZE
                && mouseY >= topPos + SWITCH_Y
                && mouseY < topPos + SWITCH_Y + SWITCH_SIZE) {
            HouseButtonSounds.playClick(minecraft);
            RemoteHouseTabs.rememberMousePosition();
            // false is passed both to the stored preference and to the switch packet.
            ClientConfig.setPreferVillagerInventory(false);
            PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(false, menu.getVillager().getId()));
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * True for every profession except none and nitwit; for those two the switch button is neither
     * drawn nor clickable.
     */
    private boolean hasProfession() {
        var profession = menu.getVillager().getVillagerData().getProfession();
        return profession != VillagerProfession.NONE && profession != VillagerProfession.NITWIT;
    }
}
