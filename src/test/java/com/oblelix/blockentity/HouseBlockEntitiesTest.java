package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.client.screen.HouseChestScreen;
import com.oblelix.menu.HouseChestMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.util.ObleLixData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** The painted house's chest, the mining house and the hopper house in the running host. */
class HouseBlockEntitiesTest {
    @Test
    void oakHouseOpensItsChestAndKeepsWhatIsPutIn() {
        HouseBlockEntity house = HouseSteps.place(ModBlocks.OAK_HOUSE);
        ServerPlayer player = TestWorld.player();
        player.getInventory().clearContent();
        player.getInventory().setItem(9, new ItemStack(Items.GOLD_INGOT, 5));

        TestWorld.rightClick(house.getBlockPos(), ItemStack.EMPTY);
        HouseChestMenu menu = assertInstanceOf(HouseChestMenu.class, player.containerMenu);
        assertInstanceOf(HouseChestScreen.class, Minecraft.getInstance().screen);
        menu.quickMoveStack(player, HouseChestMenu.SLOT_COUNT); // first slot of the player's main inventory
        player.closeContainer();
        assertEquals(5, HouseSteps.count(house, Items.GOLD_INGOT));
    }

    /** The base machine house seats one villager from a held house in its slot 0 and hands it back on a sneaking click. */
    @Test
    void machineHouseTakesOneVillagerFromAHeldHouseAndGivesItBack() {
        ChickenHouseBlockEntity house = HouseSteps.place(ModBlocks.CHICKEN_HOUSE);
        ServerPlayer player = TestWorld.player();
        TestWorld.rightClick(house.getBlockPos(), ObleLixData.createFilledHouseStack(1, HouseSteps.villager()));
        assertTrue(house.hasVillager());
        // Slot 0 taken: no insert slot is left, so the click opens the menu and the house keeps its residents.
        TestWorld.rightClick(house.getBlockPos(), player.getMainHandItem());
        player.closeContainer();
        assertEquals(8, ObleLixData.getCount(player.getMainHandItem()));

        player.setShiftKeyDown(true);
        TestWorld.rightClick(house.getBlockPos(), player.getMainHandItem());
        player.setShiftKeyDown(false);
        assertTrue(house.getItem(0).isEmpty());
        assertEquals(9, ObleLixData.getCount(player.getMainHandItem()));
    }

    @Test
    void hopperHouseMovesAnItemFromItsInputSideToItsOutputSide() {
        TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        HouseBlockEntity above = TestWorld.place(pos.above(), ModBlocks.OAK_HOUSE.get());
        HouseBlockEntity below = TestWorld.place(pos.below(), ModBlocks.OAK_HOUSE.get());
        // Placed on the top face of a block: it outputs downward and takes from above.
        TestWorld.level().setBlock(pos, ModBlocks.HOPPER_HOUSE.get().defaultBlockState().setValue(MachineHouseBlock.OUTPUT, Direction.UP), Block.UPDATE_ALL);
        HopperHouseBlockEntity hopper = (HopperHouseBlockEntity) TestWorld.level().getBlockEntity(pos);
        hopper.setItem(0, HouseSteps.villager());
        above.setItem(4, new ItemStack(Items.IRON_INGOT));

        TestWorld.host().tick(HopperHouseBlockEntity.HOPPER_COOLDOWN + 2);
        assertTrue(above.isEmpty());
        assertEquals(1, HouseSteps.count(below, Items.IRON_INGOT));
    }
}
