/*
 * Registers a JEI plugin that keeps the ingredient overlay off areas two screens report, and hides
 * the material supply item from the ingredient list once the runtime starts. Each screen supplies
 * its own rectangles through getJeiExclusionAreas, so the plugin holds no layout itself.
 */
package com.oblelix.compat.jei;

import com.oblelix.client.screen.MovingHouseScreen;
import com.oblelix.client.screen.TradingTableWarehouseScreen;
import com.oblelix.registry.ModItems;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

@JeiPlugin
public final class MovingHouseJeiPlugin implements IModPlugin {
    /**
     * Identifier JEI uses for this plugin, under the oblelix namespace.
     */
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_gui");

    @Override
    public ResourceLocation getPluginUid() { return ID; }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // JEI asks this handler for the open screen's extra areas and keeps its overlay out of the
        // returned rectangles.
        registration.addGuiContainerHandler(MovingHouseScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(MovingHouseScreen screen) {
                return screen.getJeiExclusionAreas();
            }
        });
        registration.addGuiContainerHandler(TradingTableWarehouseScreen.class,
                new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(TradingTableWarehouseScreen screen) {
                return screen.getJeiExclusionAreas();
            }
        });
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Only JEI's displayed list changes; the item itself is not touched.
        jeiRuntime.getIngredientManager().removeIngredientsAtRuntime(
                VanillaTypes.ITEM_STACK,
                List.of(new ItemStack(ModItems.MATERIAL_SUPPLY.get())));
    }
}
