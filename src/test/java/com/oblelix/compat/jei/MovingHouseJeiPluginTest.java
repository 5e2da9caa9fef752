/*
 * Drives the JEI plugin with hand-written JEI registration and runtime objects and checks what it
 * returns. A registration that records each screen class with its handler fills the handlers map.
 * extraAreas then asks the handler for an opened screen's class for its extra areas, as JEI would.
 * The test opens a warehouse screen and then a moving house screen, and finally makes the runtime
 * available with an ingredient manager that collects what the plugin removes.
 */
package com.oblelix.compat.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.client.screen.MovingHouseScreen;
import com.oblelix.client.screen.TradingTableWarehouseScreen;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IIngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MovingHouseJeiPluginTest {
    /**
     * Lookups use the screen's exact class, so a handler registered for a parent class is not
     * found for a subclass screen.
     */
    private final Map<Class<?>, IGuiContainerHandler<?>> handlers = new HashMap<>();

    /** What JEI asks of the opened screen: the extra areas of the handler registered for its class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<List<Integer>> extraAreas(AbstractContainerScreen<?> screen) {
        IGuiContainerHandler handler = handlers.get(screen.getClass());
        // Raw types let the handler be called with a screen of any class.
        List<Rect2i> areas = handler.getGuiExtraAreas(screen);
        // Each rectangle becomes a list of x, y, width and height, so areas can be compared with
        // plain list equality.
        return areas.stream().map(r -> List.of(r.getX(), r.getY(), r.getWidth(), r.getHeight())).toList();
    }

    @Test
    void pluginKeepsJeiOffTheWideScreensAndHidesTheMaterialSupply() {
        TestWorld.host();
        MovingHouseJeiPlugin plugin = new MovingHouseJeiPlugin();
        plugin.registerGuiHandlers(new IGuiHandlerRegistration() {
            @Override
            public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler) {
                handlers.put(screenClass, handler);
            }
        });
        // The plugin id pairs the mod namespace with moving_house_gui.
        assertEquals(ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_gui"), plugin.getPluginUid());

        // The warehouse screen keeps JEI off the whole window.
        Minecraft minecraft = Minecraft.getInstance();
        // The buffer carries a fresh block position as the extra data the warehouse menu is built
        // from.
        FriendlyByteBuf extra = new FriendlyByteBuf(Unpooled.buffer()).writeBlockPos(TestWorld.freshPos());
        TradingTableWarehouseScreen warehouse = new TradingTableWarehouseScreen(
                new TradingTableWarehouseMenu(1, minecraft.player.getInventory(), extra), minecraft.player.getInventory(), Component.empty());
        // Setting the screen runs its initialisation, which fills width and height before the area
        // check reads them.
        minecraft.setScreen(warehouse);
        // One rectangle at 0, 0 with the window's full width and height covers the whole screen.
        assertEquals(List.of(List.of(0, 0, warehouse.width, warehouse.height)), extraAreas(warehouse));

        // A moving house without a pasted building shows no material panel, so JEI may use the sides.
        BlockPos pos = TestWorld.freshPos();
        MovingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        // A preset plains mason packed villager goes into slot 0, then a right-click opens the
        // house screen on the client.
        house.setItem(0, PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(),
                ResourceLocation.withDefaultNamespace("plains"), ResourceLocation.withDefaultNamespace("mason"), false));
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        assertTrue(extraAreas(assertInstanceOf(MovingHouseScreen.class, minecraft.screen)).isEmpty());
        // Closing the menu keeps the open house screen out of later checks.
        TestWorld.player().closeContainer();

        List<Object> hidden = new ArrayList<>();
        // The supplied manager checks that removals are of the item-stack type and gathers every
        // removed ingredient into hidden.
        plugin.onRuntimeAvailable(() -> new IIngredientManager() {
            @Override
            public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> ingredients) {
                assertEquals(VanillaTypes.ITEM_STACK, type);
                hidden.addAll(ingredients);
            }
        });
        // Exactly one ingredient is hidden, and it matches a single material supply stack by item,
        // count and components.
        assertEquals(1, hidden.size());
        assertTrue(ItemStack.matches(new ItemStack(ModItems.MATERIAL_SUPPLY.get()), (ItemStack) hidden.getFirst()));
    }
}
