/*
 * Tests of the personal music player build a music memory, put it into a music player in the
 * server player's main hand, and use the item to open its menu. They then send
 * MusicPlayerControlPacket actions with that menu's container id and read the track name from the
 * client DjMusicPlayer status at PERSONAL_PLAYER_POS. Each test ends by pausing, closing the menu,
 * emptying the hand and ticking twice.
 */
package com.oblelix.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.oblelix.TestWorld;
import com.oblelix.client.sound.DjMusicPlayer;
import com.oblelix.item.MusicMemoryItem;
import com.oblelix.item.MusicPlayerItem;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** The personal music player's buttons (MachineHouseScreen sends MusicPlayerControlPacket; the server answers with MusicPlayerStatePacket). */
class MusicPlayerControlPacketTest {
    @Test
    void playStartsOnTheSelectedTrackPastAnEntryWithoutAFile() throws Exception {
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // The first entry is added through the two-argument addMusic with an empty reference,
        // giving a track that has no file.
        MusicMemoryItem.addMusic(memory, "lost.mp3", "");
        addMp3(memory, "player-first.mp3");
        addMp3(memory, "player-second.mp3");
        // Index 2 counts the fileless entry: 0 is lost.mp3, 1 is player-first.mp3 and 2 is
        // player-second.mp3, so play must start on the second MP3.
        MusicMemoryItem.setSelectedMusic(memory, 2);
        ItemStack stack = new ItemStack(ModItems.MUSIC_PLAYER.get());
        MusicPlayerItem.setMemory(stack, memory);
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Using the item, rather than right-clicking a block, opens the player's menu, whose id
        // the packets carry.
        stack.getItem().use(TestWorld.level(), player, InteractionHand.MAIN_HAND);
        int id = player.containerMenu.containerId;

        PacketDistributor.sendToServer(new MusicPlayerControlPacket(id, MusicPlayerControlPacket.PLAY, 0));
        // The status is read right after the packet with no tick in between.
        assertEquals("player-second.mp3", DjMusicPlayer.getPlaybackStatus(DjMusicPlayer.PERSONAL_PLAYER_POS).fileName());
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(id, MusicPlayerControlPacket.PAUSE, 0));
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestWorld.host().tick(2);
    }

    @Test
    void shuffledPlaybackKeepsItsTrackThroughResumeSeekVolumePriorityShuffleAndNextBack() throws Exception {
        ItemStack memory = new ItemStack(ModItems.MUSIC_MEMORY.get());
        // Five tracks make a fresh shuffle landing on the same track a 1-in-5 chance at each
        // checked step.
        for (int i = 0; i < 5; i++) addMp3(memory, "shuffle-" + i + ".mp3");
        ItemStack stack = new ItemStack(ModItems.MUSIC_PLAYER.get());
        MusicPlayerItem.setMemory(stack, memory);
        // Shuffle is switched on through the stack's data before the menu opens, so the first PLAY
        // already uses a shuffled order.
        ItemDataHelper.update(stack, tag -> tag.putBoolean(MusicPlayerItem.SHUFFLE_TAG, true));
        ServerPlayer player = TestWorld.player();
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(TestWorld.level(), player, InteractionHand.MAIN_HAND);
        int id = player.containerMenu.containerId;

        PacketDistributor.sendToServer(new MusicPlayerControlPacket(id, MusicPlayerControlPacket.PLAY, 0));
        String track = DjMusicPlayer.getPlaybackStatus(DjMusicPlayer.PERSONAL_PLAYER_POS).fileName();
        // Each step drawing a fresh order would land on the playing track only by chance (1 in 5 each time);
        // next then previous (early in the track) steps back through the playback's own order.
        int[][] steps = {{MusicPlayerControlPacket.PAUSE, 0}, {MusicPlayerControlPacket.PLAY, 0}, {MusicPlayerControlPacket.SEEK, 2000},
                {MusicPlayerControlPacket.SET_VOLUME, 50}, {MusicPlayerControlPacket.TOGGLE_PRIORITY, 0}, {MusicPlayerControlPacket.TOGGLE_SHUFFLE, 0},
                {MusicPlayerControlPacket.TOGGLE_SHUFFLE, 0}, {MusicPlayerControlPacket.NEXT, 0}, {MusicPlayerControlPacket.PREVIOUS, 0}};
        // Three rounds of nine steps lower the odds that repeated fresh shuffles would pass by
        // chance.
        for (int round = 0; round < 3; round++) {
            for (int[] step : steps) {
                PacketDistributor.sendToServer(new MusicPlayerControlPacket(id, step[0], step[1]));
                // PAUSE and NEXT are not checked: NEXT moves to another track, and the PREVIOUS
                // right after it must bring back the recorded one.
                if (step[0] != MusicPlayerControlPacket.PAUSE && step[0] != MusicPlayerControlPacket.NEXT) {
                    assertEquals(track, DjMusicPlayer.getPlaybackStatus(DjMusicPlayer.PERSONAL_PLAYER_POS).fileName(), "after action " + step[0]);
                }
            }
        }
        PacketDistributor.sendToServer(new MusicPlayerControlPacket(id, MusicPlayerControlPacket.PAUSE, 0));
        player.closeContainer();
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        TestWorld.host().tick(2);
    }

    /** A few seconds of silent MPEG-1 Layer III frames in the world's DJ folder, added to the memory. */
    private static void addMp3(ItemStack memory, String fileName) throws Exception {
        // The title and file name are the same string; djMp3 writes the file and returns the
        // reference stored with it.
        MusicMemoryItem.addMusic(memory, fileName, fileName, TestWorld.djMp3(fileName, 200));
    }
}
