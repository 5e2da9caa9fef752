// Stand-in for Minecraft's EntityDataAccessor: only the members the mod calls, written from its callers.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
