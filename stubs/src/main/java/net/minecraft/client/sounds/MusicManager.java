// Stand-in for Minecraft's MusicManager: only the members the mod calls, written from its callers.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {
    }
}
