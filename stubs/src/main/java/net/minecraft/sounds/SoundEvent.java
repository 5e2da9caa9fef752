// Stand-in for Minecraft's SoundEvent: only the members the mod calls, written from its callers.
package net.minecraft.sounds;

public class SoundEvent {
}
