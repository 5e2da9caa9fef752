/*
 * Registers a yellow count overlay for the compact box item, drawn over the stack icon wherever
 * item decorations are rendered. The label text comes from the item's own helper, and an empty
 * label draws nothing.
 */
package com.oblelix.client;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModItems;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;

@EventBusSubscriber(modid = "oblelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CompactBoxItemDecorations {
    private CompactBoxItemDecorations() {
    }

    @SubscribeEvent
    public static void registerItemDecorations(RegisterItemDecorationsEvent event) {
        event.register(ModItems.COMPACT_BOX.get(), (guiGraphics, font, stack, xOffset, yOffset) -> {
            String label = CompactBoxItem.countLabel(stack);
            if (label.isEmpty()) {
                return false;
            }
            guiGraphics.pose().pushPose();
            // Raising z by 200 lifts the text above the item model so the icon does not cover it.
            guiGraphics.pose().translate(0.0F, 0.0F, 200.0F);
            // Right-aligns the label so its right edge sits at xOffset + 17; a 12-pixel-wide label
            // starts at xOffset + 5.
            int x = xOffset + 17 - font.width(label);
            guiGraphics.drawString(font, label, x, yOffset + 9, 0xFFFF00, true);
            guiGraphics.pose().popPose();
            return false;
        });
    }
}
