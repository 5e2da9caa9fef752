// Stand-in for Minecraft's PreparableReloadListener: a listener the host reloads with the current resources.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
