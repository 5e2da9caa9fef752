/*
 * Checks that costume definitions loaded from a datapack reach the client unchanged. A JSON pack
 * is reloaded on the server and an OnDatapackSyncEvent is posted for the test player, after which
 * the client's definitions must equal the server's. The pack holds one valid costume and two that
 * must be dropped, so exactly one survives. The finally block reloads an empty pack so no costume
 * stays behind.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.data.ServerCostumeDefinitions;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.junit.jupiter.api.Test;

class CostumeDefinitionsPacketTest {
    /**
     * Reloads first, so the sync event posted next carries the new server definitions.
     */
    private static void reloadAndSync(ResourceManager manager) {
        ServerCostumeDefinitions.INSTANCE.reload(manager);
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(List.of(TestWorld.player())));
    }

    @Test
    void datapackCostumesReachTheClientWhole() {
        TestWorld.host();
        ResourceLocation hat = ResourceLocation.fromNamespaceAndPath("oblelix", "hats/straw");
        try {
            reloadAndSync(TestWorld.jsonPack("oblelix", "oblelix/costumes", Map.of(
                    "hats/straw", """
                            {"replaces_builtin": true, "slots": {"hat": {
                              "patterns": [{"id": "wide", "model": "oblelix:costume/straw", "texture": "oblelix:textures/straw.png",
                                            "material_textures": {"band": "oblelix:textures/band.png"}, "colorized_materials": ["band"]}],
                              "materials": {"band": {"option": "band_color", "default": "#aa3300", "colors": ["#aa3300", "#0033aa"]}},
                              "adjustments": {"brim": {"type": "translate_x", "min": -2, "max": 6, "default": 1}}}}}""",
                    // Neither selectable nor with a slot: dropped at load.
                    "empty", "{\"selectable\": false}",
                    // A model without a texture is invalid; the other costumes still load.
                    "broken", "{\"slots\": {\"hat\": {\"patterns\": [{\"model\": \"oblelix:costume/x\"}]}}}")));
            // Only hats/straw is left once the empty and broken entries are dropped.
            assertEquals(1, ServerCostumeDefinitions.all().size());
            assertEquals(ServerCostumeDefinitions.all(), ClientCostumeDefinitions.all());
            // The key joins the namespace and the path, with the slash in the path turned into a
            // dot.
            assertEquals("costume.oblelix.hats.straw", ClientCostumeDefinitions.get(hat).translationKey());
        } finally {
            reloadAndSync(TestWorld.jsonPack("oblelix", "oblelix/costumes", Map.of()));
        }
        // After an empty pack is synced, the client list is empty too.
        assertTrue(ClientCostumeDefinitions.all().isEmpty());
    }
}
