/*
 * Drives the house screens with real client input against the test host. The server opens a menu,
 * shown() ticks so the client screen appears and draws it once, and clicks at GUI-relative points
 * or key and character input then act on its controls. The checks read the server's block entity,
 * the server menu or the held item, so they pass only if the input reached the server. The host is
 * started once and shared by every test, so tests clear the slots, hands, cursors and day time
 * they change. Most click offsets are a control's position plus five pixels so the point falls
 * inside it.
 */
package com.oblelix.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.IronHouseBlockEntity;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.client.CostumeSkinClientCache;
import com.oblelix.client.VillagerCostumePresetClientCache;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.menu.MiningHouseMenu;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.network.CostumeSkinUploadPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The container screens other than the machine house screen: each opens from the server and its own control reaches the server. */
class HouseScreensTest {
    /**
     * Starting the host once before any test means every test uses the same world and player.
     */
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /** After the server opened a menu: the client shows a screen of that class, drawn once without an exception. */
    static <T extends Screen> T shown(Class<T> type) {
        // One tick delivers the server's open-menu packet, so the client screen exists before its
        // class is checked.
        TestWorld.host().tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        T screen = assertInstanceOf(type, minecraft.screen);
        // Draws once with the mouse at the screen centre, so a screen that fails to render fails
        // the test.
        minecraft.renderScreen(new GuiGraphics(minecraft), screen.width / 2, screen.height / 2, 0.0F);
        return screen;
    }

    static <T extends Screen> T rightClickShows(BlockPos pos, Class<T> type) {
        // Right-clicks with an empty hand to open the block's menu on the server; shown then waits
        // for the client screen and checks it.
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        return shown(type);
    }

    /** A costume house with a villager and four colours of wool, opened. */
    static CostumeHouseScreen costumeHouse() {
        BlockPos pos = TestWorld.freshPos();
        // Sets up a costume house at pos with a villager and the four wools given.
        TestWorld.costumeHouse(pos, Items.WHITE_WOOL, Items.RED_WOOL, Items.BLUE_WOOL, Items.GREEN_WOOL);
        return rightClickShows(pos, CostumeHouseScreen.class);
    }

