package com.oblelix.item;

import com.oblelix.menu.HouseLinkerMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Holds up to ten memories (coordinate memories or direct workstation items) that its menu edits
 * and that RemoteHouseAccess opens from afar. The linker is addressed by its player inventory
 * index, so menus and packets find it again without holding the stack.
 */
public class HouseLinkerItem extends Item {
    public static final int MEMORY_COUNT = 10;
    private static final String MEMORIES_TAG = "Memories";
    private static final String SELECTED_REMOTE_SLOT_TAG = "SelectedRemoteSlot";

    public HouseLinkerItem(Properties properties) {
        super(properties);
    }

    /**
     * The held hand as a player inventory index: the selected hotbar slot or the offhand slot.
     */
    public static int inventorySlot(Inventory inventory, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND;
    }

    /**
     * The first inventory index holding a linker: the selected slot, then the offhand, then the
     * rest in order. -1 when there is none.
     */
    public static int findInventorySlot(Inventory inventory) {
        if (isLinker(inventory.getItem(inventory.selected))) {
            return inventory.selected;
        }
        if (isLinker(inventory.getItem(Inventory.SLOT_OFFHAND))) {
            return Inventory.SLOT_OFFHAND;
        }
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (isLinker(inventory.getItem(slot))) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * The live linker stack at that index, or EMPTY when the index is out of range or holds no
     * linker.
     */
    public static ItemStack getLinker(Inventory inventory, int slot) {
        if (slot < 0 || slot >= inventory.getContainerSize()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.getItem(slot);
        return isLinker(stack) ? stack : ItemStack.EMPTY;
    }

    private static boolean isLinker(ItemStack stack) {
        return stack.is(ModItems.HOUSE_LINKER.get());
    }

    /**
     * A new list of exactly ten entries; empty positions are EMPTY. Changing it does not change the
     * linker until saveStoredMemories.
     */
    public static List<ItemStack> getStoredMemories(ItemStack linker) {
        List<ItemStack> memories = new ArrayList<>(MEMORY_COUNT);
        CompoundTag tag = ItemDataHelper.getTag(linker);
        ListTag list = tag == null ? new ListTag() : tag.getList(MEMORIES_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < MEMORY_COUNT; i++) {
            memories.add(i < list.size() ? ItemDataHelper.loadStack(list.getCompound(i)) : ItemStack.EMPTY);
        }
        return memories;
    }

    /**
     * Keeps positions: an empty entry is saved as an empty compound. Entries past ten are dropped.
     */
    public static void saveStoredMemories(ItemStack linker, List<ItemStack> memories) {
        if (linker.isEmpty()) {
            return;
        }
        ListTag list = new ListTag();
        for (int i = 0; i < memories.size() && i < MEMORY_COUNT; i++) {
            list.add(ItemDataHelper.saveStack(memories.get(i)));
        }
        ItemDataHelper.update(linker, tag -> tag.put(MEMORIES_TAG, list));
    }

    /**
     * -1 when no memory was opened yet.
     */
    public static int getSelectedRemoteSlot(ItemStack linker) {
        CompoundTag tag = ItemDataHelper.getTag(linker);
        return tag == null || !tag.contains(SELECTED_REMOTE_SLOT_TAG) ? -1 : tag.getInt(SELECTED_REMOTE_SLOT_TAG);
    }

    public static void setSelectedRemoteSlot(ItemStack linker, int slot) {
        ItemDataHelper.update(linker, tag -> tag.putInt(SELECTED_REMOTE_SLOT_TAG, slot));
    }

    /**
     * Opens the linker's own menu; the client menu reads the inventory index back.
     */
    public static void openMenu(ServerPlayer player, int inventorySlot) {
        if (getLinker(player.getInventory(), inventorySlot).isEmpty()) {
            return;
        }
        player.openMenu(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new HouseLinkerMenu(containerId, inventory, inventorySlot),
                Component.translatable("screen.oblelix.house_linker")
        ), buffer -> buffer.writeVarInt(inventorySlot));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            openMenu(serverPlayer, inventorySlot(player.getInventory(), hand));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
