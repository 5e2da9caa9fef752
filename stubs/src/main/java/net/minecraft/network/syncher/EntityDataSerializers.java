// Stand-in for Minecraft's EntityDataSerializers: only the members the mod calls, written from its callers.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
}
