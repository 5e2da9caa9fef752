package com.oblelix.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class PackedVillagerItemTest {
    @Test
    void packedVillagerComesBackOutWithItsDataAndAFreshIdentity() {
        ServerLevel level = TestWorld.level();
        BlockPos pos = TestWorld.freshPos();
        TestWorld.place(pos, Blocks.STONE);
        Villager original = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 3.5, pos.getY() + 1, pos.getZ() + 0.5);
        original.setVillagerXp(42);
        ItemStack packed = PackedVillagerItem.createFromVillager(ModItems.PACKED_VILLAGER.get(), original);
        original.discard();

        assertEquals(InteractionResult.CONSUME, TestWorld.rightClick(pos, packed));
        assertTrue(TestWorld.player().getMainHandItem().isEmpty());
        List<Villager> spawned = level.getEntitiesOfClass(Villager.class, new AABB(pos.above()), v -> !v.isRemoved());
        assertEquals(1, spawned.size());
        assertEquals(42, spawned.get(0).getVillagerXp());
        assertNotEquals(original.getUUID(), spawned.get(0).getUUID());

        // A spot blocked by a block refuses the next one and keeps the item.
        TestWorld.place(pos.above(), Blocks.STONE);
        ItemStack second = TestWorld.villager();
        assertEquals(InteractionResult.FAIL, TestWorld.rightClick(pos, second));
        assertEquals(1, TestWorld.player().getMainHandItem().getCount());
    }
}
