/*
 * Checks the packed-villager item. A villager turned into a stack and placed again comes back with
 * its experience but a new UUID. Placing onto a blocked spot fails and keeps the stack. Using a
 * stored villager rerolls its trades for every level it has reached. The reroll case puts a fixed
 * farmer trade table into the global VillagerTrades map so the outcome is predictable. A finally
 * block removes that entry and clears the player's hand, so neither change carries over into other
 * tests.
 */
package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import java.util.List;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class PackedVillagerItemTest {
    @Test
    void packedVillagerComesBackOutWithItsDataAndAFreshIdentity() {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, Blocks.STONE);
        // Placed off to the side of the target block, so the search box above it sees only the
        // spawned copy.
        Villager original = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5);
        original.setVillagerXp(42);
        ItemStack packed = PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), original);
        // Discarding the source leaves the packed stack as the only copy of this villager.
        original.discard();

        // CONSUME together with an emptied hand shows the single stack was spent on the spawn.
        assertEquals(InteractionResult.CONSUME, TestWorld.rightClick(pos, packed));
        assertTrue(TestWorld.player().getMainHandItem().isEmpty());
        List<Villager> spawned = level.getEntitiesOfClass(Villager.class, new AABB(pos.above()), v -> !v.isRemoved());
        assertEquals(1, spawned.size());
        assertEquals(42, spawned.get(0).getVillagerXp());
        // The copy gets a new UUID rather than reusing the discarded original's.
        assertNotEquals(original.getUUID(), spawned.get(0).getUUID());

        // A spot blocked by a block refuses the next one and keeps the item.
        TestWorld.place(pos.above(), Blocks.STONE);
        // The stack from TestWorld.villager() is placed the same way; the FAIL result and a count
        // of 1 show nothing was spent.
        ItemStack second = TestWorld.villager();
        assertEquals(InteractionResult.FAIL, TestWorld.rightClick(pos, second));
        assertEquals(1, TestWorld.player().getMainHandItem().getCount());
    }

    /**
     * Builds a one-entry listing that sells one of the given item for one emerald, with 12 uses, 2
     * experience and a 0.05 price multiplier. Each trade level therefore yields exactly one known
     * offer.
     */
    private static VillagerTrades.ItemListing[] sells(Item item) {
        return new VillagerTrades.ItemListing[] {(trader, random) -> new MerchantOffer(new ItemCost(Items.EMERALD), new ItemStack(item), 12, 2, 0.05F)};
    }

    @Test
    void rerollingAStoredJourneymanKeepsTradesOfEveryLevel() {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        Int2ObjectOpenHashMap<VillagerTrades.ItemListing[]> farmerTrades = new Int2ObjectOpenHashMap<>();
        farmerTrades.put(1, sells(Items.BREAD));
        farmerTrades.put(2, sells(Items.APPLE));
        farmerTrades.put(3, sells(Items.CARROT));
        // Replaces the global farmer entry; the finally block removes it so the test table does
        // not remain in the shared map.
        VillagerTrades.TRADES.put(VillagerProfession.FARMER, farmerTrades);
        try {
            Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
            // Level 3 against a three-level table means a full reroll must give one offer each
            // from levels 1, 2 and 3.
            villager.setVillagerData(villager.getVillagerData().setProfession(VillagerProfession.FARMER).setLevel(3));
            ItemStack packed = PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), villager);
            villager.discard();

            TestWorld.player().setItemInHand(InteractionHand.MAIN_HAND, packed);
            // Using the packed item rerolls the trades of the villager stored in the stack.
            packed.getItem().use(level, TestWorld.player(), InteractionHand.MAIN_HAND);
            // The render entity is rebuilt from the stack's stored data, so its offers reflect the
            // reroll.
            Villager rerolled = (Villager) ((PackedVillagerItem) ModItems.PACKED_VILLAGER.get()).createRenderEntity(level, packed);
            // One offer per level: the novice and apprentice trades are rolled again too.
            assertEquals(List.of(Items.BREAD, Items.APPLE, Items.CARROT),
                    rerolled.getOffers().stream().map(offer -> offer.getResult().getItem()).toList());
        } finally {
            VillagerTrades.TRADES.remove(VillagerProfession.FARMER);
            // Empties the hand so the packed stack does not carry over.
            TestWorld.player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
}
