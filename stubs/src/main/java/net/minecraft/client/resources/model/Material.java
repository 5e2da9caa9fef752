// Stand-in for Minecraft's Material: a texture in an atlas; the mod only names the type.
package net.minecraft.client.resources.model;

public class Material {
}
