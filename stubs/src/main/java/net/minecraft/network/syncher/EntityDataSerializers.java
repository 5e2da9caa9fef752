// Stand-in for Minecraft's EntityDataSerializers: only the members the mod calls, written from its callers.
package net.minecraft.network.syncher;

public class EntityDataSerializers {
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>();
    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>();
    public static final EntityDataSerializer<net.minecraft.world.entity.npc.VillagerData> VILLAGER_DATA = new EntityDataSerializer<>();
}
