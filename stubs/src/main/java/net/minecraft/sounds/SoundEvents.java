// Stand-in for Minecraft's SoundEvents: only the members the mod calls, written from its callers.
package net.minecraft.sounds;

public class SoundEvents {
}
