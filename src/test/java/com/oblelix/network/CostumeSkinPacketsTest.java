package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.client.CostumeSkinClientCache;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.costume.PlayerSkinSettings;
import com.oblelix.menu.CostumeHouseMenu;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

import standin.Host;

class CostumeSkinPacketsTest {
    /**
     * A costume house with a villager and four different wools, opened by right-click; its screen
     * asks for the skin list. The host has no vanilla tag data, so the vanilla wool tag is bound here.
     */
    static int openCostumeHouse() {
        BlockPos pos = TestWorld.freshPos();
        TestWorld.costumeHouse(pos, Items.WHITE_WOOL, Items.RED_WOOL, Items.BLUE_WOOL, Items.GREEN_WOOL);
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        TestWorld.host().tick(1);
        return ((CostumeHouseMenu) TestWorld.player().containerMenu).containerId;
    }

    /** A 64x64 PNG of noise, padded after its end to the given size so it travels in several chunks. */
    static byte[] skinPng(long seed, int width, int paddedSize) {
        BufferedImage image = new BufferedImage(width, 64, BufferedImage.TYPE_INT_ARGB);
        Random random = new Random(seed);
        for (int x = 0; x < width; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, random.nextInt());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] png = out.toByteArray();
        return Arrays.copyOf(png, Math.max(png.length, paddedSize));
    }

    /** Sends the bytes the way CostumeSkinFileClient does: 24 KiB chunks under one transfer id. */
    static void upload(int containerId, byte[] bytes, int chunkSize) {
        UUID transfer = UUID.randomUUID();
        int total = (bytes.length + chunkSize - 1) / chunkSize;
        for (int i = 0; i < total; i++) {
            PacketDistributor.sendToServer(new CostumeSkinUploadPacket(containerId, transfer, "C:\\skins\\My Skin!.PNG", i, total,
                    Arrays.copyOfRange(bytes, i * chunkSize, Math.min(bytes.length, (i + 1) * chunkSize))));
        }
    }

    private static CostumeSkinStorage.Entry stored(String name) {
        return CostumeSkinStorage.list(TestWorld.host().server()).stream().filter(e -> e.name().equals(name)).findFirst().orElse(null);
    }

    @Test
    void uploadedSkinIsStoredSentToTheClientAndCraftedEditedAndDeleted() {
        Host host = TestWorld.host();
        int containerId = openCostumeHouse();
        byte[] png = skinPng(1, 64, 30_000);
        upload(containerId, png, CostumeSkinUploadPacket.CHUNK_SIZE);
        assertEquals(Component.translatable("message.oblelix.costume_skin.loaded"), host.clientMessages.getLast());
        CostumeSkinStorage.Entry entry = stored("My Skin_");
        assertNotNull(entry);
        assertTrue(Arrays.equals(png, entry.png()));
        // Skins are stored by content: the same picture again adds nothing.
        int count = CostumeSkinStorage.list(host.server()).size();
        upload(containerId, png, CostumeSkinUploadPacket.CHUNK_SIZE);
        assertEquals(count, CostumeSkinStorage.list(host.server()).size());
        assertNotNull(CostumeSkinClientCache.texture(entry.id()));
        // A client that knows nothing yet gets the list and every skin when its screen asks.
        CostumeSkinClientCache.setList(List.of());
        PacketDistributor.sendToServer(new CostumeSkinListRequestPacket(containerId));
        assertNotNull(CostumeSkinClientCache.texture(entry.id()));

        PacketDistributor.sendToServer(new CostumeSkinSelectPacket(containerId, entry.id(), false));
        ItemStack costume = host.player().containerMenu.getSlot(CostumeHouseMenu.OUTPUT_SLOT).getItem();
        assertEquals(entry.id(), CostumeItem.getCustomSkinId(costume));
        assertEquals(7, host.player().containerMenu.getSlot(1).getItem().getCount());

        PacketDistributor.sendToServer(new CostumeSkinSettingsPacket(containerId, entry.id(), 120, 90, 110));
        assertEquals(new PlayerSkinSettings(120, 90, 110), CostumeSkinStorage.settings(host.server(), entry.id()));
        CostumeSkinClientCache.Skin skin = CostumeSkinClientCache.skins().stream().filter(s -> s.id().equals(entry.id())).findFirst().orElseThrow();
        assertEquals(List.of(120, 90, 110), List.of(skin.headSize(), skin.bodySize(), skin.legSize()));
        assertNotNull(skin.texture());

        PacketDistributor.sendToServer(new CostumeSkinDeletePacket(containerId, entry.id()));
        assertEquals(Component.translatable("message.oblelix.costume_skin.deleted"), host.clientMessages.getLast());
        assertFalse(CostumeSkinStorage.contains(host.server(), entry.id()));
        assertTrue(CostumeSkinClientCache.skins().stream().noneMatch(s -> s.id().equals(entry.id())));
    }

    @Test
    void brokenOrOversizedUploadsAreRejectedAndStoreNothing() {
        Host host = TestWorld.host();
        int containerId = openCostumeHouse();
        int before = CostumeSkinStorage.list(host.server()).size();
        Component invalid = Component.translatable("message.oblelix.costume_skin.invalid");
        host.clientMessages.clear();
        // Three full chunks (72 KiB) pass the per-chunk checks but break the 64 KiB total.
        upload(containerId, skinPng(2, 64, 3 * CostumeSkinUploadPacket.CHUNK_SIZE), CostumeSkinUploadPacket.CHUNK_SIZE);
        // Four chunks are more than an upload may have (each chunk is refused, ending the transfer).
        upload(containerId, skinPng(3, 64, 20_000), 5_000);
        // Chunks out of order.
        byte[] png = skinPng(4, 64, 30_000);
        PacketDistributor.sendToServer(new CostumeSkinUploadPacket(containerId, UUID.randomUUID(), "a.png", 1, 2,
                Arrays.copyOfRange(png, 15_000, 30_000)));
        // A readable PNG that is not 64x64.
        upload(containerId, skinPng(5, 32, 0), CostumeSkinUploadPacket.CHUNK_SIZE);
        assertEquals(List.of(invalid, invalid, invalid, invalid, invalid, invalid, invalid), host.clientMessages);
        // A good upload for a container the player no longer has open is dropped without a word.
        upload(containerId + 1, skinPng(6, 64, 0), CostumeSkinUploadPacket.CHUNK_SIZE);
        assertEquals(7, host.clientMessages.size());
        assertEquals(before, CostumeSkinStorage.list(host.server()).size());
    }
}
