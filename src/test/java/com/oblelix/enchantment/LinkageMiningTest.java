/*
 * Tests of the linkage enchantment run the server's block breaking with a pickaxe in hand and
 * check which stone blocks break along with the mined one. Each test writes the mode into the
 * player's persistent data and sends a LinkageControlPacket whose first value switches linkage on
 * or off. It then calls destroyBlock. The after-each hook empties the hand and sends a
 * switched-off packet, so no test inherits an enchanted tool or active linkage. column() builds
 * the same four-block shape for every case.
 */
package com.oblelix.enchantment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.network.LinkageControlPacket;
import com.oblelix.registry.ModEnchantments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinkageMiningTest {
    /**
     * Runs after every test, even one that fails partway, so the next test starts empty-handed
     * with linkage off.
     */
    @AfterEach
    void switchLinkageOff() {
        TestWorld.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        PacketDistributor.sendToServer(new LinkageControlPacket(false, -1, 0));
    }

    @Test
    void breakingWithLinkageActiveTakesTheStraightRunAlong() {
        ServerPlayer player = TestWorld.player();
        BlockPos top = column();
        player.setItemInHand(InteractionHand.MAIN_HAND, linkagePickaxe());
        // The mode is stored as the LinkageMode ordinal under MODE_TAG in the player's persistent
        // data, before the packet turns linkage on.
        player.getPersistentData().putInt(LinkagePlayerData.MODE_TAG, LinkageMode.STRAIGHT.ordinal());
        // Direction.UP stands for the mined face; mining the top block from above, the straight
        // run goes down through the two stones below it.
        PacketDistributor.sendToServer(new LinkageControlPacket(true, Direction.UP.ordinal(), 0));
        player.gameMode.destroyBlock(top);
        ServerLevel level = TestWorld.level();
        // One destroyBlock call on the top must leave all three blocks of the column as air.
        assertTrue(level.getBlockState(top).isAir() && level.getBlockState(top.below()).isAir() && level.getBlockState(top.below(2)).isAir());
        // The run goes straight in from the mined face; the block beside it stays.
        assertEquals(Blocks.STONE, level.getBlockState(top.offset(1, 0, 0)).getBlock());
    }

    @Test
    void withLinkageSwitchedOffOrAToolWithoutItOnlyTheBlockItselfBreaks() {
        ServerPlayer player = TestWorld.player();
        player.getPersistentData().putInt(LinkagePlayerData.MODE_TAG, LinkageMode.STRAIGHT.ordinal());
        player.setItemInHand(InteractionHand.MAIN_HAND, linkagePickaxe());
        // First half: the enchanted pickaxe with linkage switched off, so the stone under the
        // mined block must survive.
        PacketDistributor.sendToServer(new LinkageControlPacket(false, Direction.UP.ordinal(), 0));
        BlockPos top = column();
        player.gameMode.destroyBlock(top);
        assertEquals(Blocks.STONE, TestWorld.level().getBlockState(top.below()).getBlock());

        // Second half turns linkage back on but swaps in a plain diamond pickaxe; a new column
        // keeps the first half's gap out of this check.
        PacketDistributor.sendToServer(new LinkageControlPacket(true, Direction.UP.ordinal(), 0));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_PICKAXE));
        top = column();
        player.gameMode.destroyBlock(top);
        assertEquals(Blocks.STONE, TestWorld.level().getBlockState(top.below()).getBlock());
    }

    /** Three stone blocks stacked with a fourth beside the top one; returns the top. */
    private static BlockPos column() {
        BlockPos top = TestWorld.freshPos();
        // The fourth block, at x + 1 beside the top, is the one the straight-run test expects to
        // remain.
        for (BlockPos pos : new BlockPos[] {top, top.below(), top.below(2), top.offset(1, 0, 0)}) {
            TestWorld.level().setBlock(pos, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        }
        return top;
    }

    private static ItemStack linkagePickaxe() {
        ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        // Level 1 of the enchantment is used, with its holder looked up through the level's
        // registry access.
        pickaxe.enchant(ModEnchantments.holder(TestWorld.level().registryAccess(), ModEnchantments.LINKAGE), 1);
        return pickaxe;
    }
}
