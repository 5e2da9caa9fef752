/*
 * Drives the tab row that the house linker adds above remotely opened screens, clicking where a
 * player clicks. giveLinker() puts a single linker with the given memories in inventory slot 8,
 * openRemotely() asks the server to open one memory and draws the client screen once, and
 * clickTab() clicks the tab with the given index. A listener on every screen opening copies the
 * private static pendingMouseX of RemoteHouseTabs, read by reflection, into pendingAtOpening.
 * Tests then compare that copy with the value after the opening, to show that a tab click saves
 * the cursor before the next screen opens and that the value is NaN afterwards.
 */
package com.oblelix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.HouseLinkerMenu;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.menu.MiningHouseMenu;
import com.oblelix.menu.VillagerInventoryMenu;
import com.oblelix.network.HouseLinkerRemoteOpenPacket;
import com.oblelix.network.VillagerInventorySwitchPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The linker's tabs above remotely opened screens, clicked where a player clicks them. */
class RemoteHouseTabsTest {
    /**
     * The inventory slot that giveLinker fills and every remote-open packet names.
     */
    private static final int LINKER_SLOT = 8;
    /**
     * The value pendingMouseX had at the last screen opening, written by the listener.
     */
    private static double pendingAtOpening;

    @BeforeAll
    static void start() {
        TestWorld.host();
        // Registered once for the whole class, so it runs at every screen opening in every test.
        NeoForge.EVENT_BUS.addListener(ScreenEvent.Opening.class, event -> pendingAtOpening = pendingMouseX());
    }

