package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.client.screen.MovingHouseScreen;
import com.oblelix.client.screen.VanillaVillageHouseScreen;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.util.VanillaVillageHouseData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

import standin.Host;

/** Data-pack buildings for the moving house: the list, the preview and registering one into the moving box. */
class VanillaVillageHousePacketsTest {
    @Test
    void dataPackBuildingIsListedPreviewedAndRegisteredIntoTheBox() throws Exception {
        Host host = TestWorld.host();
        // A data pack of the test's own, on the classpath the server reads its data from.
        Path data = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).resolve("data/oblelixtest");
        Files.createDirectories(data.resolve("oblelix/building_packs"));
        Files.createDirectories(data.resolve("oblelix/buildings/plains"));
        Files.writeString(data.resolve("oblelix/building_packs/village.json"), """
                {"name": " Test Village ", "buildings": [{"id": "oblelixtest:plains/hut", "title": "Hut"},
                 {"id": "oblelixtest:plains/hut"}, {"id": "oblelixtest:plains/missing"}]}""");
        // A pack none of whose buildings has a file is left out.
        Files.writeString(data.resolve("oblelix/building_packs/ghost.json"), "{\"buildings\": [{\"id\": \"oblelixtest:nowhere\"}]}");
        Files.write(data.resolve("oblelix/buildings/plains/hut.vhouse"), MovingHouseFilePacketsTest.buildingFile());
        try {
            MovingHouseBlockEntity house = MovingHouseFilePacketsTest.openHouse();
            // The moving house screen asks for the list when it opens.
            MovingHouseScreen moving = assertInstanceOf(MovingHouseScreen.class, Minecraft.getInstance().screen);
            ResourceLocation hut = ResourceLocation.fromNamespaceAndPath("oblelixtest", "plains/hut");
            assertEquals(List.of(new VanillaVillageHouseData.BuildingPack(ResourceLocation.fromNamespaceAndPath("oblelixtest", "village"),
                    "Test Village", List.of(new VanillaVillageHouseData.Building(hut, "Hut")))), moving.getDataPacks());
            // Its data-pack button opens the picker, which asks for the first building's preview.
            VanillaVillageHouseScreen picker = new VanillaVillageHouseScreen(moving);
            Minecraft.getInstance().setScreen(picker);
            // The register button (enabled once the preview has arrived) sends the building id.
            Minecraft.getInstance().mouseClicked(picker.width / 2.0 - 230 + 130, picker.height / 2.0 - 150 + 278, 0);
            assertEquals(Component.translatable("message.oblelix.moving_house.vanilla_registered"), host.clientMessages.getLast());
            assertEquals(2, MovingBoxItem.getStructure(house.getItem(MovingHouseBlockEntity.CONTENT_SLOT), host.level().registryAccess())
                    .blocks().size());
            assertTrue(Minecraft.getInstance().screen == moving);
        } finally {
            try (var files = Files.walk(data)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
            data.getParent().toFile().delete();
        }
    }
}
