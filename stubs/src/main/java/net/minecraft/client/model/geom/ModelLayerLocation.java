// Stand-in for Minecraft's ModelLayerLocation: only the members the mod calls, written from its callers.
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
