/*
 * Lists the built-in costumes. The first seven map to vanilla villager types, and the rest, the
 * original costumes, have no type. Each lookup falls back to PLAINS when nothing matches.
 */
package com.oblelix.costume;

import java.util.Arrays;

import net.minecraft.world.entity.npc.VillagerType;

public enum CostumeVariant {
	PLAINS("plains"),
	DESERT("desert"),
	TAIGA("taiga"),
	SAVANNA("savanna"),
	SNOW("snow"),
	SWAMP("swamp"),
	JUNGLE("jungle"),
    IRON_GUARDIAN("iron_guardian"),
    SNOW_FRIEND("snow_friend"),
    BLOCK_ADVENTURER("block_adventurer"),
    REDSTONE_ENGINEER("redstone_engineer"),
    APIARIST("apiarist"),
    OCEAN_EXPLORER("ocean_explorer"),
    MUSHROOM_RESEARCHER("mushroom_researcher"),
    ARCHAEOLOGIST("archaeologist"),
    MINER("miner"),
    SWORDSMAN("swordsman"),
    ARCHER("archer"),
	COOK("cook");

    private final String id;

    CostumeVariant(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "costume.oblelix." + id;
    }

    /**
     * Returns null for the original costumes, which is what `isOriginalCostume` tests.
     */
    public VillagerType villagerType() {
		return switch (this) {
			case PLAINS -> VillagerType.PLAINS;
			case DESERT -> VillagerType.DESERT;
			case TAIGA -> VillagerType.TAIGA;
			case SAVANNA -> VillagerType.SAVANNA;
			case SNOW -> VillagerType.SNOW;
			case SWAMP -> VillagerType.SWAMP;
			case JUNGLE -> VillagerType.JUNGLE;
            case IRON_GUARDIAN, SNOW_FRIEND, BLOCK_ADVENTURER,
                 REDSTONE_ENGINEER, APIARIST, OCEAN_EXPLORER,
                 MUSHROOM_RESEARCHER, ARCHAEOLOGIST, MINER,
                 SWORDSMAN, ARCHER, COOK -> null;
		};
	}

    public boolean isOriginalCostume() {
        return villagerType() == null;
    }

    /**
     * True only for the iron guardian, snow friend and block adventurer variants.
     */
    public boolean showsProfessionLayer() {
        return this == IRON_GUARDIAN
                || this == SNOW_FRIEND
                || this == BLOCK_ADVENTURER;
    }

	/**
	 * Returns the first variant whose type matches. An unknown type gives PLAINS, and a null type
	 * matches IRON_GUARDIAN, the first original costume.
	 */
	public static CostumeVariant forVillagerType(VillagerType type) {
        return Arrays.stream(values())
                .filter(variant -> variant.villagerType() == type)
                .findFirst()
                .orElse(PLAINS);
    }

	/**
	 * An unknown or null id gives PLAINS.
	 */
	public static CostumeVariant byId(String id) {
        return Arrays.stream(values()).filter(variant -> variant.id.equals(id)).findFirst().orElse(PLAINS);
    }

    public static boolean isOriginalCostumeId(String id) {
        return Arrays.stream(values())
                .anyMatch(variant -> variant.isOriginalCostume() && variant.id.equals(id));
    }

    /**
     * The id is an ordinal, so 0 is PLAINS and 18 is COOK; any out-of-range value falls back to
     * PLAINS.
     */
    public static CostumeVariant byButtonId(int id) {
        return id >= 0 && id < values().length ? values()[id] : PLAINS;
    }
}
