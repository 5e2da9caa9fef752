package com.oblelix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModItems;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class ItemDataHelperTest {
    @Test
    void customDataSurvivesBothSaveFormsAndNbtIo() throws Exception {
        HolderLookup.Provider registries = TestWorld.level().registryAccess();
        ItemStack villager = TestWorld.villager();
        CompoundTag saved = new CompoundTag();
        saved.put("plain", ItemDataHelper.saveStack(villager));
        saved.put("registries", ItemDataHelper.saveStack(villager, registries));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(saved, bytes);
        CompoundTag read = NbtIo.readCompressed(new ByteArrayInputStream(bytes.toByteArray()), NbtAccounter.unlimitedHeap());
        // Either load reads either save.
        for (ItemStack loaded : new ItemStack[] {ItemDataHelper.loadStack(read.getCompound("registries")),
                ItemDataHelper.loadStack(read.getCompound("plain"), registries)}) {
            assertTrue(ItemStack.isSameItemSameComponents(villager, loaded));
            assertEquals("minecraft:farmer", PackedVillagerItem.getVillagerData(loaded).getCompound("VillagerData").getString("profession"));
        }
        assertTrue(ItemDataHelper.loadStack(new CompoundTag()).isEmpty());
        assertTrue(ItemDataHelper.saveStack(ItemStack.EMPTY).isEmpty());
    }

    /** MusicPlayerItem keeps its id by editing the live tag, which copies taken earlier never see. */
    @Test
    void liveTagEditsAreStoredButStayOffEarlierCopies() {
        ItemStack stack = new ItemStack(ModItems.MUSIC_PLAYER.get());
        ItemStack before = stack.copy();
        UUID id = MusicPlayerItem.ensureId(stack);
        assertEquals(id, MusicPlayerItem.ensureId(stack));
        assertEquals(id, MusicPlayerItem.getId(stack.copy()));
        assertNull(MusicPlayerItem.getId(before));
        ItemStack copy = stack.copy();
        MusicPlayerItem.setMemory(stack, new ItemStack(ModItems.MUSIC_MEMORY.get()));
        assertFalse(MusicPlayerItem.getMemory(stack).isEmpty());
        assertTrue(MusicPlayerItem.getMemory(copy).isEmpty());
    }
}
