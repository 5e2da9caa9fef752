/*
 * Checks that a biome memory records the biome where it is used, keeps that record on later plain
 * uses, and drops it on a sneaking use. Each check reads the record through BiomeMemoryItem's
 * static getters from whatever stack the main hand holds after that step.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BiomeMemoryItemTest {
    @Test
    void recordsTheBiomeOnceAndSneakUseClearsIt() {
        ServerPlayer player = TestWorld.player();
        ItemStack memory = new ItemStack(ModItems.BIOME_MEMORY.get());
        var pos = TestWorld.freshPos();
        TestWorld.place(pos, Blocks.STONE);
        TestWorld.rightClick(pos, memory);
        // The stack is read again from the main hand after the click, and later steps work on that
        // stack.
        memory = player.getMainHandItem();
        // Plains is the biome expected at this spot in the test world.
        assertEquals(ResourceLocation.withDefaultNamespace("plains"), BiomeMemoryItem.getBiomeId(memory));

        // An occupied memory keeps its biome until a sneak-use clears it.
        ItemDataHelper.update(memory, tag -> tag.putString("Biome", "minecraft:desert"));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals(ResourceLocation.withDefaultNamespace("desert"), BiomeMemoryItem.getBiomeId(player.getMainHandItem()));
        // Sneaking is set only around the use call and reset afterwards, so later tests start with
        // the player standing.
        player.setShiftKeyDown(true);
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        assertFalse(BiomeMemoryItem.hasBiome(player.getMainHandItem()));
    }
}
