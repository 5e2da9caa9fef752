/*
 * Loads a small JSON pack of four costumes through the server costume definitions and checks which
 * costumes survive and how the survivor's values are cleaned up. One costume holds faults that are
 * tolerated by skipping or clamping. Each of the other three holds a single fault that drops it.
 * The finally block reloads an empty pack, so none of these definitions remain for later tests,
 * whatever the assertions did.
 */
package com.oblelix.costume;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblelix.TestWorld;
import com.oblelix.costume.data.CostumeDefinition;
import com.oblelix.costume.data.ServerCostumeDefinitions;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class CostumeDefinitionLoadingTest {
    @Test
    void definitionsLoadWithTheirValuesClampedAndABadCostumeIsDroppedWhole() {
        TestWorld.host();
        // Each repeat is one pattern object followed by a comma, and the crowded costume appends
        // one more. That gives it MAX_PATTERNS_PER_SLOT + 1 patterns, one past the limit.
        String manyPatterns = "{\"overlay\": \"oblelixtest:o\"}, ".repeat(CostumeDefinition.MAX_PATTERNS_PER_SLOT);
        try {
            ServerCostumeDefinitions.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costumes", Map.of(
                    "cape", """
                            {"slots": {"tail": {}, "back": {
                              "patterns": [{"id": "plain", "overlay": "oblelixtest:cape"}, "skip me"],
                              "materials": {"cloth": {"default": "#80ff0000"}, "trim": {"colors": ["00ff00", 5]}},
                              "adjustments": {"lift": {"type": "TRANSLATE_Z", "min": 200, "max": 150, "default": -9, "step": 50}}}}}""",
                    // An invalid colour, a pattern with neither model nor overlay, one pattern too many: each drops its costume.
                    "bad_color", "{\"slots\": {\"hat\": {\"materials\": {\"band\": {\"default\": \"red\"}}}}}",
                    "no_model", "{\"slots\": {\"hat\": {\"patterns\": [{\"texture\": \"oblelixtest:t\"}]}}}",
                    "crowded", "{\"slots\": {\"hat\": {\"patterns\": [" + manyPatterns + "{\"overlay\": \"oblelixtest:o\"}]}}}")));
            // Only the cape remains, keyed by the pack namespace and its file name.
            assertEquals(Set.of(ResourceLocation.fromNamespaceAndPath("oblelixtest", "cape")), ServerCostumeDefinitions.all().keySet());
            // With a single entry left, the first value is the cape.
            CostumeDefinition cape = ServerCostumeDefinitions.all().values().iterator().next();
            // The unknown "tail" slot is skipped; non-object patterns too.
            assertEquals(Set.of(CostumePart.BACK), cape.slots().keySet());
            CostumeDefinition.Slot back = cape.slots().get(CostumePart.BACK);
            assertEquals(List.of("plain"), back.patterns().stream().map(CostumeDefinition.Pattern::id).toList());
            // Colours keep their RGB bits; a channel without colours offers its default.
            assertEquals(new CostumeDefinition.MaterialChannel("color", 0xff0000, List.of(0xff0000)), back.materials().get("cloth"));
            // The string "00ff00" parses as hex 0x00ff00, while the bare number 5 is taken as the
            // colour value 5, that is 0x000005.
            assertEquals(List.of(0x00ff00, 0x000005), back.materials().get("trim").colors());
            // min 200 and max 150 both clamp to 128, and the default and step follow into that range.
            assertEquals(new CostumeDefinition.Adjustment("lift", "gui.oblelix.designer.adjustment.lift",
                    CostumeDefinition.AdjustmentType.TRANSLATE_Z, 128, 128, 128, 1, 1.0F), back.adjustments().get("lift"));
        } finally {
            ServerCostumeDefinitions.INSTANCE.reload(TestWorld.jsonPack("oblelixtest", "oblelix/costumes", Map.of()));
        }
    }
}
