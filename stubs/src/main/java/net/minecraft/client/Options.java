// Stand-in for Minecraft's Options: only the members the mod calls, written from its callers.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.sounds.SoundSource;

public class Options {
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_E, "key.categories.inventory");

    public float getSoundSourceVolume(SoundSource source) {
        return 1.0F;
    }
}
