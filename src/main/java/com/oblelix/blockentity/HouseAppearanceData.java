/*
 * Stores a camouflage block state in NBT as the block's registry id plus the fully encoded state.
 * Loading prefers the encoded state and falls back to the id's default state. It returns null when
 * neither entry is present or usable.
 */
package com.oblelix.blockentity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class HouseAppearanceData {
    private static final String CAMOUFLAGE_BLOCK_TAG = "CamouflageBlock";
    private static final String CAMOUFLAGE_STATE_TAG = "CamouflageState";

    private HouseAppearanceData() {
    }

    /**
     * A null state writes nothing and leaves any keys already in the tag as they are.
     */
    public static void save(CompoundTag tag, @Nullable BlockState camouflageState) {
        if (camouflageState != null) {
            tag.putString(CAMOUFLAGE_BLOCK_TAG, BuiltInRegistries.BLOCK.getKey(camouflageState.getBlock()).toString());
            tag.put(CAMOUFLAGE_STATE_TAG, NbtUtils.writeBlockState(camouflageState));
        }
    }

    @Nullable
    public static BlockState load(CompoundTag tag) {
        if (tag.contains(CAMOUFLAGE_STATE_TAG, Tag.TAG_COMPOUND)) {
            return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(CAMOUFLAGE_STATE_TAG));
        }
        // Reached only when no compound state entry exists, so just the block identity can be
        // recovered.
        if (!tag.contains(CAMOUFLAGE_BLOCK_TAG)) {
            return null;
        }
        // tryParse yields null for a malformed id, and ids missing from the block registry also
        // give null rather than a registry default.
        ResourceLocation id = ResourceLocation.tryParse(tag.getString(CAMOUFLAGE_BLOCK_TAG));
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            return null;
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        return block.defaultBlockState();
    }
}
