/*
 * Keeps up to ten one-count item templates and a whitelist/blacklist flag in the stack's custom
 * data, reading and writing them through ItemDataHelper. Each slot write loads the whole "Items"
 * list, changes one position and rewrites every entry. Empty positions are kept as empty
 * compounds, so indices stay stable. Right-clicking on the server opens ItemMemoryMenu for the
 * hand that holds the stack, and the glint and tooltip show how many slots are filled and the list
 * mode. Overloads that take a HolderLookup.Provider pass it on to the stack load and save calls.
 * The others pass null and use ItemDataHelper's registry-free variants.
 */
package com.oblelix.item;

import com.oblelix.menu.ItemMemoryMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class ItemMemoryItem extends Item {

    /**
     * Upper bound on slots. Every read, count and save loop stops here, so list entries past the
     * tenth are ignored and dropped on the next save.
     */
    public static final int MAX_ITEM_COUNT = 10;

    private static final String ITEM_LIST_TAG = "Items";
    private static final String WHITELIST_TAG = "Whitelist";
    private static final String STACK_TAG = "Stack";

    public ItemMemoryItem(Properties properties) {
        super(properties);
    }

    public static boolean isWhitelist(ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);
        // A missing tag or missing key reads as whitelist, so a fresh stack starts in whitelist
        // mode, and only an explicit false selects blacklist.
        return tag == null || !tag.contains(WHITELIST_TAG) || tag.getBoolean(WHITELIST_TAG);
    }

    public static void setWhitelist(ItemStack stack, boolean whitelist) {
        ItemDataHelper.update(stack, tag -> tag.putBoolean(WHITELIST_TAG, whitelist));
    }

    public static void toggleListMode(ItemStack stack) {
        setWhitelist(stack, !isWhitelist(stack));
    }

    public static List<ItemStack> getStoredItems(ItemStack stack) {
        return getStoredItems(stack, null);
    }

    /**
     * Returns a newly built list, so callers can edit it freely; nothing reaches the stack until
     * saveStoredItems writes it back.
     */
    public static List<ItemStack> getStoredItems(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        final List<ItemStack> items = new ArrayList<>();
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        if (tag == null) {
            return items;
        }

        // getList yields an empty list when the key is absent or holds another tag type, so the
        // loop below simply adds nothing.
        final ListTag list = tag.getList(ITEM_LIST_TAG, Tag.TAG_COMPOUND);

        for (int i = 0; i < list.size() && i < MAX_ITEM_COUNT; i++) {
            final CompoundTag entry = list.getCompound(i);
            final CompoundTag nbt = entry.getCompound(STACK_TAG);
            final ItemStack loaded = registries == null
                ? ItemDataHelper.loadStack(nbt)
                : ItemDataHelper.loadStack(nbt, registries);
            // Clamps each loaded stack to at most one: a stored count of 5 reads back as 1, while
            // a count of 0 stays 0.
            loaded.setCount(Math.min(1, loaded.getCount()));
            items.add(loaded);
        }

        return items;
    }

    public static ItemStack getStoredItem(ItemStack stack, int index) {
        return getStoredItem(stack, index, null);
    }

    public static ItemStack getStoredItem(ItemStack stack, int index, @Nullable HolderLookup.Provider registries) {
        // An out-of-range index returns EMPTY without decoding the stored data.
        if (index < 0 || index >= MAX_ITEM_COUNT) {
            return ItemStack.EMPTY;
        }

        final List<ItemStack> items = getStoredItems(stack, registries);
        // Indices past the end of the stored list are treated as empty slots, e.g. index 7 when
        // only 3 entries exist.
        return index < items.size() ? items.get(index) : ItemStack.EMPTY;
    }

    public static void setStoredItem(ItemStack stack, int index, ItemStack storedStack) {
        setStoredItem(stack, index, storedStack, null);
    }

    public static void setStoredItem(ItemStack stack, int index, ItemStack storedStack,
                                     @Nullable HolderLookup.Provider registries) {
        if (index < 0 || index >= MAX_ITEM_COUNT) {
            return;
        }

        // Load-modify-save: the full list is decoded, one slot is replaced, and every slot is
        // rewritten.
        final List<ItemStack> items = getStoredItems(stack, registries);

        // The duplicate check skips the target slot itself, so rewriting the item a slot already
        // holds is allowed, but the same item going into a second slot is ignored without notice.
        // Empty stacks bypass the check, so clearing always proceeds.
        if (!storedStack.isEmpty() && containsStoredItem(items, index, storedStack)) {
            return;
        }

        // Pads with EMPTY so the target index exists. For example, index 3 on a 1-entry list
        // appends three empties before setting slot 3.
        while (items.size() <= index) {
            items.add(ItemStack.EMPTY);
        }

        final ItemStack copy = storedStack.copy();
        // Stores a one-count copy so the caller's stack is left unchanged and templates carry no
        // quantity; an empty input gets count 0.
        copy.setCount(copy.isEmpty() ? 0 : 1);
        items.set(index, copy);
        saveStoredItems(stack, items, registries);
    }

    public static boolean containsStoredItem(ItemStack stack, int exceptIndex, ItemStack storedStack) {
        return containsStoredItem(getStoredItems(stack), exceptIndex, storedStack);
    }

    public static boolean containsStoredItem(ItemStack stack, int exceptIndex, ItemStack storedStack,
                                             HolderLookup.Provider registries) {
        return containsStoredItem(getStoredItems(stack, registries), exceptIndex, storedStack);
    }

    /**
     * Compares item and components but ignores count, so a one-count template matches a stack of
     * any size of the same item.
     */
    private static boolean containsStoredItem(List<ItemStack> items, int exceptIndex, ItemStack storedStack) {
        if (storedStack.isEmpty()) {
            return false;
        }

        for (int i = 0; i < items.size() && i < MAX_ITEM_COUNT; i++) {
            if (i != exceptIndex && ItemStack.isSameItemSameComponents(items.get(i), storedStack)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes EMPTY into the slot, which keeps it as an empty entry instead of shifting later slots
     * down.
     */
    public static void clearStoredItem(ItemStack stack, int index) {
        setStoredItem(stack, index, ItemStack.EMPTY);
    }

    /**
     * Counts filled slots straight from the raw list without decoding stacks, treating an entry as
     * filled when its "Stack" compound is non-empty.
     */
    public static int getStoredItemCount(ItemStack stack) {
        final CompoundTag tag = ItemDataHelper.getTag(stack);

        if (tag == null) {
            return 0;
        }

        final ListTag list = tag.getList(ITEM_LIST_TAG, Tag.TAG_COMPOUND);
        int count = 0;

        for (int i = 0; i < list.size() && i < MAX_ITEM_COUNT; i++) {
            final CompoundTag entry = list.getCompound(i);
            final CompoundTag nbt = entry.getCompound(STACK_TAG);
            if (!nbt.isEmpty()) {
                count++;
            }
        }

        return count;
    }

    private static void saveStoredItems(ItemStack stack, List<ItemStack> items,
                                        @Nullable HolderLookup.Provider registries) {
        final ListTag list = new ListTag();

        // Writes one entry per slot and leaves out "Stack" for empty slots, so slots after a
        // cleared one keep their positions.
        for (int i = 0; i < items.size() && i < MAX_ITEM_COUNT; i++) {
            final ItemStack stored = items.get(i);
            final CompoundTag entry = new CompoundTag();

            if (!stored.isEmpty()) {
                final CompoundTag nbt = registries == null
                    ? ItemDataHelper.saveStack(stored)
                    : ItemDataHelper.saveStack(stored, registries);
                entry.put(STACK_TAG, nbt);
            }

            list.add(entry);
        }

        // Replaces only the "Items" key in one update; the whitelist flag is left as it was.
        ItemDataHelper.update(stack, tag -> tag.put(ITEM_LIST_TAG, list));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);

        // Only the registered item continues; any other stack of this class passes and does
        // nothing.
        if (!stack.is(ModItems.ITEM_MEMORY.get())) {
            return InteractionResultHolder.pass(stack);
        }

        // The menu opens only on the server, and the hand enum is written into the open-menu
        // buffer with it.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new Provider(hand), buffer -> buffer.writeEnum(hand));
        }

        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint appears once at least one slot is filled.
        return getStoredItemCount(stack) > 0;
    }

    /**
     * 补充说明：遮罩列表物品在鼠标悬停时显示可存入物品数量。
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The filled count and the cap are translation arguments, e.g. 3 and 10.
        tooltip.add(Component.translatable("tooltip.oblelix.item_memory.capacity",
                getStoredItemCount(stack), MAX_ITEM_COUNT)
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable(isWhitelist(stack)
                ? "tooltip.oblelix.item_memory.whitelist"
                : "tooltip.oblelix.item_memory.blacklist")
            .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Remembers which hand opened the screen and passes it to ItemMemoryMenu with the container
     * id.
     */
    private record Provider(InteractionHand hand) implements MenuProvider {

        @Override
        public Component getDisplayName() {
            return Component.translatable("screen.oblelix.item_memory");
        }

        @Override
        public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
            return new ItemMemoryMenu(containerId, inventory, hand);
        }
    }
}
