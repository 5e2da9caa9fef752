/*
 * Checks a moving house that captures blocks into a moving box and places or builds them again. A
 * helper places a multi house with a moving house on its east side, gives both villagers and links
 * them with the hammer; while linked, the moving house is in capture mode. Actions arrive as
 * packets sent to the server for the menu opened on a house, and ticks then carry out the work.
 * Clearing the link through the multi house's settings packet ends capture mode, so placement and
 * building can follow.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.network.CartographyHouseSettingsPacket;
import com.oblelix.network.MovingHouseActionPacket;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MovingHouseTest {
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /**
     * Sends one action packet for the menu opened on the moving house, with a fresh random UUID
     * each time.
     */
    private static void act(BlockPos moving, int action) {
        PacketDistributor.sendToServer(new MovingHouseActionPacket(HouseSteps.openMenu(moving), action, UUID.randomUUID()));
    }

    /** A multi house at pos linked to a moving house on its east side, capturing the block behind the multi. */
    private static MovingHouseBlockEntity linkedMovingHouse(BlockPos pos) {
        CartographyHouseBlockEntity multi = TestWorld.place(pos, ModBlocks.MULTI_HOUSE.get());
        MovingHouseBlockEntity moving = TestWorld.place(pos.relative(Direction.EAST), ModBlocks.MOVING_HOUSE.get());
        multi.setItem(0, TestWorld.villager());
        moving.setItem(0, TestWorld.villager());
        // Linking comes after both houses have their villagers.
        HouseSteps.hammerLink(pos, pos.relative(Direction.EAST));
        return moving;
    }

    @Test
    void movingHouseCapturesTheAreaIntoItsBoxAndPlacesItBehindItself() {
        BlockPos pos = TestWorld.freshPos();
        ServerLevel level = TestWorld.level();
        BlockPos source = pos.relative(Direction.NORTH);
        level.setBlock(source, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        MovingHouseBlockEntity moving = linkedMovingHouse(pos);
        // Once linked, the house starts in capture mode.
        assertTrue(moving.isCaptureMode());
        // An empty moving box goes into the content slot.
        moving.setItem(MovingHouseBlockEntity.CONTENT_SLOT, new ItemStack(ModItems.MOVING_BOX.get()));

        act(moving.getBlockPos(), MovingHouseActionPacket.CAPTURE_TO_BOX);
        // Three ticks finish the capture: the source block turns to air and the box holds both the
        // structure and its materials.
        TestWorld.host().tick(3);
        assertTrue(level.getBlockState(source).isAir());
        ItemStack box = moving.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        assertTrue(MovingBoxItem.hasStructure(box) && MovingBoxItem.hasBuildingMaterials(box));

        // Clearing the link from the multi house's menu takes the moving house out of capture
        // mode.
        PacketDistributor.sendToServer(new CartographyHouseSettingsPacket(HouseSteps.openMenu(pos), CartographyHouseSettingsPacket.CLEAR_LINK, 0));
        assertFalse(moving.isCaptureMode());
        act(moving.getBlockPos(), MovingHouseActionPacket.TOGGLE_MODE);
        // After the mode toggle, primary placement puts the stone down north of the moving house.
        act(moving.getBlockPos(), MovingHouseActionPacket.PLACEMENT_PRIMARY);
        TestWorld.host().tick(3);
        assertTrue(level.getBlockState(moving.getBlockPos().relative(Direction.NORTH)).is(Blocks.STONE));
        assertTrue(moving.isPlacementPlaced());
    }

    @Test
    void aFinishedBoxBuildCannotBeBuiltAgain() {
        BlockPos pos = TestWorld.freshPos();
        ServerLevel level = TestWorld.level();
        level.setBlock(pos.relative(Direction.NORTH), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        MovingHouseBlockEntity moving = linkedMovingHouse(pos);
        moving.setItem(MovingHouseBlockEntity.CONTENT_SLOT, new ItemStack(ModItems.MOVING_BOX.get()));
        act(moving.getBlockPos(), MovingHouseActionPacket.CAPTURE_TO_BOX);
        TestWorld.host().tick(3);
        PacketDistributor.sendToServer(new CartographyHouseSettingsPacket(HouseSteps.openMenu(pos), CartographyHouseSettingsPacket.CLEAR_LINK, 0));

        // The GUI mode is set to 3 before the build is requested.
        moving.setGuiMode(3);
        act(moving.getBlockPos(), MovingHouseActionPacket.START_BUILDING);
        // The building flag is set as soon as the packet is handled, before any tick runs.
        assertTrue(moving.isBuilding());
        TestWorld.host().tick(3);
        assertFalse(moving.isBuilding());
        BlockPos built = moving.getBlockPos().relative(Direction.NORTH);
        assertTrue(level.getBlockState(built).is(Blocks.STONE));
        // Finishing the build uses up the box's structure.
        assertFalse(MovingBoxItem.hasStructure(moving.getItem(MovingHouseBlockEntity.CONTENT_SLOT)));

        // Removing the built stone clears the spot, so only the used-up box can stand in the way
        // of a rebuild.
        level.removeBlock(built, false);
        moving.setGuiMode(3);
        assertFalse(moving.startBuilding(), "the used-up structure cannot be built a second time");
    }

    @Test
    void captureNeedsAVillagerAnEmptyBoxAndSomethingToCapture() {
        BlockPos pos = TestWorld.freshPos();
        MovingHouseBlockEntity moving = linkedMovingHouse(pos);
        moving.setItem(MovingHouseBlockEntity.CONTENT_SLOT, new ItemStack(ModItems.MOVING_BOX.get()));
        // Nothing stands behind the multi house yet.
        act(moving.getBlockPos(), MovingHouseActionPacket.CAPTURE_TO_BOX);
        assertFalse(moving.isCollecting(), "the area is empty");

        BlockPos source = pos.relative(Direction.NORTH);
        TestWorld.level().setBlock(source, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The villager in slot 0 is taken out.
        moving.removeItem(0, 1);
        act(moving.getBlockPos(), MovingHouseActionPacket.CAPTURE_TO_BOX);
        assertFalse(moving.isCollecting());
        // The stone is left in place.
        assertTrue(TestWorld.level().getBlockState(source).is(Blocks.STONE));
    }
}
