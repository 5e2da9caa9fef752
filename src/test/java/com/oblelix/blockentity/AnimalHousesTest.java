/*
 * Runs each animal or villager house block entity in the host world for a given number of ticks
 * and checks what it made or used up. The HouseSteps helpers place a house and supply a villager,
 * which these tests put in slot 0 directly or move in with a filled house item. They also insert
 * through the block's item handler on its top face, extract through the bottom face, and count an
 * item in the house. Ticking happens only through TestWorld.host().tick, so each assertion is tied
 * to an exact number of ticks since the inputs went in.
 */
package com.oblelix.blockentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

/** The houses that keep animals or villagers at work: wool, chicken, beehive, sniffer, piglin, frog, cure. */
class AnimalHousesTest {
    @Test
    void woolHouseShearsOneWoolPerVillagerEachCycle() {
        WoolHouseBlockEntity house = HouseSteps.place(ModBlocks.WOOL_HOUSE);
        ItemStack villagers = ObleLixData.createFilledHouseStack(1, HouseSteps.villager());
        TestWorld.rightClick(house.getBlockPos(), villagers); // each click moves one resident in
        TestWorld.rightClick(house.getBlockPos(), TestWorld.player().getMainHandItem());
        // Two clicks moved two residents, so the held house reports its capacity minus two.
        assertEquals(ObleLixData.getCapacity(villagers) - 2, ObleLixData.getCount(TestWorld.player().getMainHandItem()));

        // With two villagers seated, 2400 ticks give two white wool: one per villager for the
        // cycle.
        TestWorld.host().tick(2400);
        assertEquals(2, HouseSteps.count(house, Items.WHITE_WOOL));
    }

    @Test
    void chickenHouseLaysAnEggEachCycle() {
        ChickenHouseBlockEntity house = HouseSteps.place(ModBlocks.CHICKEN_HOUSE);
        house.setItem(0, HouseSteps.villager());
        // One tick short of PRODUCE_TIME, the first product slot is still empty. The single tick
        // after it must produce.
        TestWorld.host().tick(ChickenHouseBlockEntity.PRODUCE_TIME - 1);
        assertTrue(house.getItem(ChickenHouseBlockEntity.PRODUCT_SLOT_START).isEmpty());
        TestWorld.host().tick(1);
        // Extraction goes through the bottom face, and either egg kind passes. The stack is the
        // failure message.
        ItemStack product = HouseSteps.handler(house.getBlockPos(), Direction.DOWN).extractItem(1, 64, false);
        assertTrue(product.is(Items.EGG) || product.is(ModItems.MYSTERIOUS_EGG.get()), product.toString());
    }

    @Test
    void beehiveHouseTakesInNectarBeesAndFillsABottle() {
        BeehiveHouseBlockEntity house = HouseSteps.place(ModBlocks.BEEHIVE_HOUSE);
        BlockPos pos = house.getBlockPos();
        house.setItem(0, HouseSteps.villager());
        // An empty remainder means the top face accepted the glass bottle.
        assertTrue(HouseSteps.insert(HouseSteps.handler(pos, Direction.UP), new ItemStack(Items.GLASS_BOTTLE)).isEmpty());
        // Five bees are spawned already carrying nectar, by loading the HasNectar flag. They sit
        // centred one and a half blocks above the house's base.
        for (int i = 0; i < 5; i++) {
            Bee bee = EntityType.BEE.create(TestWorld.level());
            CompoundTag nectar = new CompoundTag();
            nectar.putBoolean("HasNectar", true);
            bee.readAdditionalSaveData(nectar);
            bee.moveTo(pos.getX() + 0.5, pos.getY() + 1.5, pos.getZ() + 0.5);
            TestWorld.level().addFreshEntity(bee);
        }

        TestWorld.host().tick(10);
        // Ten ticks later, data index 1 reads 5, one for each bee taken in.
        assertEquals(5, house.getData().get(1));
        TestWorld.host().tick(2400); // each bee works 2400 ticks for one honey point; 5 fill a bottle
        // The honey bottle comes out of the first product slot through the bottom face.
        assertTrue(HouseSteps.handler(pos, Direction.DOWN).extractItem(BeehiveHouseBlockEntity.PRODUCT_SLOT_START, 1, false).is(Items.HONEY_BOTTLE));
    }

