/*
 * Checks behaviour added to vanilla classes through the mod's mixin interfaces. Villagers keep a
 * costume across save and load. An empty-hand click on an unemployed villager opens its inventory
 * menu. An enchant memory in an enchanting table produces three valid enchantment clues. A retrial
 * key removes the player from a vault's rewarded set so the vault can be claimed again. The casts
 * to CostumeInventory, CostumeWearer and VaultServerDataAccessor are how the tests reach the added
 * state.
 */
package com.oblelix.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.costume.CostumeInventory;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumeWearer;
import com.oblelix.menu.VillagerInventoryMenu;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;

import org.junit.jupiter.api.Test;

class MixinsTest {
    /**
     * Spawns a villager at the center of a fresh block.
     */
    private static Villager spawnVillager() {
        BlockPos pos = TestWorld.freshPos();
        Villager villager = TestWorld.spawn(EntityType.VILLAGER, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return villager;
    }

    @Test
    void villagerKeepsItsCostumeThroughSaveAndLoad() {
        Villager villager = spawnVillager();
        ItemStack costume = CostumeItem.create("pirate");
        ((CostumeInventory) villager).obleLix$setCostumeStack(costume);
        // The name of the worn costume, read after setting the stack, which the reloaded villager
        // must match.
        String worn = ((CostumeWearer) villager).obleLix$getCostume();
        assertTrue(((CostumeWearer) villager).obleLix$isWearingCostume());
        CompoundTag saved = new CompoundTag();
        // Round-trips the entity through NBT into a new villager in the same level.
        villager.save(saved);
        Villager loaded = new Villager(EntityType.VILLAGER, TestWorld.level());
        loaded.load(saved);
        assertEquals(worn, ((CostumeWearer) loaded).obleLix$getCostume());
        // Compares item and components, so the costume data must survive, not just the item type.
        assertTrue(ItemStack.isSameItemSameComponents(costume, ((CostumeInventory) loaded).obleLix$getCostumeStack()));
    }

    @Test
    void rightClickOnUnemployedVillagerOpensItsInventory() {
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        Villager villager = spawnVillager();
        // consumesAction shows the click was handled rather than passed on.
        assertTrue(player.interactOn(villager, InteractionHand.MAIN_HAND).consumesAction());
        assertInstanceOf(VillagerInventoryMenu.class, player.containerMenu);
        player.closeContainer();
    }

    @Test
    void enchantingTableOffersAnEnchantmentForAnEnchantMemory() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.level().setBlock(pos, Blocks.ENCHANTING_TABLE.defaultBlockState(), 3);
        ServerPlayer player = TestWorld.player();
        // Container id 1, with a level access at the table's position.
        EnchantmentMenu menu = new EnchantmentMenu(1, player.getInventory(), ContainerLevelAccess.create(TestWorld.level(), pos));
        // Setting slot 0 marks the container changed, which makes the menu fill its clue arrays.
        menu.getSlot(0).set(new ItemStack(ModItems.ENCHANT_MEMORY.get()));
        var enchantments = TestWorld.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        for (int i = 0; i < 3; i++) {
            // Each of the three offers must name an enchantment in the registry and a level
            // between 1 and that enchantment's maximum.
            assertNotNull(enchantments.byId(menu.enchantClue[i]));
            assertTrue(menu.levelClue[i] >= 1 && menu.levelClue[i] <= enchantments.byId(menu.enchantClue[i]).getMaxLevel());
        }
    }

    @Test
    void retrialKeyLetsThePlayerClaimAVaultAgain() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.level().setBlock(pos, Blocks.VAULT.defaultBlockState(), 3);
        // The accessor exposes the vault's rewarded-player set, so the test can mark the player as
        // already rewarded.
        VaultServerDataAccessor data = (VaultServerDataAccessor) ((VaultBlockEntity) TestWorld.level().getBlockEntity(pos)).getServerData();
        ServerPlayer player = TestWorld.player();
        data.oblelix$getRewardedPlayers().add(player.getUUID());
        ItemStack keys = new ItemStack(ModItems.RETRIAL_KEY.get(), 2);
        // One key is spent and the player is no longer recorded as rewarded.
        assertEquals(InteractionResult.CONSUME, TestWorld.rightClick(pos, keys));
        assertFalse(data.oblelix$getRewardedPlayers().contains(player.getUUID()));
        assertEquals(1, keys.getCount());
        // A vault that has not rewarded the player takes no key.
        assertEquals(InteractionResult.FAIL, TestWorld.rightClick(pos, keys));
        assertEquals(1, keys.getCount());
    }
}
