// Stand-in for Minecraft's ModelState: the rotation a model is baked with; the mod only passes it on.
package net.minecraft.client.resources.model;

public interface ModelState {
}
