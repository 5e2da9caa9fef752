/*
 * Checks that the sunny doll keeps or makes the weather clear and the rainy doll toggles rain on
 * and off, with each use spending one doll.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WeatherDollItemTest {
    /**
     * Gives the player a stack of the doll and uses it through the server game mode; the count
     * dropping by one shows the use went through.
     */
    private static void use(Item doll, int count) {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(doll, count));
        player.gameMode.useItem(InteractionHand.MAIN_HAND);
        assertEquals(count - 1, player.getMainHandItem().getCount());
    }

    @Test
    void sunnyDollClearsAndRainyDollTurnsTheWeather() {
        ServerLevel level = TestWorld.level();
        // Starts with rain and no thunder for 6000 ticks, and no clear-weather time.
        level.setWeatherParameters(0, 6000, true, false);
        use(ModItems.SUNNY_DOLL.get(), 2);
        assertFalse(level.isRaining());
        use(ModItems.SUNNY_DOLL.get(), 2);
        assertFalse(level.isRaining());
        // From clear weather the rainy doll starts rain, and a second use stops it.
        use(ModItems.RAINY_DOLL.get(), 3);
        assertTrue(level.isRaining());
        use(ModItems.RAINY_DOLL.get(), 3);
        assertFalse(level.isRaining());
    }
}
