package com.oblelix.util;

import java.util.function.Consumer;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * The item's own data lives in the stack's custom data component. These helpers give it the shape
 * of a plain tag: read a copy, edit in place, or replace it whole.
 */
public final class ItemDataHelper {
    private ItemDataHelper() {
    }

    /**
     * A detached copy of the custom data, or null when the stack has none. Edits to the copy are
     * kept only after setTag or update.
     */
    @Nullable
    public static CompoundTag getTag(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? null : data.copyTag();
    }

    /**
     * The stack's own tag: edits to it are stored without a later setTag. The stack first gets a
     * fresh component of its own, so copies made earlier never see these edits.
     */
    public static CompoundTag getOrCreateTag(ItemStack stack) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()));
        return stack.get(DataComponents.CUSTOM_DATA).getUnsafe();
    }

    /**
     * Replaces the custom data with a copy of tag. Null or an empty tag removes it.
     */
    public static void setTag(ItemStack stack, @Nullable CompoundTag tag) {
        if (tag == null || tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        } else {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    /**
     * Edits a copy of the current tag (an empty one when there is none) and stores the result.
     */
    public static void update(ItemStack stack, Consumer<CompoundTag> editor) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        editor.accept(tag);
        setTag(stack, tag);
    }

    /**
     * Both forms write the same layout, so either load reads either save. An empty stack saves as
     * an empty tag. Without registries given, the running server's are used when there is one, as
     * entries such as enchantments need them.
     */
    public static CompoundTag saveStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        Tag encoded = ItemStack.CODEC.encodeStart(ops(), stack).result().orElse(null);
        return encoded instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    public static CompoundTag saveStack(ItemStack stack, HolderLookup.Provider registries) {
        if (stack.isEmpty()) {
            return new CompoundTag();
        }
        Tag encoded = stack.save(registries);
        return encoded instanceof CompoundTag compound ? compound : new CompoundTag();
    }

    /**
     * An empty or unreadable tag gives EMPTY.
     */
    public static ItemStack loadStack(CompoundTag tag) {
        if (tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.CODEC.parse(ops(), tag).result().orElse(ItemStack.EMPTY);
    }

    public static ItemStack loadStack(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.isEmpty()) {
            return ItemStack.EMPTY;
        }
        return ItemStack.parseOptional(registries, tag);
    }

    private static DynamicOps<Tag> ops() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? NbtOps.INSTANCE : RegistryOps.create(NbtOps.INSTANCE, server.registryAccess());
    }
}
