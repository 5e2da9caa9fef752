/*
 * Drives the compact house, the compact storage house and the compact block through their item
 * handlers, menu packets and player actions. The host is started once before any test, so ticks
 * and client-to-server packets have a running world. The handler helper returns the item handler
 * on a block's top face. Menu packets carry the container id returned by HouseSteps.openMenu,
 * which means opening the menu must come before sending. Boxes are checked with
 * CompactBoxItem.getStoredCount and blocks with getStoredCount.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.block.CompactBlockBlock;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.network.CompactBlockSettingsPacket;
import com.oblelix.network.CompactHouseTargetPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CompactHousesTest {
    @BeforeAll
    static void start() {
        // Starting the host here, before any test, ensures it is running for the first test's
        // ticks and packets.
        TestWorld.host();
    }

    private static IItemHandler handler(BlockPos pos) {
        return TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, pos, Direction.UP);
    }

    @Test
    void compactHouseFillsItsBoxUpToTheTargetSentFromTheMenu() {
        BlockPos pos = TestWorld.freshPos();
        CompactHouseBlockEntity house = TestWorld.place(pos, ModBlocks.COMPACT_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        // The target packet is sent with the id of the menu just opened, and the house adopts 8.
        PacketDistributor.sendToServer(new CompactHouseTargetPacket(HouseSteps.openMenu(pos), 8L));
        assertEquals(8L, house.getTargetCount());

        IItemHandler input = handler(pos);
        // Of the two boxes inserted, one comes back: the box slot holds a single box.
        assertEquals(1, input.insertItem(0, new ItemStack(ModItems.COMPACT_BOX.get(), 2), false).getCount());
        // While the box is below its target, the handler's slot 0 reads as empty, so nothing pulls
        // it out early.
        assertTrue(input.getStackInSlot(0).isEmpty(), "a box below its target stays hidden");
        // Twelve coal go in and four come back: 12 minus the target of 8 is 4.
        assertEquals(4, input.insertItem(0, new ItemStack(Items.COAL, 12), false).getCount());
        ItemStack box = input.extractItem(0, 1, false);
        // The full box comes out holding 8, leaving the box slot empty.
        assertEquals(8L, CompactBoxItem.getStoredCount(box));
        assertTrue(house.getItem(CompactHouseBlockEntity.COMPACT_BOX_SLOT).isEmpty());
    }

    @Test
    void compactHouseRefusesWorkWithoutVillagerAndReleasesAFullerBoxWhenTheTargetDrops() {
        BlockPos pos = TestWorld.freshPos();
        CompactHouseBlockEntity house = TestWorld.place(pos, ModBlocks.COMPACT_HOUSE.get());
        IItemHandler input = handler(pos);
        input.insertItem(0, new ItemStack(ModItems.COMPACT_BOX.get()), false);
        // With no villager seated, all five coal come back.
        assertEquals(5, input.insertItem(0, new ItemStack(Items.COAL, 5), false).getCount());

        house.setItem(0, TestWorld.villager());
        input.insertItem(0, new ItemStack(Items.COAL, 20), false);
        // A simulated extract finds nothing, so the box holding 20 is still below the default
        // target and stays hidden.
        assertTrue(input.extractItem(0, 1, true).isEmpty());
        int menu = HouseSteps.openMenu(pos);
        PacketDistributor.sendToServer(new CompactHouseTargetPacket(menu, 0L));
        // A target of 0 is stored as 1, the smallest target the house keeps.
        assertEquals(1L, house.getTargetCount());
        // With the target now below its contents, the box is released with all 20 coal.
        assertEquals(20L, CompactBoxItem.getStoredCount(input.extractItem(0, 1, false)));
    }

    @Test
    void compactStorageHouseDrainsItsBufferIntoTheChainOfCompactBlocks() {
        BlockPos pos = TestWorld.freshPos();
        CompactStorageHouseBlockEntity house = TestWorld.place(pos, ModBlocks.COMPACT_STORAGE_HOUSE.get());
        CompactBlockBlockEntity first = TestWorld.place(pos.above(), ModBlocks.COMPACT_BLOCK.get());
        CompactBlockBlockEntity second = TestWorld.place(pos.above(2), ModBlocks.COMPACT_BLOCK.get());
        first.setMaxEnabled(true);
        // The first block is capped at 5, so the surplus has to move on to the next block in the
        // chain.
        first.setMaxCount(5);
        house.setItem(1, new ItemStack(Items.COAL, 20));
        TestWorld.host().tick(2);
        // Two ticks pass with no villager seated, and the buffer of 20 coal stays put.
        assertEquals(20, house.getItem(1).getCount(), "no villager, no draining");

        house.setItem(0, TestWorld.villager());
        ItemStack box = new ItemStack(ModItems.COMPACT_BOX.get());
        // The box in slot 2 is registered for coal and holds 30, making 50 with the buffer.
        CompactBoxItem.registerOrInsert(box, new ItemStack(Items.COAL, 30));
        house.setItem(2, box);
        TestWorld.host().tick(1);
        // One tick with a villager drains everything. The first block stops at its cap of 5, and
        // the second takes the other 45 of the 50.
        assertEquals(2, house.getData().get(0));
        assertEquals(5L, first.getStoredCount());
        assertEquals(45L, second.getStoredCount());
        assertTrue(house.getItem(1).isEmpty());
        assertEquals(0L, CompactBoxItem.getStoredCount(house.getItem(2)));
    }

    @Test
    void compactBlockSettingsPacketSetsTheMaximumLockAndRedstoneOutput() {
        BlockPos pos = TestWorld.freshPos();
        CompactBlockBlockEntity block = TestWorld.place(pos, ModBlocks.COMPACT_BLOCK.get());
        int menu = HouseSteps.openMenu(pos);
        // Five settings packets go to the same menu: maximum on, maximum 10, redstone output on,
        // threshold 10, and lock on.
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(menu, CompactBlockSettingsPacket.MAX_ENABLED, 1));
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(menu, CompactBlockSettingsPacket.MAX_COUNT, 10));
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(menu, CompactBlockSettingsPacket.REDSTONE_ENABLED, 1));
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(menu, CompactBlockSettingsPacket.REDSTONE_THRESHOLD, 10));
        PacketDistributor.sendToServer(new CompactBlockSettingsPacket(menu, CompactBlockSettingsPacket.LOCK, 1));

        IItemHandler storage = handler(pos);
        // Sixteen coal go in and six come back: the maximum is 10.
        assertEquals(6, storage.insertItem(0, new ItemStack(Items.COAL, 16), false).getCount());
        Direction front = TestWorld.level().getBlockState(pos).getValue(CompactBlockBlock.FACING);
        // At 10 stored, the threshold of 10 is reached. Querying with the FACING direction gives
        // 15 and with its opposite gives 0.
        assertEquals(15, TestWorld.level().getSignal(pos, front));
        assertEquals(0, TestWorld.level().getSignal(pos, front.getOpposite()));
        storage.extractItem(0, 1, false);
        // Taking one leaves 9, below the threshold, so the signal falls to 0.
        assertEquals(0, TestWorld.level().getSignal(pos, front));

        storage.extractItem(0, 64, false);
        // Emptying the rest leaves the coal registered because of the lock. A stick is then
        // refused whole.
        assertTrue(block.hasRegisteredItem(), "a locked block keeps its item type at zero");
        assertEquals(1, storage.insertItem(0, new ItemStack(Items.STICK), false).getCount());
    }

    @Test
    void leftClickOnTheCompactBlockFrontTakesOneItemOrASneakingStackAndLeavesTheBlock() {
        BlockPos pos = TestWorld.freshPos();
        CompactBlockBlockEntity block = TestWorld.place(pos, ModBlocks.COMPACT_BLOCK.get());
        // The block starts with 100 coal.
        block.insertAmount(new ItemStack(Items.COAL), 100);
        ServerPlayer player = TestWorld.player();
        // North of the block (its front), eyes level with the front's middle, looking south at it.
        player.moveTo(pos.getX() + 0.5, pos.getY() + 0.5 - (player.getEyeY() - player.getY()), pos.getZ() - 1.5, 0.0F, 0.0F);

        player.setShiftKeyDown(false);
        // A plain left click takes one: 100 becomes 99.
        player.gameMode.handleBlockBreakAction(pos);
        assertEquals(99, block.getStoredCount());
        player.setShiftKeyDown(true);
        // A sneaking left click takes a full stack of 64, leaving 35. Shift is released straight
        // after so later actions are not sneaking.
        player.gameMode.handleBlockBreakAction(pos);
        player.setShiftKeyDown(false);
        assertEquals(35, block.getStoredCount());
        // Neither click breaks the block.
        assertTrue(TestWorld.level().getBlockState(pos).is(ModBlocks.COMPACT_BLOCK.get()));
    }

    @Test
    void sneakRightClickOnTheCompactBlockFrontStoresTheWholeHeldStack() {
        BlockPos pos = TestWorld.freshPos();
        CompactBlockBlockEntity block = TestWorld.place(pos, ModBlocks.COMPACT_BLOCK.get());
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COAL, 40));
        player.setShiftKeyDown(true);
        // The hit is on the north face at the block's centre, with shift held, so all 40 coal held
        // in the main hand go into the block.
        player.gameMode.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
        player.setShiftKeyDown(false);
        assertEquals(40, block.getStoredCount());
    }
}