    static void click(AbstractContainerScreen<?> screen, int x, int y) {
        // x and y are relative to the GUI's top-left corner, which getGuiLeft and getGuiTop add.
        Minecraft.getInstance().mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, 0);
    }

    @Test
    void workHouseCandidateButtonTogglesThatDrop() {
        IronHouseBlockEntity iron = TestWorld.place(TestWorld.freshPos(), ModBlocks.IRON_HOUSE.get());
        WorkHouseScreen screen = rightClickShows(iron.getBlockPos(), WorkHouseScreen.class);
        boolean enabled = iron.isDropEnabled(1);
        // The assertion reads the server block entity with no tick in between, so the toggle
        // reaches the server during the click itself.
        click(screen, 125 + 18 + 5, 21 + 5); // second candidate: column 1, row 0
        assertEquals(!enabled, iron.isDropEnabled(1));
    }

    @Test
    void fluidHouseModeButtonCyclesThePipeMode() {
        FluidHouseBlockEntity water = TestWorld.place(TestWorld.freshPos(), ModBlocks.WATER_HOUSE.get());
        FluidHouseScreen screen = rightClickShows(water.getBlockPos(), FluidHouseScreen.class);
        int before = screen.getMenu().getPipeMode();
        click(screen, 139 + 5, 13 + 5);
        // The pipe mode is read from the client menu, which sees the server's new value only after
        // a tick.
        TestWorld.host().tick(1);
        assertNotEquals(before, screen.getMenu().getPipeMode());
    }

    @Test
    void miningHouseScreenPassesSlotClicksToTheServerMenu() {
        ServerPlayer player = TestWorld.player();
        // Five sticks in inventory slot 20 give the slot click something to pick up.
        player.getInventory().setItem(20, new ItemStack(Items.STICK, 5));
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, ModBlocks.MINING_HOUSE.get());
        MiningHouseScreen screen = rightClickShows(pos, MiningHouseScreen.class);
        // The server must hold the mining house menu, so the screen's clicks act on it.
        assertInstanceOf(MiningHouseMenu.class, player.containerMenu);
        Slot slot = screen.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20).findFirst().orElseThrow();
        click(screen, slot.x + 8, slot.y + 8);
        assertEquals(Items.STICK, player.containerMenu.getCarried().getItem());
        click(screen, slot.x + 8, slot.y + 8);
        assertTrue(player.containerMenu.getCarried().isEmpty());
    }

    @Test
    void itemMemoryEntryStoresTheCursorItemAndTheModeButtonFlipsTheList() {
        ServerPlayer player = TestWorld.player();
        player.getInventory().setItem(20, new ItemStack(Items.STICK, 5));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ITEM_MEMORY.get()));
        // Using the item memory in the main hand opens its screen; no block is involved.
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        ItemMemoryScreen screen = shown(ItemMemoryScreen.class);
        Slot sticks = screen.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20).findFirst().orElseThrow();
        // Picks up the sticks so they are on the cursor when the entry is clicked.
        click(screen, sticks.x + 8, sticks.y + 8);
        // The 18-pixel step from 44 reaches entry 1, the index that is read back below.
        click(screen, 44 + 18 + 5, 23 + 5); // entry 1
        assertEquals(Items.STICK, ItemMemoryItem.getStoredItem(player.getMainHandItem(), 1, player.registryAccess()).getItem());
        boolean whitelist = ItemMemoryItem.isWhitelist(player.getMainHandItem());
        click(screen, 16 + 5, 31 + 5);
        assertEquals(!whitelist, ItemMemoryItem.isWhitelist(player.getMainHandItem()));
        // Storing an entry leaves the sticks on the cursor, so they are cleared by hand below,
        // along with slot 20.
        assertFalse(player.containerMenu.getCarried().isEmpty(), "the cursor keeps its stack");
        player.containerMenu.setCarried(ItemStack.EMPTY);
        player.getInventory().setItem(20, ItemStack.EMPTY);
    }

    @Test
    void compactBlockTogglesAndMaxCountFieldReachTheStorage() {
        BlockPos pos = TestWorld.freshPos();
        CompactBlockBlockEntity storage = TestWorld.place(pos, ModBlocks.COMPACT_BLOCK.get());
        CompactBlockScreen screen = rightClickShows(pos, CompactBlockScreen.class);
        boolean locked = storage.isLocked();
        // The lock state is read from the server storage with no tick in between.
        click(screen, 40 + 5, 67 + 5);
        assertEquals(!locked, storage.isLocked());
        Minecraft minecraft = Minecraft.getInstance();
        click(screen, 132 + 90, 105 + 5); // the max-count field's right end: the cursor after the text
        // Nineteen presses of this key, then typing -250 and the second key press, must leave a
        // max count of 250, so the typed minus sign never makes the stored limit negative.
        for (int i = 0; i < 19; i++) minecraft.keyPress(259, true);
        for (char c : "-250".toCharArray()) screen.charTyped(c, 0);
        minecraft.keyPress(257, true);
        assertEquals(250L, storage.getMaxCount());
    }

    @Test
    void tradingHouseRowTogglesThatTrade() {
        BlockPos pos = TestWorld.freshPos();
        TradingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.TRADING_HOUSE.get());
        // A level 1 librarian with two offers: two emeralds for a book, then one emerald for a
        // stick. Index 1, the stick trade, is the one toggled below.
        Villager villager = new Villager(EntityType.VILLAGER, TestWorld.level());
        villager.setVillagerData(villager.getVillagerData().setProfession(VillagerProfession.LIBRARIAN).setLevel(1));
        MerchantOffers offers = new MerchantOffers();
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), new ItemStack(Items.BOOK), 12, 1, 0.05F));
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), new ItemStack(Items.STICK), 12, 1, 0.05F));
        villager.setOffers(offers);
        // The villager is packed into an item and put in slot 0 of the house, where the screen
        // reads the trades from.
        house.setItem(0, PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), villager));
        TradingHouseScreen screen = rightClickShows(pos, TradingHouseScreen.class);
        boolean enabled = house.isTradeEnabled(1);
        click(screen, 5 + 40, 18 + 20 + 5); // second row
        assertEquals(!enabled, house.isTradeEnabled(1));
    }

    @Test
    void musicMemoryRowsSelectDeleteAndRenameOnTheHeldMemory() {
        ServerPlayer player = TestWorld.player();
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // Adds three tracks, a.mp3, b.mp3 and c.mp3, each with its own id string.
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) MusicMemoryItem.addMusic(memory, name, "dj:" + name);
        player.setItemInHand(InteractionHand.MAIN_HAND, memory);
        TestWorld.host().tick(1); // the client's hand gets the memory the screen reads
        // The memory is used while sneaking to open its screen, and shift is released right
        // afterwards.
        player.setShiftKeyDown(true);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        MusicMemoryScreen screen = shown(MusicMemoryScreen.class);
        click(screen, 8 + 130, 34 + 5); // row 0's right column deletes it
        click(screen, 8 + 60, 34 + 5); // row 0 (now b) twice: selects it, then opens the name editor
        click(screen, 8 + 60, 34 + 5);
        Minecraft minecraft = Minecraft.getInstance();
        // The five presses match the five characters of b.mp3, so the field is empty when Bee is
        // typed, and the key press after it commits the name.
        for (int i = 0; i < 5; i++) minecraft.keyPress(259, true);
        for (char c : "Bee".toCharArray()) screen.charTyped(c, 0);
        minecraft.keyPress(257, true);
        ItemStack held = player.getMainHandItem();
        // After the delete, row 0 holds b.mp3 renamed to Bee and c.mp3 follows; selection index 0
        // shows that the selecting click took effect.
        assertEquals(List.of("Bee", "c.mp3"), MusicMemoryItem.getMusicEntries(held).stream().map(MusicMemoryItem.MusicEntry::displayName).toList());
        assertEquals(0, MusicMemoryItem.getSelectedMusic(held));
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void musicMemoryRenameTakesTheInventoryKeyLetter() {
        ServerPlayer player = TestWorld.player();
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        for (String name : new String[] {"a.mp3", "b.mp3"}) MusicMemoryItem.addMusic(memory, name, "dj:" + name);
        player.setItemInHand(InteractionHand.MAIN_HAND, memory);
        TestWorld.host().tick(1);
        player.setShiftKeyDown(true);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        MusicMemoryScreen screen = shown(MusicMemoryScreen.class);
        click(screen, 8 + 60, 34 + 5); // row 0 twice: selects it, then opens the name editor
        click(screen, 8 + 60, 34 + 5);
        Minecraft minecraft = Minecraft.getInstance();
        for (int i = 0; i < 5; i++) minecraft.keyPress(259, true);
        for (char c : "Eve".toCharArray()) {
            minecraft.keyPress(Character.toUpperCase(c), true); // 'E' is the inventory key
            screen.charTyped(c, 0);
        }
        // Pressing the inventory key while the name editor has focus must not close the screen, so
        // each letter still reaches the field.
        assertEquals(screen, minecraft.screen);
        minecraft.keyPress(257, true);
        // a.mp3 is also five characters long, so the five presses clear it before Eve is typed.
        assertEquals("Eve", MusicMemoryItem.getMusicEntries(player.getMainHandItem()).get(0).displayName());
        // Closes the menu and empties the hand so the next test starts with neither.
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void movingHouseMaterialsButtonOpensTheMaterialsScreenWhichTakesMaterialsAndLeadsBack() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        BlockPos stone = pos.relative(Direction.NORTH, 3);
        TestWorld.place(stone, Blocks.STONE);
        ItemStack box = new ItemStack(ModItems.MOVING_BOX.get());
        // The captured structure is the single stone block three blocks north of the house, so the
        // box needs one stone as its material.
        MovingBoxItem.storeStructure(box, MovingStructureData.capture(TestWorld.level(), stone, stone, pos, Direction.NORTH, false), TestWorld.level().registryAccess());
        MovingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.setItem(1, box);
        MovingHouseScreen screen = rightClickShows(pos, MovingHouseScreen.class);
        click(screen, -22 + 5, 5); // the only side button: materials
        MovingBoxMaterialsScreen materials = shown(MovingBoxMaterialsScreen.class);
        // The stones are given after the materials screen is open, and a tick lets the client
        // inventory show them before the slot is looked up.
        player.getInventory().setItem(20, new ItemStack(Blocks.STONE, 3));
        TestWorld.host().tick(1);
        Slot stones = materials.getMenu().slots.stream()
                .filter(s -> s.container == Minecraft.getInstance().player.getInventory() && s.getContainerSlot() == 20).findFirst().orElseThrow();
        click(materials, stones.x + 8, stones.y + 8);
        Slot requirement = materials.getMenu().slots.get(0);
        // Clicking requirement slot 0 with three stones on the cursor puts one stone in it, so two
        // stay carried and the box is no longer short of materials.
        click(materials, requirement.x + 8, requirement.y + 8);
        assertFalse(MovingBoxItem.isMaterialsInsufficient(house.getItem(1)));
        assertEquals(2, player.containerMenu.getCarried().getCount());
        // The same side-button spot on the materials screen leads back to the moving house menu on
        // the server.
        click(materials, -22 + 5, 5);
        assertInstanceOf(MovingHouseMenu.class, player.containerMenu);
        shown(MovingHouseScreen.class);
        player.containerMenu.setCarried(ItemStack.EMPTY);
    }

    @Test
    void movingHousePlacementAndPlaceButtonsBuildTheStockedBoxBehindTheHouse() {
        BlockPos pos = TestWorld.freshPos();
        BlockPos stone = pos.relative(Direction.NORTH, 3);
        TestWorld.place(stone, Blocks.STONE);
        ItemStack box = new ItemStack(ModItems.MOVING_BOX.get());
        // The stone is removed after the capture, so the spot where it will be rebuilt is empty.
        MovingBoxItem.updateStoredStructure(box, MovingStructureData.capture(TestWorld.level(), stone, stone, pos, Direction.NORTH, false), TestWorld.level().registryAccess(), true);
        TestWorld.level().removeBlock(stone, false);
        MovingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        house.setItem(1, box);
        MovingHouseScreen screen = rightClickShows(pos, MovingHouseScreen.class);
        click(screen, -22 + 5, 5); // the only side button: placement
        TestWorld.host().tick(1);
        click(screen, 64 + 5, 21 + 5); // place
        // Three ticks let the server carry out the placement before isPlacementPlaced is checked.
        TestWorld.host().tick(3);
        assertTrue(house.isPlacementPlaced());
    }

    @Test
    void warehouseEntryClickRequestsAnItemAndExecuteWithdrawsIt() {
        BlockPos pos = TestWorld.freshPos();
        // Day time is set to 13000 for this test and put back to 1000 at the end, because the
        // world is shared with the other tests.
        TestWorld.level().setDayTime(13000);
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        TradingTableBlockEntity table = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.TRADING_TABLE.get());
        CompactBlockBlockEntity storage = TestWorld.place(pos.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        // Ten coal go into the compact storage north of the multi house.
        storage.insertAmount(new ItemStack(Items.COAL), 10);
        multi.setItem(0, TestWorld.villager());
        table.setItem(0, TestWorld.villager());
        // With sneak held, the second right-click reuses whatever stack the first one left in the
        // main hand.
        TestWorld.player().setShiftKeyDown(true);
        TestWorld.rightClick(pos, new ItemStack(ModItems.UNIVERSAL_HAMMER.get()));
        TestWorld.rightClick(table.getBlockPos(), TestWorld.player().getMainHandItem());
        TestWorld.player().setShiftKeyDown(false);
        TradingTableWarehouseScreen screen = rightClickShows(table.getBlockPos(), TradingTableWarehouseScreen.class);
        // Two clicks on the coal entry raise the request to 2, as the server menu's request count
        // for entry 0 shows.
        click(screen, 16 + 8, 30 + 8); // the coal entry
        click(screen, 16 + 8, 30 + 8);
        assertEquals(2L, ((TradingTableWarehouseMenu) TestWorld.player().containerMenu).getRequestCount(0));
        // The execute control moves the two requested coal into operation slot 0 of the table,
        // leaving 10 − 2 = 8 in storage.
        click(screen, 342 + 5, 88 + 5);
        assertEquals(2, table.getWarehouseOperationSlots().getItem(0).getCount());
        assertEquals(8L, storage.getStoredCount());
        TestWorld.level().setDayTime(1000);
    }

    @Test
    void costumeDesignerSavesADesignAndTheCreateButtonTailorsTheSelectedOne() {
        CostumeHouseScreen screen = costumeHouse();
        click(screen, 124 + 5, 87 + 5); // "add" opens the designer
        VillagerCostumeDesignerScreen designer = shown(VillagerCostumeDesignerScreen.class);
        // The designer panel is 480 by 300 and centred, so its corner is half the spare width and
        // height; the clicks below add panel offsets to that corner.
        int panelLeft = (designer.width - 480) / 2;
        int panelTop = (designer.height - 300) / 2;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.mouseClicked(panelLeft + 438 + 5, panelTop + 46 + 5, 0); // head size +10
        minecraft.mouseClicked(panelLeft + 240, panelTop + 266 + 5, 0); // confirm
        // A head size of 110 is what one +10 click gives from a size of 100.
        assertTrue(VillagerCostumePresetClientCache.presets().stream().anyMatch(p -> p.headSize() == 110));
        // Confirming returns to the costume house screen instead of closing it.
        assertEquals(screen, minecraft.screen);
        TestWorld.host().tick(1); // the screen's tick enables the create button
        assertTrue(TestWorld.player().containerMenu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem().isEmpty());
        click(screen, 45 + 5, 87 + 5);
        ItemStack costume = TestWorld.player().containerMenu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem();
        // The create button puts a costume in the output slot with the variant of the first cached
        // preset.
        assertEquals(VillagerCostumePresetClientCache.presets().get(0).variantId(), CostumeItem.getVariantId(costume));
    }

    @Test
    void skinEditorSavesTheSizesOfTheSkinChosenInPlayerMode() throws IOException {
        CostumeHouseScreen screen = costumeHouse();
        // What the skin file client sends once a PNG was chosen in its file dialog.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", png);
        PacketDistributor.sendToServer(new CostumeSkinUploadPacket(screen.getMenu().containerId, UUID.randomUUID(), "blank.png", 0, 1, png.toByteArray()));
        click(screen, 14 + 5, 16 + 5); // player mode
        // A tick brings the uploaded skin into the client cache, which is read next.
        TestWorld.host().tick(1);
        CostumeSkinClientCache.Skin skin = CostumeSkinClientCache.skins().get(0);
        click(screen, 100 + 5, 87 + 5); // edit
        PlayerSkinEditorScreen editor = shown(PlayerSkinEditorScreen.class);
        // The skin editor panel is 360 by 250 and centred in the same way as the designer.
        int panelLeft = (editor.width - 360) / 2;
        int panelTop = (editor.height - 250) / 2;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.mouseClicked(panelLeft + 210 + 5, panelTop + 63 + 42 + 5, 0); // body -10
        minecraft.mouseClicked(panelLeft + 272 + 5, panelTop + 205 + 5, 0); // confirm
        // The expected body size is the old size minus 10, but not below 50, read back from the
        // server's stored settings for that skin's id.
        assertEquals(Math.max(50, skin.bodySize() - 10), CostumeSkinStorage.settings(TestWorld.host().server(), skin.id()).bodySize());
        assertEquals(screen, minecraft.screen);
    }
}
