// Stand-in for Minecraft's SoundSource: only the members the mod calls, written from its callers.
package net.minecraft.sounds;

public enum SoundSource {
}
