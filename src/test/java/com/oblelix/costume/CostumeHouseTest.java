/*
 * Runs the costume house through the client's game mode, as a player would: right-click the block,
 * press menu buttons, shift-click the output, then use the costume on a villager. The first test
 * follows one order from four different wools to a dressed villager. The second checks that a
 * repeated wool colour blocks tailoring, and how a biome costume stack changes a villager's type.
 * The host starts once for the class, and each test takes its own fresh position.
 */
package com.oblelix.costume;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CostumeHouseBlockEntity;
import com.oblelix.menu.CostumeHouseMenu;
import com.oblelix.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CostumeHouseTest {
    @BeforeAll
    static void start() {
        TestWorld.host();
    }

    private static void click(int button) {
        // Sends a button press for whatever menu the player has open, identified by its container
        // id. It must therefore be called after a right-click has opened the costume house menu.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(TestWorld.player().containerMenu.containerId, button);
    }

    @Test
    void costumeHouseTailorsCostumesFromFourWoolsThatDressAVillager() {
        BlockPos pos = TestWorld.freshPos();
        CostumeHouseBlockEntity house = TestWorld.costumeHouse(pos, Items.WHITE_WOOL, Items.RED_WOOL, Items.BLUE_WOOL, Items.LIME_WOOL);
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        ServerPlayer player = TestWorld.player();
        CostumeHouseMenu menu = assertInstanceOf(CostumeHouseMenu.class, player.containerMenu);
        // A variant is chosen by sending its enum ordinal as the button id.
        click(CostumeVariant.IRON_GUARDIAN.ordinal());
        click(CostumeHouseMenu.CONFIRM_MAX_BUTTON);
        // The smallest wool stack (5 lime) sets how many are made; each takes one of every wool.
        ItemStack made = menu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem();
        // Worked through: the white slot drops by five to 3, and the lime slot, the fourth wool
        // slot, goes from 5 to empty.
        assertEquals(5, made.getCount());
        assertEquals("iron_guardian", CostumeItem.getVariantId(made));
        assertEquals(3, house.getItem(CostumeHouseBlockEntity.WOOL_START).getCount());
        assertTrue(house.getItem(CostumeHouseBlockEntity.WOOL_START + 3).isEmpty());

        // A quick move is a shift-click with button 0 on the output slot, which moves all five
        // costumes into the player's inventory.
        Minecraft.getInstance().gameMode.handleInventoryMouseClick(menu.containerId, CostumeHouseMenu.OUTPUT_SLOT, 0,
                ClickType.QUICK_MOVE, Minecraft.getInstance().player);
        assertTrue(menu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem().isEmpty());
        ItemStack costume = player.getInventory().items.stream().filter(s -> s.is(ModItems.COSTUME.get())).findFirst().orElseThrow();
        assertEquals(5, costume.getCount());
        player.closeContainer();

        // The villager stands two blocks east of the house position, near the player.
        Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 2.5, pos.getY(), pos.getZ() + 0.5);
        // The item's interaction is called directly with the player and villager, skipping the
        // usual entity-click path.
        costume.getItem().interactLivingEntity(costume, player, villager, InteractionHand.MAIN_HAND);
        assertEquals("iron_guardian", ((CostumeWearer) villager).obleLix$getCostume());
        // Dressing one villager uses up one costume, so the stack goes from 5 to 4.
        assertEquals(4, costume.getCount());
        // The villager's own plains costume comes back to the player.
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(ModItems.COSTUME.get())
                && "plains".equals(CostumeItem.getVariantId(s))));
    }

    @Test
    void costumeRulesNeedFourColoursAndABiomeCostumeRetypesTheVillager() {
        BlockPos pos = TestWorld.freshPos();
        // White appears twice, leaving three distinct colours, so confirming makes nothing and the
        // first wool slot keeps its 8.
        CostumeHouseBlockEntity house = TestWorld.costumeHouse(pos, Items.WHITE_WOOL, Items.RED_WOOL, Items.WHITE_WOOL, Items.BLUE_WOOL);
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        CostumeHouseMenu menu = (CostumeHouseMenu) TestWorld.player().containerMenu;
        click(CostumeHouseMenu.CONFIRM_BUTTON);
        assertTrue(menu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem().isEmpty());
        assertEquals(8, house.getItem(CostumeHouseBlockEntity.WOOL_START).getCount());
        TestWorld.player().closeContainer();

        Villager villager = EntityType.VILLAGER.create(TestWorld.level());
        ((CostumeInventory) villager).obleLix$setCostumeStack(CostumeItem.create(CostumeVariant.DESERT));
        assertEquals(VillagerType.DESERT, villager.getVillagerData().getType());
        assertTrue(!((CostumeWearer) villager).obleLix$isWearingCostume());
        ((CostumeInventory) villager).obleLix$setCostumeStack(ItemStack.EMPTY);
        // Clearing the costume stack leaves the villager's costume id as classic.
        assertEquals("classic", ((CostumeWearer) villager).obleLix$getCostume());
        // A blank id normalises to plains, while an id that already has a namespace is kept as it
        // is.
        assertEquals("plains", CostumeIds.normalize(" "));
        assertEquals("oblelix:knight", CostumeIds.normalize("oblelix:knight"));
    }
}
