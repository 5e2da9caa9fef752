// Stand-in for Minecraft's SoundManager: only the members the mod calls, written from its callers. Keeps the sounds it is asked to play; no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public List<SoundInstance> getPlaying() {
        return List.copyOf(playing);
    }
}
