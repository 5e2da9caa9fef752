// Stand-in for Minecraft's NarrationElementOutput: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
