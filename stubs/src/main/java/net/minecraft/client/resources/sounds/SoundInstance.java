// Stand-in for Minecraft's SoundInstance: only the members the mod calls, written from its callers.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    SoundSource getSource();

    float getVolume();

    float getPitch();
}
