/*
 * Tests drive a DJ house through server-bound control packets and check the result in two places:
 * the key of the last chat message the host recorded, and the client-side DjMusicPlayer state for
 * the house's position. Each test places a house at a fresh position and stocks it with a villager
 * and a music memory. It opens the house's menu by right-click so a container id exists for the
 * packets, then lets tickUntil tick the host until the client's asynchronous prepare reply has
 * started or stopped playback. Both tests end by removing the house and ticking the host 20 more
 * times.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblelix.TestWorld;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DjPlaybackTest {
    @BeforeAll
    static void start() {
        // Called only for its side effect of starting the shared host; the tests below call
        // TestWorld.host() again to tick it and read its recorded messages.
        TestWorld.host();
    }

    /** A music memory naming one MP3 of about ten seconds (silent MPEG-1 Layer III frames) stored in the world's DJ folder. */
    private static ItemStack musicMemory(String fileName) throws IOException {
        // Each test passes its own file name, so each one writes and plays a separate MP3 in the
        // DJ folder.
        String reference = TestWorld.djMp3(fileName, 400);
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // The entry gets the title "Song", the file name, and the reference string djMp3 returned
        // for the written file.
        MusicMemoryItem.addMusic(memory, "Song", fileName, reference);
        return memory;
    }

    /** Puts both sides of the player beside pos. */
    private static void standBeside(BlockPos pos) {
        // Both the server player and the client player are moved, because they are separate
        // objects; moving one does not move the other.
        TestWorld.player().setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 1.5);
        Minecraft.getInstance().player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 1.5);
    }

    /** The client prepare's wait for its files, DjPlaybackClientHandler.PREPARE_WAIT_TIMEOUT_MILLIS (private there). */
    private static final long CLIENT_PREPARE_WAIT_MILLIS = 10_000L;

    /** Ticks (letting the client's prepare thread answer) until the condition holds, at most as long as the client prepare waits for its files. */
    private static boolean tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + CLIENT_PREPARE_WAIT_MILLIS;
        // The condition is tested before any tick, so one that already holds returns at once
        // without ticking the host.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            TestWorld.host().tick(1);
            // Pausing 20 ms between single ticks gives the client's prepare thread time to answer,
            // which gives roughly 500 rounds within the 10 000 ms limit.
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that becomes true on the last tick
        // still counts; on timeout this returns false and the caller's assertTrue fails.
        return condition.getAsBoolean();
    }

    private static String lastMessageKey() {
        var messages = TestWorld.host().clientMessages;
        // With no messages this returns an empty string instead of throwing; the cast expects the
        // last message to be a MutableComponent.
        return messages.isEmpty() ? "" : ((MutableComponent) messages.get(messages.size() - 1)).getKey();
    }

    @Test
    void djHousePreparesTheClientsPlaysAfterTheirReadyAndPausesOnRequest() throws Exception {
        BlockPos pos = TestWorld.freshPos();
        DjHouseBlockEntity dj = TestWorld.place(pos, ModBlocks.DJ_HOUSE.get());
        dj.setItem(0, TestWorld.villager());
        dj.setItem(DjHouseBlockEntity.MEMORY_SLOT, musicMemory("dj-test-play.mp3"));
        // An empty-hand right-click opens the house's menu, and its container id is read after the
        // 20 ticks.
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        standBeside(pos);
        // The house's first redstone reading (at a game time divisible by 20) pauses it when unpowered; play comes after it.
        TestWorld.host().tick(20);
        int menu = TestWorld.player().containerMenu.containerId;
        PacketDistributor.sendToServer(DjPlaybackControlPacket.play(menu, pos));
        // Checked straight after sending and before any tick: the server must report preparing
        // before the client's ready reply can start playback.
        assertEquals("message.oblelix.dj_house.preparing", lastMessageKey());
        assertTrue(tickUntil(() -> DjMusicPlayer.isPlaying(pos)), "the ready reply starts the playback");

        // The volume goes out as a menu button id, BUTTON_VOLUME_START plus the wanted volume, so
        // 50 here should appear as 50 in data slot 2 of the client's menu.
        Minecraft.getInstance().gameMode.handleInventoryButtonClick(menu, DjHouseBlockEntity.BUTTON_VOLUME_START + 50);
        assertEquals(50, ((MachineHouseMenu) Minecraft.getInstance().player.containerMenu).getData(2));

        PacketDistributor.sendToServer(DjPlaybackControlPacket.pause(menu, pos));
        assertTrue(tickUntil(() -> !DjMusicPlayer.isPlaying(pos)));
        // A non-null status after pausing shows that pause keeps the playback state, unlike the
        // removal that follows.
        assertNotNull(DjMusicPlayer.getPlaybackStatus(pos), "a paused playback keeps its position");
        TestWorld.level().removeBlock(pos, false);
        TestWorld.host().tick(20);
    }

    @Test
    void djPlaybackNeedsAVillagerAndMusicAndReachesListenersThroughALinkedSpeaker() throws Exception {
        BlockPos pos = TestWorld.freshPos();
        DjHouseBlockEntity dj = TestWorld.place(pos, ModBlocks.DJ_HOUSE.get());
        TestWorld.rightClick(pos, ItemStack.EMPTY);
        int menu = TestWorld.player().containerMenu.containerId;
        PacketDistributor.sendToServer(DjPlaybackControlPacket.play(menu, pos));
        // Play is refused in this order: the missing villager is reported first, and only then the
        // missing music.
        assertEquals("message.oblelix.machine.no_villager", lastMessageKey());
        dj.setItem(0, TestWorld.villager());
        PacketDistributor.sendToServer(DjPlaybackControlPacket.play(menu, pos));
        assertEquals("message.oblelix.dj_house.no_music", lastMessageKey());
        dj.setItem(DjHouseBlockEntity.MEMORY_SLOT, musicMemory("dj-test-speaker.mp3"));

        BlockPos speakerPos = pos.offset(40, 0, 0);
        SpeakerHouseBlockEntity speaker = TestWorld.place(speakerPos, ModBlocks.SPEAKER_HOUSE.get());
        // The right-click uses a fresh coordinate memory, and the player's main-hand item is
        // copied into the speaker next, so the link depends on that click leaving the DJ's
        // position in the held memory.
        TestWorld.rightClick(pos, new ItemStack(ModItems.COORDINATE_MEMORY.get()));
        speaker.setItem(0, TestWorld.villager());
        speaker.setItem(SpeakerHouseBlockEntity.MEMORY_SLOT, TestWorld.player().getMainHandItem().copy());
        TestWorld.player().closeContainer();
        // The player stands 30 blocks beyond a speaker that is 40 blocks from the DJ, which puts
        // them 70 blocks from the DJ house.
        standBeside(speakerPos.offset(30, 0, 0));
        TestWorld.host().tick(20);
        assertEquals(pos, speaker.getLinkedDjPos(TestWorld.level()));

        // No play packet is sent in this test: a powered compact block on the north side, fuelled
        // with one coal, starts playback through the house's redstone reading.
        CompactBlockBlockEntity power = TestWorld.place(pos.relative(Direction.NORTH), ModBlocks.COMPACT_BLOCK.get());
        power.setRedstoneEnabled(true);
        power.insertAmount(new ItemStack(Items.COAL), 1);
        TestWorld.host().tick(20);
        assertTrue(tickUntil(() -> DjMusicPlayer.isPlaying(pos)), "a player 70 blocks from the DJ hears it through the speaker");
        assertTrue(dj.isRedstonePowered());
        TestWorld.level().removeBlock(pos, false);
        TestWorld.host().tick(20);
    }
}
