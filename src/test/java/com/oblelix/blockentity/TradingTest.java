/*
 * Tests the trading table, the trading house and the trading table's warehouse on the hosted world
 * and its client. The table shows its villager as an entity by day and keeps it in slot 0 at
 * night; the player then trades with that entity through the vanilla merchant screen, driven by
 * simulated mouse clicks and a key press. For the warehouse, a multi house links the table to a
 * compact block, and the client sends select, execute and villager packets addressed to the open
 * menu's id, after which the server menu and block entities are checked. A last test passes a
 * large warehouse snapshot through its stream codec. Tests that set night put the day time back to
 * 1000 before they end.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.network.TradingWarehouseContentsPacket;
import com.oblelix.network.TradingWarehouseExecutePacket;
import com.oblelix.network.TradingWarehouseSelectPacket;
import com.oblelix.network.TradingWarehouseVillagerPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.WarehouseContents;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TradingTest {
    /**
     * The world is hosted once before any test runs.
     */
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /** A packed librarian whose one offer sells a book for two emeralds (the stand-in's trade tables are empty). */
    private static ItemStack librarianSellingBooks() {
        // The villager becomes a level 1 librarian and its offers are replaced by a single
        // hand-built one.
        Villager villager = new Villager(EntityType.VILLAGER, TestWorld.level());
        villager.setVillagerData(villager.getVillagerData().setProfession(VillagerProfession.LIBRARIAN).setLevel(1));
        MerchantOffers offers = new MerchantOffers();
        // Two emeralds for one book, at most 12 uses, 1 experience for the villager and a price
        // multiplier of 0.05.
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), new ItemStack(Items.BOOK), 12, 1, 0.05F));
        villager.setOffers(offers);
        return PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), villager);
    }

    /**
     * Live villagers within 3 blocks, used to see whether a table has put its villager out into
     * the world.
     */
    private static List<Villager> villagersNear(BlockPos pos) {
        return TestWorld.level().getEntitiesOfClass(Villager.class, new AABB(pos).inflate(3), Villager::isAlive);
    }

    @Test
    void tradingTableShowsItsVillagerByDayAndKeepsItInsideAtNightUnlessForcedOpen() {
        BlockPos pos = TestWorld.freshPos();
        // Day time 1000 is daytime; 13000 later in the test is night.
        TestWorld.level().setDayTime(1000);
        TradingTableBlockEntity table = TestWorld.place(pos, ModBlocks.TRADING_TABLE.get());
        table.setItem(0, TestWorld.villager());
        // A lectern in the profession slot makes the shown villager a librarian.
        table.setItem(TradingTableBlockEntity.PROFESSION_BLOCK_SLOT, new ItemStack(Blocks.LECTERN));
        TestWorld.host().tick(1);
        List<Villager> shown = villagersNear(pos);
        assertEquals(1, shown.size());
        assertSame(VillagerProfession.LIBRARIAN, shown.get(0).getVillagerData().getProfession());

        // At night, one tick removes the villager from the world.
        TestWorld.level().setDayTime(13000);
        TestWorld.host().tick(1);
        assertTrue(villagersNear(pos).isEmpty());
        assertTrue(table.hasTradingVillager(), "the villager goes back into its slot");
        // The force-open button brings it out again at night and sets status data 0 to
        // STATUS_FORCE_OPEN.
        HouseSteps.clickButton(pos, TradingTableBlockEntity.FORCE_OPEN_BUTTON);
        TestWorld.host().tick(1);
        assertEquals(1, villagersNear(pos).size());
        assertEquals(TradingTableBlockEntity.STATUS_FORCE_OPEN, table.getData().get(0));
        // Day time goes back to 1000 for later tests.
        TestWorld.level().setDayTime(1000);
    }

    @Test
    void tradingTableVillagerTradesThroughItsScreenAndOpensAgain() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.level().setDayTime(1000);
        TradingTableBlockEntity table = TestWorld.place(pos, ModBlocks.TRADING_TABLE.get());
        table.setItem(0, librarianSellingBooks());
        table.setItem(TradingTableBlockEntity.PROFESSION_BLOCK_SLOT, new ItemStack(Blocks.LECTERN));
        TestWorld.host().tick(1);
        Villager villager = villagersNear(pos).get(0);
        ServerPlayer player = TestWorld.player();
        // Two emeralds go into player inventory index 20, which is found again among the merchant
        // screen's slots.
        player.getInventory().setItem(20, new ItemStack(Items.EMERALD, 2));
        // Interacting with the villager and ticking once opens the merchant screen on the client.
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        TestWorld.host().tick(1);
        Minecraft minecraft = Minecraft.getInstance();
        MerchantScreen screen = assertInstanceOf(MerchantScreen.class, minecraft.screen);
        List<Slot> slots = screen.getMenu().slots;
        // The slot is found by its container and inventory index, since screen slot numbers differ
        // from inventory indexes.
        Slot emeralds = slots.stream().filter(s -> s.container == minecraft.player.getInventory() && s.getContainerSlot() == 20).findFirst().orElseThrow();
        for (Slot slot : List.of(emeralds, slots.get(0), slots.getLast())) { // emeralds, first payment, result
            // Each click lands at the slot's centre: a slot's x and y mark the top-left of a
            // 16-pixel square, so adding 8 centres it.
            minecraft.mouseClicked(screen.getGuiLeft() + slot.x + 8, screen.getGuiTop() + slot.y + 8, 0);
        }
        // Taking the emeralds, placing them in the first payment slot and clicking the result
        // leaves a book on the cursor and counts one use.
        assertTrue(player.containerMenu.getCarried().is(Items.BOOK));
        assertEquals(1, villager.getOffers().get(0).getUses());
        player.containerMenu.setCarried(ItemStack.EMPTY);
        minecraft.keyPress(256, true); // Escape closes the screen
        // A second interaction opens a merchant menu again on the server.
        player.interactOn(villager, InteractionHand.MAIN_HAND);
        assertInstanceOf(MerchantMenu.class, player.containerMenu);
        player.closeContainer();
    }

    /** A trading table beside a multi house in storage mode whose area (the block behind the multi) holds 10 coal in a compact block. */
    private static TradingTableBlockEntity linkedWarehouseTable(BlockPos pos) {
        // The compact block north of the multi starts with 10 coal, and the helper checks that
        // linking the multi to the table chose STORAGE mode before returning.
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        TradingTableBlockEntity table = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.TRADING_TABLE.get());
        CompactBlockBlockEntity storage = TestWorld.place(pos.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        storage.insertAmount(new ItemStack(Items.COAL), 10);
        multi.setItem(0, TestWorld.villager());
        table.setItem(0, TestWorld.villager());
        HouseSteps.hammerLink(pos, table.getBlockPos());
        assertEquals(MultiHouseMode.STORAGE, multi.getMode());
        return table;
    }

    @Test
    void tradingTableWarehouseWithdrawsAndDepositsThroughItsPackets() {
        BlockPos pos = TestWorld.freshPos();
        // At night the execute packet takes effect at once, as the asserts right after it show; by
        // day the next test sees a trip instead.
        TestWorld.level().setDayTime(13000);
        TradingTableBlockEntity table = linkedWarehouseTable(pos);
        CompactBlockBlockEntity storage = (CompactBlockBlockEntity) TestWorld.level().getBlockEntity(pos.relative(Direction.NORTH));
        int menuId = HouseSteps.openMenu(table.getBlockPos());
        // Both the server player and the client player must have a TradingTableWarehouseMenu open.
        TradingTableWarehouseMenu menu = assertInstanceOf(TradingTableWarehouseMenu.class, TestWorld.player().containerMenu);
        assertInstanceOf(TradingTableWarehouseMenu.class, Minecraft.getInstance().player.containerMenu);
        assertEquals(10L, table.getWarehouseItems().get(0).count());
        // Requests add up and are capped: 4 + 40 = 44 is cut to the 10 stored, and −6 then brings
        // it to 4.
        PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(menuId, new ItemStack(Items.COAL), 4));
        PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(menuId, new ItemStack(Items.COAL), 40));
        assertEquals(10L, menu.getRequestCount(0), "a request is capped by what the warehouse holds");
        PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(menuId, new ItemStack(Items.COAL), -6));
        // Executing withdraws 4 into operation slot 0, leaves 10 − 4 = 6 stored and clears the
        // request.
        PacketDistributor.sendToServer(new TradingWarehouseExecutePacket(menuId));
        assertEquals(4, table.getWarehouseOperationSlots().getItem(0).getCount());
        assertEquals(6L, storage.getStoredCount());
        assertEquals(0L, menu.getRequestCount(0));

        // With 4 coal still in slot 0 and 3 added in slot 1, the next execute deposits both: 6 + 4
        // + 3 = 13.
        table.getWarehouseOperationSlots().setItem(1, new ItemStack(Items.COAL, 3));
        PacketDistributor.sendToServer(new TradingWarehouseExecutePacket(menuId));
        assertEquals(13L, storage.getStoredCount(), "every filled operation slot is deposited");
        assertTrue(table.getWarehouseOperationSlots().isEmpty());
        TestWorld.level().setDayTime(1000);
    }

    @Test
    void tradingTableWarehouseTripEndsWhenItsVillagerIsGone() {
        TestWorld.level().setDayTime(1000);
        TradingTableBlockEntity table = linkedWarehouseTable(TestWorld.freshPos());
        int menuId = HouseSteps.openMenu(table.getBlockPos());
        PacketDistributor.sendToServer(new TradingWarehouseSelectPacket(menuId, new ItemStack(Items.COAL), 4));
        // By day, executing a withdrawal starts a trip instead of finishing at once.
        PacketDistributor.sendToServer(new TradingWarehouseExecutePacket(menuId));
        assertTrue(table.isWarehouseWorking(), "by day the villager walks to the warehouse");

        // Discarding the villager and ticking once ends the trip.
        villagersNear(table.getBlockPos()).forEach(Villager::discard);
        TestWorld.host().tick(1);
        assertFalse(table.isWarehouseWorking(), "a later request is not refused as working");
        // The menu is closed so no menu stays open for later tests.
        TestWorld.player().closeContainer();
    }

    @Test
    void tradingTableWarehouseVillagerPacketSwapsTheVillagerWithTheCursor() {
        TradingTableBlockEntity table = linkedWarehouseTable(TestWorld.freshPos());
        int menuId = HouseSteps.openMenu(table.getBlockPos());
        // The first packet moves the table's villager onto the cursor; the second puts it back and
        // leaves the cursor empty.
        PacketDistributor.sendToServer(new TradingWarehouseVillagerPacket(menuId));
        assertTrue(TradingTableBlockEntity.isValidTradingVillagerStack(TestWorld.player().containerMenu.getCarried()));
        assertFalse(table.hasTradingVillager());
        PacketDistributor.sendToServer(new TradingWarehouseVillagerPacket(menuId));
        assertTrue(table.hasTradingVillager());
        assertTrue(TestWorld.player().containerMenu.getCarried().isEmpty());
    }

    @Test
    void tradingHouseRunsTheEnabledOfferOnItsInputsEveryTwentyTicks() {
        BlockPos pos = TestWorld.freshPos();
        TradingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.TRADING_HOUSE.get());
        house.setItem(0, librarianSellingBooks());
        house.setItem(TradingHouseBlockEntity.PROFESSION_BLOCK_SLOT, new ItemStack(Blocks.LECTERN));
        // Seven emeralds at two per trade pay for three trades and leave one.
        house.setItem(TradingHouseBlockEntity.INPUT_SLOT_START, new ItemStack(Items.EMERALD, 7));
        // After 20 ticks one trade has run.
        TestWorld.host().tick(20);
        assertEquals(1, house.getOffers(TestWorld.level()).get(0).getUses(), "one trade counts one use");
        // 40 more ticks make 60 in all and three trades: 3 books, and 7 − 3 × 2 = 1 emerald left.
        TestWorld.host().tick(40);
        assertEquals(3, house.getItem(TradingHouseBlockEntity.OUTPUT_SLOT_START).getCount());
        assertTrue(house.getItem(TradingHouseBlockEntity.OUTPUT_SLOT_START).is(Items.BOOK));
        assertEquals(1, house.getItem(TradingHouseBlockEntity.INPUT_SLOT_START).getCount());
        assertEquals(2, house.getOffers(TestWorld.level()).get(0).getUses(), "the first restock comes at once, then uses add up");

        // Five emeralds are added and the first offer's toggle button is pressed; 40 ticks then
        // leave all five untouched.
        house.setItem(TradingHouseBlockEntity.INPUT_SLOT_START, new ItemStack(Items.EMERALD, 5));
        HouseSteps.clickButton(pos, TradingHouseBlockEntity.TOGGLE_TRADE_BUTTON_START);
        TestWorld.host().tick(40);
        assertEquals(5, house.getItem(TradingHouseBlockEntity.INPUT_SLOT_START).getCount(), "a disabled trade is skipped");
    }

    @Test
    void warehouseSnapshotOfMoreThan4096EntriesArrivesWhole() {
        List<WarehouseContents.ItemEntry> entries = new ArrayList<>();
        // 5000 entries, more than 4096, with counts 1 to 5000.
        for (int i = 0; i < 5000; i++) entries.add(new WarehouseContents.ItemEntry(new ItemStack(Items.COAL), i + 1L));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), TestWorld.level().registryAccess());
        // Encoding and then decoding the same buffer must return every entry, the last with count
        // 5000, and read every byte written.
        TradingWarehouseContentsPacket.STREAM_CODEC.encode(buf, new TradingWarehouseContentsPacket(entries));
        TradingWarehouseContentsPacket decoded = TradingWarehouseContentsPacket.STREAM_CODEC.decode(buf);
        assertEquals(5000, decoded.entries().size());
        assertEquals(5000L, decoded.entries().get(4999).count());
        assertEquals(0, buf.readableBytes());
    }
}
