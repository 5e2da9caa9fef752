// Stand-in for Minecraft's ContainerEventHandler: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.components.events;

public interface ContainerEventHandler {
}
