package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

/**
 * A moving house's building as a .vhouse file: the chunks MovingHouseFileClient.beginImport sends after its
 * file dialog, and the chunks the server sends back on export (the client saves them only through its native
 * file dialog, which this host lacks, so the export is checked at the server's end).
 */
class MovingHouseFilePacketsTest {
    private static final Component IMPORTED = Component.translatable("message.oblelix.moving_house.imported");
    private static final Component FAILED = Component.translatable("message.oblelix.moving_house.import_failed");

    /** A moving house with a villager and an empty moving box, opened by right-click; returns it. */
    static MovingHouseBlockEntity openHouse() {
        BlockPos pos = TestWorld.freshPos();
        MovingHouseBlockEntity house = TestWorld.place(pos, ModBlocks.MOVING_HOUSE.get());
        house.setItem(0, PackedVillagerItem.createPresetVillagerStack(ModItems.PACKED_VILLAGER.get(),
                ResourceLocation.withDefaultNamespace("plains"), ResourceLocation.withDefaultNamespace("mason"), false));
        house.setItem(MovingHouseBlockEntity.CONTENT_SLOT, new ItemStack(ModItems.MOVING_BOX.get()));
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        return house;
    }

    /** A small building of stone and planks, exported the way the export action writes it. */
    static byte[] buildingFile() throws IOException {
        BlockPos corner = TestWorld.freshPos();
        TestWorld.level().setBlock(corner, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        TestWorld.level().setBlock(corner.above(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        return MovingStructureData.capture(TestWorld.level(), corner, corner.offset(1, 1, 1), corner.relative(Direction.WEST), Direction.NORTH, true)
                .toCompressedBytes(TestWorld.level().registryAccess());
    }

    private static void upload(int containerId, byte[] bytes, int chunkSize, int total) {
        UUID transfer = UUID.randomUUID();
        for (int i = 0; i * chunkSize < bytes.length; i++) {
            PacketDistributor.sendToServer(new MovingHouseFileUploadPacket(containerId, transfer, i, total,
                    Arrays.copyOfRange(bytes, i * chunkSize, Math.min(bytes.length, (i + 1) * chunkSize))));
        }
    }

    @Test
    void uploadedBuildingIsStoredInTheHousesMovingBox() throws IOException {
        Host host = TestWorld.host();
        MovingHouseBlockEntity house = openHouse();
        byte[] file = buildingFile();
        // Split in two so the chunks are put back together.
        int half = (file.length + 1) / 2;
        upload(host.player().containerMenu.containerId, file, half, 2);
        assertEquals(IMPORTED, host.clientMessages.getLast());
        ItemStack box = house.getItem(MovingHouseBlockEntity.CONTENT_SLOT);
        assertTrue(MovingBoxItem.hasStructure(box));
        assertEquals(2, MovingBoxItem.getStructure(box, host.level().registryAccess()).blocks().size());
    }

    @Test
    void badUploadsAreRejectedAndLeaveTheBoxEmpty() throws IOException {
        Host host = TestWorld.host();
        MovingHouseBlockEntity house = openHouse();
        int containerId = host.player().containerMenu.containerId;
        byte[] file = buildingFile();
        host.clientMessages.clear();
        // Bytes that are not a building.
        upload(containerId, new byte[] {1, 2, 3, 4}, 4, 1);
        // The second half alone: chunks must start at 0.
        PacketDistributor.sendToServer(new MovingHouseFileUploadPacket(containerId, UUID.randomUUID(), 1, 2, file));
        // More chunks than a 4 MiB file can have.
        upload(containerId, file, file.length, MovingHouseFileUploadPacket.MAX_FILE_BYTES / MovingHouseFileUploadPacket.CHUNK_SIZE + 2);
        assertEquals(List.of(FAILED, FAILED, FAILED), host.clientMessages);
        assertFalse(MovingBoxItem.hasStructure(house.getItem(MovingHouseBlockEntity.CONTENT_SLOT)));
        // A house in capture mode takes no import, silently.
        house.configureCapture(house.getBlockPos().offset(1, 0, 0), house.getBlockPos().offset(3, 2, 2));
        upload(containerId, file, file.length, 1);
        assertEquals(3, host.clientMessages.size());
        assertTrue(host.player().containerMenu instanceof MovingHouseMenu);
    }

    @Test
    void exportSendsTheCapturedBuildingOrReportsAnEmptyBox() {
        Host host = TestWorld.host();
        MovingHouseBlockEntity house = openHouse();
        BlockPos start = house.getBlockPos().offset(2, 0, 0);
        house.configureCapture(start, start.offset(2, 2, 2));
        int containerId = host.player().containerMenu.containerId;
        PacketDistributor.sendToServer(new MovingHouseActionPacket(containerId, MovingHouseActionPacket.EXPORT_FILE, UUID.randomUUID()));
        assertEquals(Component.translatable("message.oblelix.moving_house.export_failed"), host.clientMessages.getLast());
        host.level().setBlock(start.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        PacketDistributor.sendToServer(new MovingHouseActionPacket(containerId, MovingHouseActionPacket.EXPORT_FILE, UUID.randomUUID()));
        assertEquals(Component.translatable("message.oblelix.moving_house.exported"), host.clientMessages.getLast());
    }
}
