// Stand-in for Minecraft's EquipmentSlot: only the members the mod calls, written from its callers.
package net.minecraft.world.entity;

public enum EquipmentSlot {
}
