/*
 * Checks that the universal hammer links a controller house only to a house beside it. A sneaking
 * click on a house with nothing selected passes. A click on the controller then selects it. A
 * click on the house in front makes no link, while the west-side house is linked. After the link
 * the selection is gone, so a further click passes again.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class UniversalHammerItemTest {

    /**
     * Places a machine house of the given block and puts a villager stack into its slot 0. The
     * return type is inferred from the caller, so the cast is implicit.
     */
    private static <T extends AbstractMachineHouseBlockEntity> T staffed(BlockPos pos, Block block) {
        T house = TestWorld.place(pos, block);
        house.setItem(0, TestWorld.villager());
        return house;
    }

    @Test
    void hammerLinksControllerToItsSideNeighbourOnly() {
        ServerPlayer player = TestWorld.player();
        BlockPos pos = TestWorld.freshPos();
        CartographyHouseBlockEntity controller = staffed(pos, ModBlocks.MULTI_HOUSE.get());
        // Facing south, the sides are east and west; the block in front is no neighbour.
        staffed(pos.offset(0, 0, -1), ModBlocks.HOPPER_HOUSE.get());
        staffed(pos.offset(-1, 0, 0), ModBlocks.HOPPER_HOUSE.get());
        // Sneaking skips the house's own menu. Without a selection the hammer does nothing on a house.
        player.setShiftKeyDown(true);
        // Clicking a house before any controller is selected passes and selects nothing.
        assertEquals(InteractionResult.PASS, TestWorld.rightClick(pos.offset(-1, 0, 0), new ItemStack(ModItems.UNIVERSAL_HAMMER.get())));

        // Selects the controller; the same hammer stack stays in the main hand for the next
        // clicks.
        TestWorld.rightClick(pos, player.getMainHandItem());
        TestWorld.rightClick(pos.offset(0, 0, -1), player.getMainHandItem());
        // No link was made to the house that is not beside the controller.
        assertNull(controller.getLinkedTarget());
        TestWorld.rightClick(pos.offset(-1, 0, 0), player.getMainHandItem());
        assertEquals(pos.offset(-1, 0, 0), controller.getLinkedTarget());
        // The selection is used up by the link.
        assertEquals(InteractionResult.PASS, TestWorld.rightClick(pos.offset(-1, 0, 0), player.getMainHandItem()));
        // Turns sneaking off again so later steps run unsneaked.
        player.setShiftKeyDown(false);
    }
}