    private static double pendingMouseX() {
        try {
            // Reads the private static field through reflection. A missing or unreadable field
            // becomes an AssertionError and fails the test.
            Field field = RemoteHouseTabs.class.getDeclaredField("pendingMouseX");
            field.setAccessible(true);
            return field.getDouble(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static BlockPos house(Block block) {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, block);
        return pos;
    }

    /** The only linker in the inventory, with one memory per entry (a house position, a workstation item, or null for none). */
    private static void giveLinker(Object... entries) {
        ServerPlayer player = TestWorld.player();
        Minecraft.getInstance().player.closeContainer(); // Esc: the client asks the server to close
        // Removes every linker from the inventory first, so the one set below is the only one.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ModItems.HOUSE_LINKER.get())) player.getInventory().setItem(i, ItemStack.EMPTY);
        }
        player.getInventory().setItem(LINKER_SLOT, TestWorld.linker(entries));
        TestWorld.host().tick(1); // the client's inventory follows
    }

    /** Opens memory `slot` remotely and returns the client's screen, drawn once with its tabs. */
    private static AbstractContainerScreen<?> openRemotely(int slot) {
        // The packet names the linker's inventory slot and the memory index to open.
        PacketDistributor.sendToServer(new HouseLinkerRemoteOpenPacket(LINKER_SLOT, slot));
        Minecraft minecraft = Minecraft.getInstance();
        // Draws once with the cursor at 0, 0, which shows the screen together with its tabs before
        // any click.
        minecraft.renderScreen(new GuiGraphics(minecraft), 0, 0, 0.0F);
        return assertInstanceOf(AbstractContainerScreen.class, minecraft.screen);
    }

    /** A left click x/y pixels from the screen's top-left corner; the tab row starts 21 px above it. */
    private static void click(int x, int y) {
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    private static void clickTab(int index) {
        // Tabs are 20 px apart from x 8, and each click lands 5 px into its tab, so tab 1 is
        // clicked at x 33. y -16 is 16 px above the screen, inside the tab row.
        click(8 + 20 * index + 5, -16);
    }

    @Test
    void houseTabOpensThatMemoryRemotelyAndRestoresTheCursor() {
        ServerPlayer player = TestWorld.player();
        BlockPos hopper = house(ModBlocks.HOPPER_HOUSE.get());
        giveLinker(house(ModBlocks.MINING_HOUSE.get()), hopper);
        // Memory 0, the mining house, opens first.
        MiningHouseScreen mining = assertInstanceOf(MiningHouseScreen.class, openRemotely(0));
        // Tab 1 is memory 1, the hopper house.
        clickTab(1);
        MachineHouseMenu menu = assertInstanceOf(MachineHouseMenu.class, player.containerMenu);
        assertEquals(hopper, menu.getBlockPos());
        assertTrue(menu.isRemoteHouseLinker());
        MachineHouseScreen screen = assertInstanceOf(MachineHouseScreen.class, Minecraft.getInstance().screen);
        assertEquals(hopper, screen.getMenu().getBlockPos());
        // The click position was saved before the new screen opened and used up by its init.
        assertEquals(mining.getGuiLeft() + 28 + 5, pendingAtOpening);
        assertTrue(Double.isNaN(pendingMouseX()));
    }

    @Test
    void inventoryTabOpensTheLinkerItself() {
        giveLinker(house(ModBlocks.HOPPER_HOUSE.get()), house(ModBlocks.MINING_HOUSE.get()));
        openRemotely(0);
        // With memories stored it sits right of the page button: 8 + 5 * 20 + 10 + 20.
        click(138 + 5, -16);
        assertInstanceOf(HouseLinkerMenu.class, TestWorld.player().containerMenu);
        assertInstanceOf(HouseLinkerScreen.class, Minecraft.getInstance().screen);
    }

    @Test
    void pageButtonReachesMemoriesFromSlotFiveOnAndThePageFallsBackWhenTheyAreGone() {
        ServerPlayer player = TestWorld.player();
        BlockPos hopper = house(ModBlocks.HOPPER_HOUSE.get());
        // Five empty memories put the hopper at memory 6.
        giveLinker(house(ModBlocks.MINING_HOUSE.get()), null, null, null, null, null, hopper);
        openRemotely(0);
        // x 118 is 8 + 5 * 20 + 10, the page button just after the five memory tabs.
        click(118 + 5, -16); // page button: the screen stays, the tabs show slots 5 to 9
        assertInstanceOf(MiningHouseMenu.class, player.containerMenu);
        // On the second page, tab 1 is memory 6, the hopper.
        clickTab(1);
        assertEquals(hopper, assertInstanceOf(MachineHouseMenu.class, player.containerMenu).getBlockPos());
        // A linker with one page only: the second tab is memory 1 again.
        BlockPos second = house(ModBlocks.HOPPER_HOUSE.get());
        // The new linker has only two memories, so no second page exists.
        giveLinker(house(ModBlocks.MINING_HOUSE.get()), second);
        openRemotely(0);
        clickTab(1);
        assertEquals(second, assertInstanceOf(MachineHouseMenu.class, player.containerMenu).getBlockPos());
    }

    @Test
    void emptyLinkersNoSignalScreenHasOnlyTheInventoryTabAndLocalScreensHaveNone() {
        ServerPlayer player = TestWorld.player();
        giveLinker();
        // An empty linker has no house to open, so memory 0 gives the no-signal screen.
        assertInstanceOf(HouseLinkerNoSignalScreen.class, openRemotely(0));
        clickTab(0); // with no memories the inventory tab comes first
        assertInstanceOf(HouseLinkerScreen.class, Minecraft.getInstance().screen);
        giveLinker(house(ModBlocks.MINING_HOUSE.get()));
        BlockPos hopper = house(ModBlocks.HOPPER_HOUSE.get());
        // Selects hotbar slot 0, which is not the linker's slot 8.
        player.getInventory().selected = 0;
        TestWorld.rightClick(hopper, ItemStack.EMPTY);
        assertInstanceOf(MachineHouseScreen.class, Minecraft.getInstance().screen);
        // A house opened by hand shows no tabs, so a click where tab 0 would be leaves the
        // hopper's menu open.
        clickTab(0);
        assertEquals(hopper, assertInstanceOf(MachineHouseMenu.class, player.containerMenu).getBlockPos());
    }

    @Test
    void remoteWorkstationScreenGetsTheTabsThroughScreenEvents() {
        ServerPlayer player = TestWorld.player();
        BlockPos mining = house(ModBlocks.MINING_HOUSE.get());
        // Memory 1 holds a crafting table item instead of a house position, which opens a
        // workstation screen.
        giveLinker(mining, new ItemStack(Blocks.CRAFTING_TABLE));
        CraftingScreen crafting = assertInstanceOf(CraftingScreen.class, openRemotely(1));
        // Tab 0 on the workstation screen opens the mining house, also as a remote open.
        clickTab(0);
        assertTrue(assertInstanceOf(MiningHouseMenu.class, player.containerMenu).isRemoteHouseLinker());
        assertInstanceOf(MiningHouseScreen.class, Minecraft.getInstance().screen);
        // The next screen drops the mark, so a later workstation menu with that id is not taken for remote.
        assertFalse(RemoteVanillaTabsEvents.isRemoteMenu(crafting.getMenu()));
    }

    @Test
    void tradingScreensInventoryButtonOpensTheVillagersInventory() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        Minecraft.getInstance().player.closeContainer();
        // The player stands at the block's centre, 2 blocks west of where the villager is placed.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        Villager villager = EntityType.VILLAGER.create(TestWorld.level());
        // A level 1 farmer with one offer: bread for 2 emeralds, at most 12 uses.
        villager.setVillagerData(new VillagerData(VillagerType.PLAINS, VillagerProfession.FARMER, 1));
        villager.moveTo(pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        MerchantOffers offers = new MerchantOffers();
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), new ItemStack(Items.BREAD), 12, 1, 0.05F));
        villager.setOffers(offers);
        TestWorld.level().addFreshEntity(villager);
        // Sends the switch packet with true and then with false for the same villager; after both,
        // the client shows the trading screen.
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(true, villager.getId()));
        PacketDistributor.sendToServer(new VillagerInventorySwitchPacket(false, villager.getId()));
        assertInstanceOf(MerchantScreen.class, Minecraft.getInstance().screen);
        // The inventory button at x 254, y 4 of the trading screen, with 5 px added to land inside
        // it.
        click(254 + 5, 4 + 5);
        assertSame(villager, assertInstanceOf(VillagerInventoryMenu.class, player.containerMenu).getVillager());
        assertInstanceOf(VillagerInventoryScreen.class, Minecraft.getInstance().screen);
        // Opening the villager inventory this way leaves pendingMouseX at NaN.
        assertTrue(Double.isNaN(pendingMouseX()));
    }
}
