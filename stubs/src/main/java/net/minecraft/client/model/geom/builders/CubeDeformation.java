// Stand-in for Minecraft's CubeDeformation: only the members the mod calls, written from its callers.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
