/*
 * Keeps a bulk store of one kind of item, plus display and redstone settings, in the data tag of a
 * block item limited to a stack size of one. Each static getter reads one key through
 * ItemDataHelper and supplies a default when the tag or key is absent. Each setter writes its keys
 * through ItemDataHelper.update. The stored item is saved as a single-count template while its
 * quantity is a separate long, so totals can exceed the int range. The count, maximum and
 * threshold are never returned below zero.
 */
package com.oblelix.item;

import com.oblelix.util.ItemDataHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/**
 * A block item that stores a bulk quantity of one item, together with
 * display and redstone settings.
 */
public class CompactBlockItem extends BlockItem {
    public CompactBlockItem(final Block block, final Item.Properties properties) {
        super(block, properties.stacksTo(1));
    }

    // ── Compacter Data Helpers ───────────────────────────────────────────────

    /** Returns the stored item stack, or ItemStack.EMPTY if none. */
    public static ItemStack getStoredItem(final ItemStack stack) {
        return getStoredItem(stack, null);
    }

    /**
     * With a registry lookup the stack is decoded through it, and without one the lookup-free
     * overload is used. Either way the result is cut to count one, so callers must read the amount
     * from getStoredCount.
     */
    public static ItemStack getStoredItem(final ItemStack stack,
                                          final HolderLookup.Provider registries) {
        final var tag = ItemDataHelper.getTag(stack);
        if (tag == null || !tag.contains("StoredItem")) return ItemStack.EMPTY;
        var item = registries == null
                ? ItemDataHelper.loadStack(tag.getCompound("StoredItem"))
                : ItemDataHelper.loadStack(
                        tag.getCompound("StoredItem"), registries);
        return item.isEmpty() ? ItemStack.EMPTY : item.copyWithCount(1);
    }

    /** Returns the total stored count. */
    public static long getStoredCount(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        // A missing tag or key reads as 0, and a negative saved value is raised to 0.
        return tag == null ? 0L : Math.max(0L, tag.getLong("StoredCount"));
    }

    /** Sets the stored item and count; ignored for an empty item or a negative count. */
    public static void setStorage(final ItemStack stack, final ItemStack item, final long count) {
        setStorage(stack, item, count, null);
    }

    /**
     * Leaves the data untouched when the item is empty or the count is negative, so this cannot
     * clear the store. A count of zero is accepted and keeps the item as a template. Both keys are
     * written in one update, and only a one-count copy of item is saved.
     */
    public static void setStorage(final ItemStack stack, final ItemStack item,
                                  final long count,
                                  final HolderLookup.Provider registries) {
        if (item.isEmpty() || count < 0L) return;
        ItemDataHelper.update(stack, tag -> {
            var itemTag = registries == null
                    ? ItemDataHelper.saveStack(item.copyWithCount(1))
                    : ItemDataHelper.saveStack(item.copyWithCount(1), registries);
            tag.put("StoredItem", itemTag);
            tag.putLong("StoredCount", count);
        });
    }

    /**
     * Falls back to white dye's text color when no color has been set; a saved int is returned as
     * is, with no range check.
     */
    public static int getTextColor(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains("TextColor")
            ? tag.getInt("TextColor") : DyeColor.WHITE.getTextColor();
    }

    public static void setTextColor(final ItemStack stack, final int color) {
        ItemDataHelper.update(stack, tag -> tag.putInt("TextColor", color));
    }

    public static boolean isLocked(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.getBoolean("Locked");
    }

    public static void setLocked(final ItemStack stack, final boolean locked) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean("Locked", locked));
    }

    public static boolean isCountHidden(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.getBoolean("HideCount");
    }

    public static void setCountHidden(final ItemStack stack, final boolean hidden) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean("HideCount", hidden));
    }

    public static boolean isMaxEnabled(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.getBoolean("MaxEnabled");
    }

    public static void setMaxEnabled(final ItemStack stack, final boolean enabled) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean("MaxEnabled", enabled));
    }

    /**
     * Defaults to 64 when the key is absent; a saved negative maximum reads as 0.
     */
    public static long getMaxCount(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains("MaxCount")
                ? Math.max(0L, tag.getLong("MaxCount")) : 64L;
    }

    /**
     * Negative input is stored as 0, so setMaxCount(stack, -5) saves 0.
     */
    public static void setMaxCount(final ItemStack stack, final long max) {
        ItemDataHelper.update(stack, tag ->
                tag.putLong("MaxCount", Math.max(0L, max)));
    }

    public static boolean isRedstoneEnabled(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.getBoolean("RedstoneEnabled");
    }

    public static void setRedstoneEnabled(final ItemStack stack, final boolean enabled) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean("RedstoneEnabled", enabled));
    }

    /**
     * Defaults to 1 when unset; a saved negative threshold reads as 0.
     */
    public static long getRedstoneThreshold(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains("RedstoneThreshold")
                ? Math.max(0L, tag.getLong("RedstoneThreshold")) : 1L;
    }

    public static void setRedstoneThreshold(final ItemStack stack, final long threshold) {
        ItemDataHelper.update(stack, tag ->
                tag.putLong("RedstoneThreshold", Math.max(0L, threshold)));
    }

    /**
     * Unlike the other flags this one defaults to true: it is false only when the key exists and
     * holds false.
     */
    public static boolean isRedstoneAbove(final ItemStack stack) {
        var tag = ItemDataHelper.getTag(stack);
        return tag == null || !tag.contains("RedstoneAbove") || tag.getBoolean("RedstoneAbove");
    }

    public static void setRedstoneAbove(final ItemStack stack, final boolean above) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean("RedstoneAbove", above));
    }

    // ── Tooltip ──────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(final ItemStack stack, final Item.TooltipContext context,
                                final List<Component> tooltip, final TooltipFlag flag) {
        // Decodes with the tooltip context's registry lookup. Both lines are added only when a
        // stored item exists, so an empty store adds nothing to the tooltip.
        var stored = getStoredItem(stack, context.registries());
        if (!stored.isEmpty()) {
            tooltip.add(Component.translatable("tooltip.oblelix.compact_block.item",
                    stored.getHoverName()).withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tooltip.oblelix.compact_block.count",
                    getStoredCount(stack)).withStyle(ChatFormatting.GRAY));
        }
    }
}
