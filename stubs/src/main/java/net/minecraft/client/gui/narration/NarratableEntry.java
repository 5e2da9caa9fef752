// Stand-in for Minecraft's NarratableEntry: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
