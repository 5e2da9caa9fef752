// Stand-in for Minecraft's Resource: only the members the mod calls, written from its callers.
package net.minecraft.server.packs.resources;

public class Resource {
}
