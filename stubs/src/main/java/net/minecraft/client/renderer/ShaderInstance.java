// Stand-in for Minecraft's ShaderInstance: only the members the mod calls, written from its callers.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
