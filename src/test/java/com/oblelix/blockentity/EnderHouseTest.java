/*
 * Links ender houses by keyword and checks what travels between them. The linkedHouse helper
 * places a house and seats a villager. It then opens the menu and sends a link packet with a first
 * keyword and "key". After that, one face packet per face, resource and transfer triple sets a
 * face up as input or output. The first test sends items and fluids from an input house to an
 * output house sharing a keyword. The second carries redstone between houses with a matching
 * keyword. It also checks that a house without a villager does not link.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.network.EnderHouseFaceConfigPacket;
import com.oblelix.network.LinkEnderHousePacket;
import com.oblelix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnderHouseTest {
    /**
     * Face index 6 lies past the Direction ordinals 0 to 5. It is passed where the face setting
     * should apply to every face at once.
     */
    private static final int ALL_FACES = 6;

    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    /** An ender house with a villager, linked and configured through its menu's packets. */
    private static EnderHouseBlockEntity linkedHouse(BlockPos pos, String first, int[]... faces) {
        EnderHouseBlockEntity house = TestWorld.place(pos, ModBlocks.ENDER_HOUSE.get());
        house.setItem(0, TestWorld.villager());
        int menu = HouseSteps.openMenu(pos);
        PacketDistributor.sendToServer(new LinkEnderHousePacket(menu, first, "key", true));
        for (int[] face : faces) {
            // Each face array is read as face, resource and transfer type, in that order.
            PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(menu, face[0], face[1], face[2]));
        }
        return house;
    }

    @Test
    void linkedEnderHousesCarryItemsAndFluidsFromInputFacesToOutputFaces() {
        BlockPos a = TestWorld.freshPos();
        // The second house is six blocks east of the first.
        BlockPos b = a.offset(6, 0, 0);
        linkedHouse(a, "pipe", new int[] {ALL_FACES, EnderHouseBlockEntity.RESOURCE_ITEM, EnderHouseBlockEntity.TRANSFER_INPUT},
                new int[] {Direction.DOWN.ordinal(), EnderHouseBlockEntity.RESOURCE_FLUID, EnderHouseBlockEntity.TRANSFER_INPUT});
        linkedHouse(b, "pipe", new int[] {ALL_FACES, EnderHouseBlockEntity.RESOURCE_ITEM, EnderHouseBlockEntity.TRANSFER_OUTPUT},
                new int[] {Direction.DOWN.ordinal(), EnderHouseBlockEntity.RESOURCE_FLUID, EnderHouseBlockEntity.TRANSFER_OUTPUT});
        IItemHandler in = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, a, Direction.UP);
        IItemHandler out = TestWorld.level().getCapability(Capabilities.ItemHandler.BLOCK, b, Direction.NORTH);
        // Ten coal enter the first house from the top. The second house's north face is an output,
        // so it refuses all three coal offered, and then yields all ten.
        assertTrue(in.insertItem(0, new ItemStack(Items.COAL, 10), false).isEmpty());
        assertEquals(3, out.insertItem(0, new ItemStack(Items.COAL, 3), false).getCount(), "an output face takes nothing in");
        assertEquals(10, out.extractItem(0, 64, false).getCount());

        IFluidHandler fluidIn = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, a, Direction.DOWN);
        IFluidHandler fluidOut = TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, b, Direction.DOWN);
        // Only the bottom face of the second house was set up for fluid, so its top face has no
        // fluid handler.
        assertNull(TestWorld.level().getCapability(Capabilities.FluidHandler.BLOCK, b, Direction.UP));
        // 1000 of water filled into the first house can be drained from the second, 600 at a time.
        assertEquals(1000, fluidIn.fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE));
        FluidStack drained = fluidOut.drain(600, IFluidHandler.FluidAction.EXECUTE);
        assertEquals(600, drained.getAmount());
        assertTrue(drained.getFluid() == Fluids.WATER);
    }

    @Test
    void enderLinkNeedsAVillagerAndMatchingKeywordsAndCarriesRedstone() {
        BlockPos a = TestWorld.freshPos();
        BlockPos b = a.offset(6, 0, 0);
        BlockPos c = a.offset(12, 0, 0);
        int redstoneIn = Direction.NORTH.ordinal();
        EnderHouseBlockEntity source = linkedHouse(a, "wire", new int[] {redstoneIn, EnderHouseBlockEntity.RESOURCE_REDSTONE, EnderHouseBlockEntity.TRANSFER_BOTH});
        linkedHouse(b, "wire", new int[] {Direction.UP.ordinal(), EnderHouseBlockEntity.RESOURCE_REDSTONE, EnderHouseBlockEntity.TRANSFER_OUTPUT});
        linkedHouse(c, "other", new int[] {Direction.UP.ordinal(), EnderHouseBlockEntity.RESOURCE_REDSTONE, EnderHouseBlockEntity.TRANSFER_OUTPUT});
        // A redstone face asked to transfer both ways is stored as input only.
        assertEquals(EnderHouseBlockEntity.TRANSFER_INPUT, source.getFaceTransfer(Direction.NORTH), "redstone cannot go both ways");

        // A compact block holding one coal with redstone output on sits north of the source's
        // input face. Two ticks later, a signal of 15 comes out of the top face of the house
        // sharing "wire". The house keyed "other" gives 0.
        CompactBlockBlockEntity power = TestWorld.place(a.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        power.setRedstoneEnabled(true);
        power.insertAmount(new ItemStack(Items.COAL), 1);
        TestWorld.host().tick(2);
        assertEquals(15, TestWorld.level().getSignal(b, Direction.DOWN));
        assertEquals(0, TestWorld.level().getSignal(c, Direction.DOWN));

        BlockPos lonely = a.offset(18, 0, 0);
        EnderHouseBlockEntity unlinked = TestWorld.place(lonely, ModBlocks.ENDER_HOUSE.get());
        // This house has no villager, so the link packet leaves it unlinked and its first keyword
        // empty.
        PacketDistributor.sendToServer(new LinkEnderHousePacket(HouseSteps.openMenu(lonely), "wire", "key", true));
        assertFalse(unlinked.hasLink());
        assertEquals("", unlinked.getFirstKeyword());
    }
}