    @Test
    void snifferHouseSpendsTorchflowersToStartASearchTheClientSees() {
        SnifferHouseBlockEntity house = HouseSteps.place(ModBlocks.SNIFFER_HOUSE);
        BlockPos pos = house.getBlockPos();
        house.setItem(0, HouseSteps.villager());
        house.setItem(SnifferHouseBlockEntity.SEARCH_SLOT_START, new ItemStack(HouseSteps.item("dirt")));
        // Two torchflowers go in, enough for two searches at one each.
        assertTrue(HouseSteps.insert(HouseSteps.handler(pos, Direction.UP), new ItemStack(Items.TORCHFLOWER, 2)).isEmpty());

        TestWorld.host().tick(1);
        assertEquals(1, HouseSteps.count(house, Items.TORCHFLOWER)); // range level 1 costs one
        assertTrue(house.isSearchActive());
        // The position shows up in the client-side set of active searches after a single tick.
        assertTrue(SnifferHouseBlockEntity.getClientActivePositions().contains(pos));
        TestWorld.host().tick(SnifferHouseBlockEntity.SEARCH_TIME);
        assertEquals(0, HouseSteps.count(house, Items.TORCHFLOWER)); // the next search once this one ended
    }

    @Test
    void piglinHouseBartersOneGoldIngotPerCooldown() {
        PiglinHouseBlockEntity house = HouseSteps.place(ModBlocks.PIGLIN_HOUSE);
        house.setItem(0, HouseSteps.villager());
        // Two gold ingots allow two barters, one per cooldown.
        assertTrue(HouseSteps.insert(HouseSteps.handler(house.getBlockPos(), Direction.UP), new ItemStack(Items.GOLD_INGOT, 2)).isEmpty());

        TestWorld.host().tick(1);
        // The first tick spends one ingot and puts the barter result in the first output slot.
        assertEquals(1, HouseSteps.count(house, Items.GOLD_INGOT));
        assertFalse(house.getItem(PiglinHouseBlockEntity.OUTPUT_SLOT_START).isEmpty());
        // By 121 more ticks the cooldown has passed and the second ingot has been bartered.
        TestWorld.host().tick(121);
        assertEquals(0, HouseSteps.count(house, Items.GOLD_INGOT));
    }

    @Test
    void frogHouseTurnsMagmaCreamIntoTheChosenFroglight() {
        FrogHouseBlockEntity house = HouseSteps.place(ModBlocks.FROG_HOUSE);
        house.setItem(0, HouseSteps.villager());
        // An empty-hand click opens the machine menu, where the frog variant is chosen before any
        // input arrives.
        TestWorld.rightClick(house.getBlockPos(), ItemStack.EMPTY);
        MachineHouseMenu menu = assertInstanceOf(MachineHouseMenu.class, TestWorld.player().containerMenu);
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu.containerId, 700); // next frog variant
        TestWorld.player().closeContainer();
        assertTrue(HouseSteps.insert(HouseSteps.handler(house.getBlockPos(), Direction.UP), new ItemStack(Items.MAGMA_CREAM)).isEmpty());

        TestWorld.host().tick(1);
        // One magma cream becomes one pearlescent froglight within a tick.
        assertEquals(1, HouseSteps.count(house, Items.PEARLESCENT_FROGLIGHT));
        assertEquals(0, HouseSteps.count(house, Items.MAGMA_CREAM));
    }

    @Test
    void cureHouseCuresItsVillagerIntoDiscountedTrades() {
        Villager villager = EntityType.VILLAGER.create(TestWorld.level());
        MerchantOffers offers = new MerchantOffers();
        // The only offer costs 30 emeralds for bread. Its cost is the number compared after the
        // cure.
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 30), new ItemStack(Items.BREAD), 12, 1, 0.05F));
        villager.setOffers(offers);
        CureHouseBlockEntity house = HouseSteps.place(ModBlocks.CURE_HOUSE);
        // The villager is stored as a packed villager item in slot 0 rather than as an entity.
        house.setItem(0, PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), villager));
        IItemHandler top = HouseSteps.handler(house.getBlockPos(), Direction.UP);
        // The golden apple and the weakness splash potion both enter through the top face.
        assertTrue(HouseSteps.insert(top, new ItemStack(Items.GOLDEN_APPLE)).isEmpty());
        assertTrue(HouseSteps.insert(top, PotionContents.createItemStack(Items.SPLASH_POTION, Potions.WEAKNESS)).isEmpty());

        TestWorld.host().tick(1);
        // One tick after both inputs arrive, the house has zombified its villager.
        assertTrue(house.isZombified());
        // After CURE_TIME further ticks the cure has finished.
        TestWorld.host().tick(CureHouseBlockEntity.CURE_TIME);
        assertFalse(house.isZombified());
        Villager cured = EntityType.VILLAGER.create(TestWorld.level());
        cured.load(PackedVillagerItem.getVillagerData(house.getItem(0)));
        // Reloading the packed villager shows the discount: the 30-emerald cost has dropped to 10.
        assertEquals(10, cured.getOffers().get(0).getItemCostA().count());
        // The cure count is read from the villager's saved data and counts this one cure.
        assertEquals(1, CureHouseBlockEntity.getCureCount(cured));
    }
}
