// Stand-in for NeoForge's RenderTypeHelper: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client;

public class RenderTypeHelper {
}
