/*
 * Tests client key bindings by sending raw GLFW key presses through Minecraft.keyPress, ticking
 * the host so the client's request and the server's answer both run, and then reading server-side
 * player state or counting vertices the client drew. The player and client are shared between
 * tests, so each test first closes menus and screens and afterwards clears its held item, keys and
 * hit result.
 */
package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.TestWorld;
import com.oblelix.enchantment.LinkageMode;
import com.oblelix.enchantment.LinkagePlayerData;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEnchantments;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import standin.Host;

class KeyBindingsTest {
    @Test
    void houseLinkerKeyOpensTheFirstHouseOfTheLinkerInTheInventory() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        // Any open menu or screen is closed so the key press reaches gameplay handling and not a
        // GUI.
        player.closeContainer();
        Minecraft.getInstance().setScreen(null);
        BlockPos house = TestWorld.freshPos();
        TestWorld.place(house, ModBlocks.FEEDING_HOUSE.get());
        // The linker item in the main hand is bound to the feeding house just placed.
        player.setItemInHand(InteractionHand.MAIN_HAND, TestWorld.linker(house));

        Minecraft.getInstance().keyPress(GLFW.GLFW_KEY_H, true);
        // A full press and release of H, as a player tapping the key.
        Minecraft.getInstance().keyPress(GLFW.GLFW_KEY_H, false);
        // One tick lets the request reach the server and the menu open.
        host.tick(1);
        // assertInstanceOf returns the menu cast to MachineHouseMenu, and the flag shows it was
        // opened remotely through the linker.
        assertTrue(assertInstanceOf(MachineHouseMenu.class, player.containerMenu).isRemoteHouseLinker());
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void sneakPressOfTheLinkageKeyStepsTheServerModeAndThePreviewFollowsTheAnswer() {
        Host host = TestWorld.host();
        ServerPlayer player = host.player();
        Minecraft minecraft = Minecraft.getInstance();
        player.closeContainer();
        minecraft.setScreen(null);
        ItemStack pickaxe = new ItemStack(Items.DIAMOND_PICKAXE);
        // The pickaxe carries the linkage enchantment at level 1.
        pickaxe.enchant(ModEnchantments.holder(host.level().registryAccess(), ModEnchantments.LINKAGE), 1);
        player.setItemInHand(InteractionHand.MAIN_HAND, pickaxe);
        BlockPos pos = TestWorld.freshPos();
        // A flat 3x3 square of stone centred on pos, which is the area THREE_BY_THREE should mark.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                host.level().setBlock(pos.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        // The client's hit result is aimed at the top face of the centre block, as if the player
        // were looking at it.
        minecraft.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // The server holds VEIN while the client still shows STRAIGHT: the client's own guess
        // (STAIRS, one block on this flat square) differs from the server's answer (3x3, nine).
        player.getPersistentData().putInt(LinkagePlayerData.MODE_TAG, LinkageMode.VEIN.ordinal());
        // The client preview mode is set apart from the server's, so the preview can only match
        // the server if it takes the server's answer.
        LinkagePreviewRenderer.setMode(LinkageMode.STRAIGHT.ordinal());
        host.tick(1);
        minecraft.player.setShiftKeyDown(true);
        // V is pressed with shift held and stays down through the checks; it is released in the
        // finally block.
        minecraft.keyPress(GLFW.GLFW_KEY_V, true);
        try {
            host.tick(1);
            // From VEIN the server steps to THREE_BY_THREE and records the top face as the mining
            // face.
            assertEquals(LinkageMode.THREE_BY_THREE, LinkagePlayerData.getMode(player));
            assertEquals(Direction.UP, LinkagePlayerData.getMiningFace(player));
            assertTrue(LinkagePlayerData.isActive(player));
            // The vertex count is read first, so only lines drawn by the event below are counted.
            int before = minecraft.renderBuffers().bufferSource().vertexCount(RenderType.lines());
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, new PoseStack(), new Camera()));
            // Nine outlined blocks at 12 edges times 2 vertices each give 9 x 24 = 216 line
            // vertices.
            assertEquals(9 * 24, minecraft.renderBuffers().bufferSource().vertexCount(RenderType.lines()) - before);
        } finally {
            minecraft.keyPress(GLFW.GLFW_KEY_V, false);
            minecraft.player.setShiftKeyDown(false);
            minecraft.hitResult = null;
            // This tick carries the key release to the server before the active flag is checked.
            host.tick(1);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        // Releasing the key switched it off at the server.
        assertFalse(LinkagePlayerData.isActive(player));
    }
}
