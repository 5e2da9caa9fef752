// Stand-in for Minecraft's EntityDataSerializer: a typed marker for synced entity values.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
}
