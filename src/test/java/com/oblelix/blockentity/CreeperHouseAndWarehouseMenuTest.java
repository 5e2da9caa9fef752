/*
 * Covers the creeper house blast with damage turned off, and the warehouse menu of the trading
 * table. In the first test, a powered house seated with a villager must cancel a nearby zombie's
 * fall events until FALL_PROTECTION_TICKS have passed. In the second, a table is linked to a multi
 * house with HouseSteps.hammerLink. A packet takes the table's villager onto the cursor, and a
 * shift-click from the hotbar puts it back at the empty table. The villager, power and hammerLink
 * helpers come from the static HouseSteps import.
 */
package com.oblelix.blockentity;

import static com.oblelix.blockentity.HouseSteps.*;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.network.TradingWarehouseVillagerPacket;
import com.oblelix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class CreeperHouseAndWarehouseMenuTest {
    @Test
    void creeperHouseBlastWithDamageOffSparesThrownMobsTheirFallUntilProtectionEnds() {
        BlockPos pos = TestWorld.freshPos();
        CreeperHouseBlockEntity house = TestWorld.place(pos, ModBlocks.CREEPER_HOUSE.get());
        // The zombie stands three blocks south of the house, within the blast.
        Zombie zombie = TestWorld.spawn(EntityType.ZOMBIE, pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        house.setItem(0, villager());
        // Toggling switches the blast's damage off, as this test needs.
        house.toggleDamage();
        // Powering the house with a villager seated sets off the blast on the next tick.
        power(pos, true);
        TestWorld.host().tick(1);
        // Posting a fall event for the zombie returns it canceled while protection lasts.
        assertTrue(NeoForge.EVENT_BUS.post(new LivingFallEvent(zombie)).isCanceled());
        // One tick past the protection window, the same event goes through.
        TestWorld.host().tick(CreeperHouseBlockEntity.FALL_PROTECTION_TICKS + 1);
        assertFalse(NeoForge.EVENT_BUS.post(new LivingFallEvent(zombie)).isCanceled());
    }

    @Test
    void shiftClickingAPackedVillagerIntoTheWarehouseMenuSeatsItAtTheEmptyTable() {
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        // The table sits east of the multi house, and a compact block is placed north of it. The
        // two are then linked with the hammer.
        TradingTableBlockEntity table = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.TRADING_TABLE.get());
        TestWorld.place(pos.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        multi.setItem(0, villager());
        table.setItem(0, villager());
        hammerLink(pos, table.getBlockPos());
        // An empty-hand click on the linked table opens its warehouse menu.
        TestWorld.rightClick(table.getBlockPos(), ItemStack.EMPTY);
        AbstractContainerMenu menu = assertInstanceOf(TradingTableWarehouseMenu.class, TestWorld.player().containerMenu);
        // The villager leaves the table onto the cursor and is put down in the hotbar.
        PacketDistributor.sendToServer(new TradingWarehouseVillagerPacket(menu.containerId));
        // After the packet, the table has no trading villager.
        assertFalse(table.hasTradingVillager());
        // The last nine menu slots are the player's hotbar.
        int hotbarFirst = menu.slots.size() - 9;
        menu.getSlot(hotbarFirst).set(menu.getCarried());
        menu.setCarried(ItemStack.EMPTY);

        // A shift-click on that hotbar slot seats the villager back at the empty table, and no
        // warehouse operation slot is left holding it.
        menu.quickMoveStack(TestWorld.player(), hotbarFirst);
        assertTrue(table.hasTradingVillager());
        assertTrue(table.getWarehouseOperationSlots().isEmpty());
        TestWorld.player().closeContainer();
    }
}
