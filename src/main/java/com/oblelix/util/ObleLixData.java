/*
 * Stores a house item's level and its list of packed-villager residents in the stack's custom
 * data, read and changed through ItemDataHelper. Each resident is a compound holding the packed
 * item's registry id and a copy of its villager data, and each change writes the whole residents
 * list back with ItemDataHelper.update. Reads go through ensureInitialized first, so the level and
 * list keys exist. Capacity is level times nine, so levels 1 to 3 hold 9, 18 or 27 residents.
 */
package com.oblelix.util;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Helpers for reading and writing resident data in the packed house item. */
public final class ObleLixData {
    private static final String LEVEL_TAG = "HouseLevel";
    private static final String RESIDENTS_TAG = "Residents";
    private static final String ITEM_ID_TAG = "ItemId";
    private static final String ITEM_DATA_TAG = "ResidentData";

    /**
     * Bounds used to clamp every stored or requested level.
     */
    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 3;
    /**
     * Residents allowed per level; getCapacity multiplies this by the clamped level.
     */
    public static final int PER_LEVEL_CAPACITY = 9;

    private ObleLixData() {
    }

    /**
     * Writes only the keys that are missing or have the wrong type, so an existing level or
     * residents list is left untouched; a fresh stack gets level 1 and an empty list.
     */
    public static void ensureInitialized(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null || !tag.contains(LEVEL_TAG, Tag.TAG_INT) || !tag.contains(RESIDENTS_TAG, Tag.TAG_LIST)) {
            ItemDataHelper.update(stack, t -> {
                if (!t.contains(LEVEL_TAG, Tag.TAG_INT)) {
                    t.putInt(LEVEL_TAG, 1);
                }
                if (!t.contains(RESIDENTS_TAG, Tag.TAG_LIST)) {
                    t.put(RESIDENTS_TAG, new ListTag());
                }
            });
        }
    }

    public static int getLevel(ItemStack stack) {
        ensureInitialized(stack);
        CompoundTag tag = ItemDataHelper.getTag(stack);
        // getInt yields 0 for a missing key, which the clamp lifts to 1; a stored 5 reads back as
        // 3.
        return tag == null ? MIN_LEVEL : Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, tag.getInt(LEVEL_TAG)));
    }

    public static void setLevel(ItemStack stack, int level) {
        ensureInitialized(stack);
        // Clamped before writing, so setLevel(stack, 0) stores 1 and setLevel(stack, 7) stores 3.
        int safeLevel = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, level));
        ItemDataHelper.update(stack, t -> {
            t.putInt(LEVEL_TAG, safeLevel);
        });
    }

    public static int getCapacity(ItemStack stack) {
        // 所持できる住人の最大数を返すメソッド
        ensureInitialized(stack);
        // Level 2 gives 2 * 9 = 18.
        return getLevel(stack) * PER_LEVEL_CAPACITY;
    }

    public static int getCount(ItemStack stack) {
        ensureInitialized(stack);
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag == null ? 0 : tag.getList(RESIDENTS_TAG, Tag.TAG_COMPOUND).size();
    }

    public static boolean isFull(ItemStack stack) {
        // Also reports full when the count is above capacity, which prependResident and
        // writeFromResidentStacks can produce because they do not check capacity.
        return getCount(stack) >= getCapacity(stack);
    }

    public static ItemStack createHouseStack(int level) {
        ItemStack stack = new ItemStack(ModItems.VILLAGER_HOUSE.get());
        ensureInitialized(stack);
        // ensureInitialized has already stored level 1, so this overwrites it with the clamped
        // requested level.
        setLevel(stack, level);
        return stack;
    }

    public static ItemStack createFilledHouseStack(int level, ItemStack villagerTemplate) {
        // 所持できる住人の最大数までテンプレートの村人アイテムを書き込む
        ItemStack house = createHouseStack(level);   
        // If the template is not a packed villager or has no villager data, addResident refuses
        // every copy and the house stays empty.
        for (int i = 0; i < getCapacity(house); i++) {
            addResident(house, villagerTemplate.copy());
        }
        return house;
    }

    /**
     * Returns false and leaves the house unchanged when the item is not a packed villager, the
     * house is full or the villager data is null; otherwise appends one entry at the end.
     */
    public static boolean addResident(ItemStack houseStack, ItemStack packedVillager) {
        if (!packedVillager.is(ModItems.PACKED_VILLAGER.get()) || isFull(houseStack)) {
            return false;
        }
        CompoundTag villagerData = PackedVillagerItem.getVillagerData(packedVillager);
        if (villagerData == null) {
            return false;
        }
        ListTag residents = getResidents(houseStack);
        CompoundTag entry = new CompoundTag();
        entry.putString(ITEM_ID_TAG, BuiltInRegistries.ITEM.getKey(packedVillager.getItem()).toString());
        entry.put(ITEM_DATA_TAG, villagerData.copy());
        residents.add(entry);
        ItemDataHelper.update(houseStack, t -> {
            t.put(RESIDENTS_TAG, residents);
        });
        return true;
    }

    /**
     * Puts the new entry at index 0 ahead of copies of the existing entries, without any capacity
     * check; unsuitable items are ignored without a result.
     */
    public static void prependResident(ItemStack houseStack, ItemStack packedVillager) {
        if (!packedVillager.is(ModItems.PACKED_VILLAGER.get())) {
            return;
        }
        CompoundTag villagerData = PackedVillagerItem.getVillagerData(packedVillager);
        if (villagerData == null) {
            return;
        }
        ListTag newResidents = new ListTag();
        ListTag existing = getResidents(houseStack);
        CompoundTag entry = new CompoundTag();
        entry.putString(ITEM_ID_TAG, BuiltInRegistries.ITEM.getKey(packedVillager.getItem()).toString());
        entry.put(ITEM_DATA_TAG, villagerData.copy());
        newResidents.add(entry);
        for (int i = 0; i < existing.size(); i++) {
            newResidents.add(existing.getCompound(i).copy());
        }
        ItemDataHelper.update(houseStack, t -> {
            t.put(RESIDENTS_TAG, newResidents);
        });
    }

    /**
     * Removes index 0, so residents leave in stored order. An empty house gives ItemStack.EMPTY.
     * An entry whose id no longer resolves to the packed villager item is still removed but
     * returns EMPTY.
     */
    public static ItemStack popFirstResident(ItemStack houseStack) {
        ListTag residents = getResidents(houseStack);
        if (residents.isEmpty()) {
            return ItemStack.EMPTY;
        }
        CompoundTag first = residents.getCompound(0).copy();
        residents.remove(0);
        ItemDataHelper.update(houseStack, t -> {
            t.put(RESIDENTS_TAG, residents);
        });
        return createResidentStack(first);
    }

    /**
     * Produces exactly size slots: with 3 residents and size 9, slots 3 to 8 are EMPTY; with size
     * below the count, later residents stay stored but are left out of the array.
     */
    public static ItemStack[] toResidentStacks(ItemStack houseStack, int size) {
        ItemStack[] stacks = new ItemStack[size];
        ListTag residents = getResidents(houseStack);
        for (int i = 0; i < size; i++) {
            stacks[i] = i < residents.size() ? createResidentStack(residents.getCompound(i)) : ItemStack.EMPTY;
        }
        return stacks;
    }

    /**
     * Replaces the whole residents list with the array's contents in order, dropping null, empty
     * and non-packed-villager stacks and those without villager data.
     */
    public static void writeFromResidentStacks(ItemStack houseStack, ItemStack[] stacks) {
        ListTag residents = new ListTag();
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty() || !stack.is(ModItems.PACKED_VILLAGER.get())) {
                continue;
            }
            CompoundTag villagerData = PackedVillagerItem.getVillagerData(stack);
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (villagerData == null || id == null) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.putString(ITEM_ID_TAG, id.toString());
            entry.put(ITEM_DATA_TAG, villagerData.copy());
            residents.add(entry);
        }
        ItemDataHelper.update(houseStack, t -> {
            t.put(RESIDENTS_TAG, residents);
        });
    }

    /**
     * Returns EMPTY unless the stored id parses and resolves to the packed villager item; the
     * stored data goes under the new stack's VillagerData key.
     */
    private static ItemStack createResidentStack(CompoundTag entry) {
        ResourceLocation id = ResourceLocation.tryParse(entry.getString(ITEM_ID_TAG));
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        if (item != ModItems.PACKED_VILLAGER.get()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(item);
        CompoundTag villagerData = entry.getCompound(ITEM_DATA_TAG).copy();
        ItemDataHelper.update(stack, t -> {
            t.put("VillagerData", villagerData);
        });
        return stack;
    }

    private static ListTag getResidents(ItemStack stack) {
        ensureInitialized(stack);
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag == null ? new ListTag() : tag.getList(RESIDENTS_TAG, Tag.TAG_COMPOUND);
    }
}
