package com.oblelix.client.screen;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;

/**
 * The click every house screen plays for its own hand-drawn buttons, which are not vanilla
 * widgets and so make no sound by themselves.
 */
public final class HouseButtonSounds {
    private HouseButtonSounds() {
    }

    /**
     * Plays the vanilla UI button click at full pitch. A null Minecraft (a screen not yet
     * initialised) plays nothing.
     */
    public static void playClick(@Nullable Minecraft minecraft) {
        if (minecraft == null) {
            return;
        }
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }
}
