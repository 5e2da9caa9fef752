/*
 * A single test sends EnderHouseFaceConfigPacket settings through an opened ender house menu.
 * Settings sent while the house is unlinked are ignored. Once LinkEnderHousePacket has linked the
 * house, they apply to one face or, with index 6, to every face, and an index of 7 changes
 * nothing.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.registry.ModBlocks;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class EnderHouseFaceConfigPacketTest {
    @Test
    void faceButtonsConfigureALinkedHouseOneFaceOrAllFaces() {
        TestWorld.host();
        BlockPos pos = TestWorld.freshPos();
        EnderHouseBlockEntity ender = TestWorld.place(pos, ModBlocks.ENDER_HOUSE.get());
        // The villager goes in before the menu opens, as in the other house tests.
        ender.setItem(0, TestWorld.villager());
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        int containerId = TestWorld.player().containerMenu.containerId;
        // Unlinked, the settings are ignored.
        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(containerId, 2, EnderHouseBlockEntity.RESOURCE_ITEM,
                EnderHouseBlockEntity.TRANSFER_OUTPUT));
        // Face index 2 maps to NORTH in Direction's order DOWN, UP, NORTH, SOUTH, WEST, EAST, so
        // the unlinked attempt would have shown up here had it taken effect.
        assertEquals(EnderHouseBlockEntity.RESOURCE_DISABLED, ender.getFaceResource(Direction.NORTH));

        PacketDistributor.sendToServer(new LinkEnderHousePacket(containerId, "alpha", "beta", true));
        // The link is checked straight after the packet, with no tick in between.
        assertTrue(ender.hasLink());
        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(containerId, 2, EnderHouseBlockEntity.RESOURCE_ITEM,
                EnderHouseBlockEntity.TRANSFER_OUTPUT));
        assertEquals(List.of(EnderHouseBlockEntity.RESOURCE_ITEM, EnderHouseBlockEntity.TRANSFER_OUTPUT),
                List.of(ender.getFaceResource(Direction.NORTH), ender.getFaceTransfer(Direction.NORTH)));
        // SOUTH staying disabled shows that a single-face setting touches only its own face.
        assertEquals(EnderHouseBlockEntity.RESOURCE_DISABLED, ender.getFaceResource(Direction.SOUTH));
        // Face 6 is every face; redstone has no two-way mode, so "both" becomes input.
        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(containerId, 6, EnderHouseBlockEntity.RESOURCE_REDSTONE,
                EnderHouseBlockEntity.TRANSFER_BOTH));
        // All six directions are checked, and the face name is the failure message so a wrong face
        // is identified.
        for (Direction face : Direction.values()) {
            assertEquals(List.of(EnderHouseBlockEntity.RESOURCE_REDSTONE, EnderHouseBlockEntity.TRANSFER_INPUT),
                    List.of(ender.getFaceResource(face), ender.getFaceTransfer(face)), face.toString());
        }
        // Faces past 6 are dropped.
        PacketDistributor.sendToServer(new EnderHouseFaceConfigPacket(containerId, 7, EnderHouseBlockEntity.RESOURCE_ITEM, 0));
        // The redstone resource set on every face above survives the index-7 packet, including its
        // item resource and transfer 0.
        assertTrue(Arrays.stream(Direction.values()).allMatch(f -> ender.getFaceResource(f) == EnderHouseBlockEntity.RESOURCE_REDSTONE));
    }
}
