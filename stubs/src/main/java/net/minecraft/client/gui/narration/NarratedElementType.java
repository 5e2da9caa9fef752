// Stand-in for Minecraft's NarratedElementType: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
