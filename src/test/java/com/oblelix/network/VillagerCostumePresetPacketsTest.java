/*
 * Tests of villager costume presets, from saving through the client cache, crafting and deleting
 * to loading older stored formats. The first test opens a costume house and sends save, select and
 * delete packets with its container id. It checks the chat message, the client preset cache, the
 * menu's output slot and the server's stored presets. The second writes .vhcp files straight into
 * the world's villager_costumes folder in formats 1, 2 and 9, then reads them back through
 * VillagerCostumePresetStorage.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.client.VillagerCostumePresetClientCache;
import com.oblelix.costume.CostumeCustomization;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumePart;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.costume.VillagerCostumePresetStorage;
import com.oblelix.menu.CostumeHouseMenu;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class VillagerCostumePresetPacketsTest {
    @Test
    void savedPresetReachesTheClientCraftsWhenSelectedAndDeletes() {
        Host host = TestWorld.host();
        // The costume house setup comes from CostumeSkinPacketsTest and returns the open menu's
        // container id.
        int containerId = CostumeSkinPacketsTest.openCostumeHouse();
        VillagerCostumePreset preset = new VillagerCostumePreset("", "snow_friend", 140, 60, 90, 120,
                0x112233, 0x445566, 0x778899, 0xAABBCC, null, new CostumeCustomization(Map.of("hat.tilt", 7)));
        PacketDistributor.sendToServer(new VillagerCostumePresetSavePacket(containerId, preset));
        assertEquals(Component.translatable("message.oblelix.villager_costume.saved"), host.clientMessages.getLast());
        // The new id is not known to the test, so the saved preset is found in the client cache by
        // its distinctive customization.
        VillagerCostumePreset saved = VillagerCostumePresetClientCache.presets().stream()
                .filter(p -> p.customization().equals(preset.customization())).findFirst().orElseThrow();
        // The cached preset is rebuilt with the original's first argument in place of its own, so
        // record equality compares every other field against what was sent.
        assertEquals(preset, new VillagerCostumePreset("", saved.variantId(), saved.headSize(), saved.bodySize(), saved.armSize(),
                saved.legSize(), saved.skinColor(), saved.noseColor(), saved.eyeColor(), saved.eyebrowColor(), saved.parts(), saved.customization()));

        // The true flag asks for a shift-craft, whose result lands in OUTPUT_SLOT of the server
        // player's menu.
        PacketDistributor.sendToServer(new VillagerCostumePresetSelectPacket(containerId, saved.id(), true));
        ItemStack costume = host.player().containerMenu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem();
        assertEquals("snow_friend", CostumeItem.getVariantId(costume));
        // Shift-crafting takes the smallest wool stack: the last one's five.
        assertEquals(5, costume.getCount());

        PacketDistributor.sendToServer(new VillagerCostumePresetDeletePacket(containerId, saved.id()));
        // The delete is checked on both sides: the server's storage no longer finds the id, and
        // the client cache no longer lists it.
        assertNull(VillagerCostumePresetStorage.find(host.server(), saved.id()));
        assertTrue(VillagerCostumePresetClientCache.presets().stream().noneMatch(p -> p.id().equals(saved.id())));
    }

    @Test
    void presetsOfEveryStoredFormatLoad() throws IOException {
        Host host = TestWorld.host();
        // The presets live under the world root in oblelix/villager_costumes, where storage reads
        // them.
        Path dir = host.server().getWorldPath(LevelResource.ROOT).resolve("oblelix").resolve("villager_costumes");
        Files.createDirectories(dir);
        // Format 1 kept two arm sizes, averaged on load; it had no eyebrow colour.
        write(dir.resolve("00000000000000000000aaa1.vhcp"), 1, 100, 110, 70, 81, 120, 1, 2, 3);
        // Format 2: one arm size and an eyebrow colour, no part list.
        write(dir.resolve("00000000000000000000aaa2.vhcp"), 2, 100, 110, 75, 120, 1, 2, 3, 4);
        // An unknown format is skipped; the others still load.
        write(dir.resolve("00000000000000000000aaa9.vhcp"), 9, 100);
        // The format-1 values 100, 110, 70, 81 and 120 load as head 100, body 110, arm (70 + 81) /
        // 2 = 75 in integer division, and leg 120; with no eyebrow colour stored, it becomes
        // 0x332411.
        VillagerCostumePreset first = VillagerCostumePresetStorage.find(host.server(), "00000000000000000000aaa1");
        assertEquals(List.of(100, 110, 75, 120, 0x332411), List.of(first.headSize(), first.bodySize(), first.armSize(),
                first.legSize(), first.eyebrowColor()));
        // A format-1 file has no part list, so its parts are the outfit set for the stored variant
        // string, "plains".
        assertEquals(CostumePart.setOutfit("plains"), first.parts());
        VillagerCostumePreset second = VillagerCostumePresetStorage.find(host.server(), "00000000000000000000aaa2");
        // Format 2 reads the single arm size 75 straight through, and its eyebrow colour is the
        // fourth colour written, 4.
        assertEquals(List.of(75, 120, 4), List.of(second.armSize(), second.legSize(), second.eyebrowColor()));
        List<String> listed = VillagerCostumePresetStorage.list(host.server()).stream().map(VillagerCostumePreset::id).toList();
        assertTrue(listed.containsAll(List.of("00000000000000000000aaa1", "00000000000000000000aaa2")));
        // The format-9 file is absent from the list rather than breaking it, while the two
        // readable files are still listed.
        assertTrue(!listed.contains("00000000000000000000aaa9"));
        // All three files are deleted at the end, so later tests using the same world folder do
        // not see them.
        for (String id : List.of("aaa1", "aaa2", "aaa9")) Files.delete(dir.resolve("00000000000000000000" + id + ".vhcp"));
    }

    private static void write(Path file, int version, int... ints) throws IOException {
        // Each file starts with the format number, then the variant string "plains" via writeUTF,
        // then the given ints in order.
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(file))) {
            out.writeInt(version);
            out.writeUTF("plains");
            for (int value : ints) out.writeInt(value);
        }
    }
}
