// Stand-in for Minecraft's VillagerData: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.npc;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class VillagerData {
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = {0, 10, 70, 150, 250};
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;

    private final VillagerType type;
    private final VillagerProfession profession;
    private final int level;

    public VillagerData(VillagerType type, VillagerProfession profession, int level) {
        this.type = type;
        this.profession = profession;
        this.level = Math.max(1, level);
    }

    public VillagerType getType() { return type; }
    public VillagerProfession getProfession() { return profession; }
    public int getLevel() { return level; }

    public VillagerData setType(VillagerType type) { return new VillagerData(type, profession, level); }
    public VillagerData setProfession(VillagerProfession profession) { return new VillagerData(type, profession, level); }
    public VillagerData setLevel(int level) { return new VillagerData(type, profession, level); }

    public static boolean canLevelUp(int level) {
        return level >= MIN_VILLAGER_LEVEL && level < MAX_VILLAGER_LEVEL;
    }

    public static int getMinXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level - 1] : 0;
    }

    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }

    /**
     * Minecraft's VillagerData has no such method and is written and read through its CODEC, so
     * these tag keys and the fallback handling in load exist only in this stub.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", String.valueOf(BuiltInRegistries.VILLAGER_TYPE.getKey(type)));
        tag.putString("profession", String.valueOf(BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession)));
        tag.putInt("level", level);
        return tag;
    }

    public static VillagerData load(CompoundTag tag, VillagerData fallback) {
        VillagerType type = fallback.type;
        VillagerProfession profession = fallback.profession;
        ResourceLocation typeId = ResourceLocation.tryParse(tag.getString("type"));
        if (typeId != null && BuiltInRegistries.VILLAGER_TYPE.containsKey(typeId)) type = BuiltInRegistries.VILLAGER_TYPE.get(typeId);
        ResourceLocation professionId = ResourceLocation.tryParse(tag.getString("profession"));
        if (professionId != null && BuiltInRegistries.VILLAGER_PROFESSION.containsKey(professionId)) profession = BuiltInRegistries.VILLAGER_PROFESSION.get(professionId);
        return new VillagerData(type, profession, tag.contains("level") ? tag.getInt("level") : fallback.level);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VillagerData d && d.type == type && d.profession == profession && d.level == level;
    }

    @Override
    public int hashCode() {
        return (type.hashCode() * 31 + profession.hashCode()) * 31 + level;
    }
}
