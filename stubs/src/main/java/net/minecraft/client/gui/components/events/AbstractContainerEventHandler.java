// Stand-in for Minecraft's AbstractContainerEventHandler: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components.events;

public abstract class AbstractContainerEventHandler {
}
