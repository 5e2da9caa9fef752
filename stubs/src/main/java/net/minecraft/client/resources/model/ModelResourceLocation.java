// Stand-in for Minecraft's ModelResourceLocation: only the members the mod calls, written from its callers.
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
