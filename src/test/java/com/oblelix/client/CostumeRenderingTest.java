/*
 * Tests client costume rendering by drawing a villager through the entity render dispatcher with a
 * buffer source that records every RenderType it asks for. Each check then looks for the cutout
 * render type of a given texture. The costume is set on a new client villager through the
 * CostumeInventory cast, and presets choose the look by variant id. Data-driven models and client
 * costume definitions are global state, set with reload and set, and each test that changes them
 * resets them to empty in a finally block so later tests start clean.
 */
package com.oblelix.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.oblelix.TestWorld;
import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.client.costume.DataDrivenCostumeModels;
import com.oblelix.costume.CostumeInventory;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.costume.data.CostumeDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class CostumeRenderingTest {
    /**
     * A 64x64 hat anchored to the head, with one part "brim" of two cubes; the second cube names
     * the material "band", so the model's materials come out as base then band.
     */
    private static final String HAT_MODEL = """
            {"texture_size": [64, 64], "anchor": "head", "parts": [{"name": "brim", "cubes": [
              {"uv": [0, 0], "origin": [-6, -9, -6], "size": [12, 1, 12]},
              {"uv": [0, 16], "origin": [-3, -12, -3], "size": [6, 3, 6], "material": "band"}]}]}""";

    /** A client villager wearing the costume stack, as the costume slot puts it on. */
    private static Villager wearing(ItemStack costume) {
        // The villager is built in the client level but never added to it, which is enough for the
        // dispatcher to draw it.
        Villager villager = new Villager(EntityType.VILLAGER, Minecraft.getInstance().level);
        ((CostumeInventory) villager).obleLix$setCostumeStack(costume);
        return villager;
    }

    private static ItemStack preset(String variant) {
        // The variant string picks the look: "plains" matches the villager's own type set, while a
        // namespaced id such as "oblelixtest:straw" selects a data-driven definition.
        return CostumeItem.createVillagerPreset(new VillagerCostumePreset("test", variant, 100, 120, 100, 100, 0xBE886C, 0x75472F, 0x009611, 0x332411));
    }

    /** Draws the villager through the entity render dispatcher, as the world does; returns the render types it drew with. */
    private static Set<RenderType> render(Villager villager) {
        Set<RenderType> used = new HashSet<>();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        // The lambda acts as the MultiBufferSource: it records each requested type and then hands
        // back a real buffer; 0xF000F0 is full packed light, and all positions and angles are
        // zero.
        Minecraft.getInstance().getEntityRenderDispatcher().render(villager, 0, 0, 0, 0, 0, new PoseStack(),
                type -> { used.add(type); return buffers.getBuffer(type); }, 0xF000F0);
        return used;
    }

    private static boolean drew(Set<RenderType> used, String texture) {
        // The check depends on entityCutoutNoCull giving an equal RenderType for the same texture
        // each time it is called.
        return used.contains(RenderType.entityCutoutNoCull(ResourceLocation.parse(texture)));
    }

    @Test
    void costumeDecidesWhichRendererDrawsTheVillager() {
        // host() is called first so the test world and client level exist before any villager is
        // made.
        TestWorld.host();
        String vanilla = "minecraft:textures/entity/villager/villager.png";
        String plains = "minecraft:textures/entity/villager/type/plains.png";
        // A villager whose costume slot was never set draws with the vanilla villager texture.
        assertTrue(drew(render(new Villager(EntityType.VILLAGER, Minecraft.getInstance().level)), vanilla));
        // An empty costume slot is the classic look, drawn by the classic renderer with the villager type's set.
        Set<RenderType> classic = render(wearing(ItemStack.EMPTY));
        assertTrue(drew(classic, plains) && !drew(classic, vanilla), classic.toString());
        // A designed look on the villager's own set goes through the classic renderer too.
        Set<RenderType> designed = render(wearing(preset("plains")));
        assertTrue(drew(designed, plains) && !drew(designed, vanilla), designed.toString());
        // An uploaded skin not yet on this client is drawn with the default player skin.
        assertTrue(drew(render(wearing(CostumeItem.createCustom("nobody"))), "minecraft:textures/entity/player/wide/steve.png"));
    }

    @Test
    void dataDrivenCostumeDrawsItsPartModelAndTakesOverABuiltInOnlyWhenItSaysSo() {
        TestWorld.host();
        // A pack in namespace oblelixtest provides the straw_hat model read by the definitions
        // below.
        DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of("straw_hat", HAT_MODEL)));
        String slots = """
                {"slots": {"hat": {"patterns": [{"model": "oblelixtest:straw_hat", "texture": "oblelixtest:costume/straw",
                  "overlay": "oblelixtest:costume/straw_band"}]}}}""";
        ResourceLocation straw = ResourceLocation.fromNamespaceAndPath("oblelixtest", "straw");
        ResourceLocation guardian = ResourceLocation.fromNamespaceAndPath("oblelix", "iron_guardian");
        try {
            // Both ids get the same slot JSON; the guardian definition lacks replaces_builtin at
            // this point.
            ClientCostumeDefinitions.set(Map.of(straw, CostumeDefinition.parse(straw, JsonParser.parseString(slots).getAsJsonObject()),
                    guardian, CostumeDefinition.parse(guardian, JsonParser.parseString(slots).getAsJsonObject())));
            Set<RenderType> drawn = render(wearing(preset("oblelixtest:straw")));
            // The texture id "oblelixtest:costume/straw" is drawn as
            // oblelixtest:textures/costume/straw.png, and the overlay is drawn the same way.
            assertTrue(drew(drawn, "oblelixtest:textures/costume/straw.png"));
            assertTrue(drew(drawn, "oblelixtest:textures/costume/straw_band.png"));

            // A definition for a built-in id without replaces_builtin leaves the villager to vanilla.
            Villager farmer = wearing(CostumeItem.create("iron_guardian"));
            // The farmer profession gives a badge to check once the built-in look takes over.
            farmer.setVillagerData(farmer.getVillagerData().setProfession(VillagerProfession.FARMER));
            assertTrue(drew(render(farmer), "minecraft:textures/entity/villager/villager.png"));
            // The replace adds "replaces_builtin": true as the first key of the same JSON object.
            ClientCostumeDefinitions.set(Map.of(guardian, CostumeDefinition.parse(guardian,
                    JsonParser.parseString(slots.replace("{\"slots\"", "{\"replaces_builtin\": true, \"slots\"")).getAsJsonObject())));
            Set<RenderType> replaced = render(farmer);
            assertTrue(drew(replaced, "oblelix:textures/entity/costume/iron_guardian.png"));
            // The iron guardian shows the profession badge.
            assertTrue(drew(replaced, "minecraft:textures/entity/villager/profession/farmer.png"));
        } finally {
            // Clearing the definitions and reloading an empty model pack keeps later tests from
            // seeing these entries.
            ClientCostumeDefinitions.set(Map.of());
            DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of()));
        }
    }

    @Test
    void costumeModelsLoadFromResourcesAndABadFileIsSkipped() {
        TestWorld.host();
        try {
            // Two models are valid and four are malformed: a parent loop, a "tail" anchor, a
            // duplicate part name, and no texture_size.
            DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of(
                    "straw_hat", HAT_MODEL,
                    "bare", "{\"texture_size\": [16, 16]}",
                    "cycle", """
                            {"texture_size": [16, 16], "parts": [{"name": "a", "parent": "b"}, {"name": "b", "parent": "a"}]}""",
                    "tail", "{\"texture_size\": [16, 16], \"anchor\": \"tail\"}",
                    "twice", "{\"texture_size\": [16, 16], \"parts\": [{\"name\": \"a\"}, {\"name\": \"a\"}]}",
                    "sizeless", "{\"parts\": []}")));
            // Materials come in first-seen order; a model without cubes still has its "base".
            assertEquals(List.of("base", "band"), materials("straw_hat"));
            // With no parts at all, bare still reports the single material "base".
            assertEquals(List.of("base"), materials("bare"));
            for (String bad : List.of("cycle", "tail", "twice", "sizeless")) {
                // Each malformed file is skipped, so get returns null for it, while the valid
                // models in the same reload still load.
                assertNull(DataDrivenCostumeModels.get(ResourceLocation.fromNamespaceAndPath("oblelixtest", bad)), bad);
            }
        } finally {
            DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of()));
        }
    }

    @Test
    void legAnchorsLoadUnderATurkishLocale() {
        TestWorld.host();
        // The default locale is saved so the finally block can restore it for every later test.
        Locale locale = Locale.getDefault();
        try {
            // Under tr-TR, Java's default-locale case changes turn i into dotted İ, and the anchor
            // names right_leg and left_leg both contain an i.
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of(
                    "boots", "{\"texture_size\": [16, 16], \"anchor\": \"right_leg\", \"parts\": [{\"name\": \"left\", \"anchor\": \"left_leg\"}]}")));
            // Getting a materials list back shows that the boots model with both leg anchors
            // loaded instead of being skipped.
            assertEquals(List.of("base"), materials("boots"));
        } finally {
            Locale.setDefault(locale);
            DataDrivenCostumeModels.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costume_models", Map.of()));
        }
    }

    private static List<String> materials(String id) {
        // materials() is an Iterable, so it is streamed into a List to compare order; a null model
        // makes this throw and fails the test.
        return StreamSupport.stream(DataDrivenCostumeModels.get(ResourceLocation.fromNamespaceAndPath("oblelixtest", id)).materials().spliterator(), false).toList();
    }
}
