/*
 * Defines the twelve costume slots and decides which costumes may fill each one. Built-in variants
 * are checked against fixed lists, and loaded definitions are checked against their declared slot
 * map. The static helpers turn a costume id or a stored list into one entry per slot, indexed by
 * `ordinal()`. Reordering the constants therefore changes which slot each stored position belongs
 * to.
 */
package com.oblelix.costume;

import com.oblelix.client.costume.ClientCostumeDefinitions;
import com.oblelix.costume.data.CostumeDefinition;
import com.oblelix.costume.data.ServerCostumeDefinitions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public enum CostumePart {
    HAT("hat"),
    BACK("back"),
    RIGHT_SHOULDER("right_shoulder"),
    LEFT_SHOULDER("left_shoulder"),
    ARMS("costume_arms"),
    CLOTHES("clothes"),
    BELT("belt"),
    RIGHT_POUCH("right_pouch"),
    LEFT_POUCH("left_pouch"),
    PANTS("pants"),
    SHOES("shoes"),
    FACE("face");

    private final String id;

    CostumePart(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public String translationKey() {
        return "gui.oblelix.designer.part." + id;
    }

	/**
	 * Returns false for null. Otherwise each slot has a fixed rule: every variant except plains,
	 * jungle and taiga gets a hat, and no built-in variant fills SHOES or FACE.
	 */
	public boolean supports(CostumeVariant costume) {
		return costume != null && switch (this) {
			case HAT -> !hasId(costume, "plains", "jungle", "taiga");
			case BACK -> hasId(costume, "redstone_engineer", "archaeologist",
					"mushroom_researcher", "apiarist", "ocean_explorer",
					"miner", "swordsman", "archer", "cook");
			case RIGHT_SHOULDER -> hasId(costume, "redstone_engineer",
					"archaeologist", "ocean_explorer", "miner", "swordsman",
					"archer");
			case LEFT_SHOULDER -> hasId(costume, "ocean_explorer");
			case ARMS, CLOTHES, PANTS -> true;
			case BELT -> hasId(costume, "redstone_engineer", "archaeologist",
					"ocean_explorer", "miner", "swordsman", "archer", "cook");
			case RIGHT_POUCH -> hasId(costume, "archaeologist", "miner",
					"ocean_explorer", "redstone_engineer", "swordsman",
					"archer", "cook");
			case LEFT_POUCH -> hasId(costume, "archaeologist", "miner",
					"ocean_explorer", "swordsman");
			case SHOES, FACE -> false;
		};
	}

	/**
	 * Client definitions are looked up first, then server definitions. A definition that overrides
	 * a built-in id, or belongs to a non-built-in id, answers through `semanticSlot()`, so
	 * LEFT_POUCH asks whether the definition declares BELT.
	 */
	public boolean supports(String costumeId) {
		if (costumeId == null || costumeId.isBlank()) return false;
		ResourceLocation id = CostumeIds.location(costumeId);
		CostumeDefinition data = ClientCostumeDefinitions.get(id);
		if (data == null) data = ServerCostumeDefinitions.all().get(id);
		CostumePart slot = semanticSlot();
		// A definition that replaces a built-in costume, or is not a built-in
		// itself, is decided by its own semantic slots only.
		if (data != null && (data.replacesBuiltin() || !CostumeIds.isBuiltIn(costumeId))) {
			return slot != null && data.slots().containsKey(slot);
		}

		// A built-in id without an overriding definition falls back to the fixed lists of
		// `supports(CostumeVariant)`.
		CostumeVariant builtin = Arrays.stream(CostumeVariant.values())
				.filter(c -> c.id().equals(costumeId)).findFirst().orElse(null);
		if (builtin != null) return supports(builtin);
		// If no definition is found here, the result is false.
		return data != null && slot != null && data.slots().containsKey(slot);
	}

	/**
	 * The first entry is always "" (no part). Original costumes are listed only when
	 * villagerexpressions is loaded. Definitions in the oblelix namespace are listed by path
	 * alone, and duplicates are skipped.
	 */
	public List<String> choices() {
		List<String> entries = new ArrayList<>();
		entries.add("");
		// Original costumes, the variants without a villager type, are skipped unless
		// villagerexpressions is loaded.
		boolean hasOriginalCosmetics = ModList.get()
				.isLoaded("villagerexpressions");
		for (CostumeVariant costume : CostumeVariant.values()) {
			if (!supports(costume)) continue;
			if (costume.isOriginalCostume() && !hasOriginalCosmetics) continue;
			entries.add(costume.id());
		}
		// Only client definitions are offered, and only those marked selectable that declare this
		// slot's semantic slot.
		ClientCostumeDefinitions.all().forEach((id, data) -> {
			if (data.selectable() && data.slots().containsKey(semanticSlot())) {
				String selectionId = "oblelix".equals(id.getNamespace()) ? id.getPath() : id.toString();
				if (!entries.contains(selectionId)) entries.add(selectionId);
			}
		});
		// The returned list is immutable, with "" first, then built-ins in enum order, then
		// definitions.
		return List.copyOf(entries);
	}

    /**
     * Builds a full outfit from one costume: each slot gets the normalized id if it supports it,
     * else "". For "miner" this gives HAT, BACK, RIGHT_SHOULDER, ARMS, CLOTHES, BELT, both pouches
     * and PANTS, while LEFT_SHOULDER, SHOES and FACE stay "".
     */
    public static List<String> setOutfit(String costume) {
        String id = CostumeIds.normalize(costume);
        return Arrays.stream(values()).map(part -> part.supports(id) ? id : "").toList();
    }

    /**
     * Always returns one entry per slot. Positions past the end of a short or null input, invalid
     * ids, and ids the slot does not support all become "".
     */
    public static List<String> normalize(List<String> input, String mainCostume) {
        List<String> result = new ArrayList<>(values().length);
        for (CostumePart part : values()) {
            String value = input != null && input.size() > part.ordinal() ? input.get(part.ordinal()) : null;
            String id = CostumeIds.isValid(value) ? CostumeIds.normalize(value) : "";
            result.add(!id.isEmpty() && part.supports(id) ? id : "");
        }
        return List.copyOf(result);
    }

	private static boolean hasId(CostumeVariant costume, String... ids) {
		for (String id : ids) if (costume.id().equals(id)) return true;
		return false;
	}

	/**
	 * Collapses the detailed slots into the five that definitions declare: shoulders, arms and
	 * pants count as CLOTHES, and both pouches count as BELT.
	 */
	private CostumePart semanticSlot() {
		return switch (this) {
			case HAT -> HAT;
			case BACK -> BACK;
			case RIGHT_SHOULDER, LEFT_SHOULDER, ARMS, CLOTHES, PANTS -> CLOTHES;
			case BELT, RIGHT_POUCH, LEFT_POUCH -> BELT;
			case SHOES -> SHOES;
			case FACE -> FACE;
		};
	}
}
