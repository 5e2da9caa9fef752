package com.oblelix.menu;

import com.oblelix.item.ItemMemoryItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Edits the held item memory: its ten templates and its whitelist flag. The templates are not
 * slots; ItemMemoryScreen draws them and sends every edit with ItemMemoryUpdatePacket, and both
 * sides write it into the held stack. Menu slots 0-35 are the player inventory.
 */
public class ItemMemoryMenu extends AbstractContainerMenu {
    private final Player player;
    private final InteractionHand hand;

    /**
     * Client side: the buffer holds the hand the memory is held in.
     */
    public ItemMemoryMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readEnum(InteractionHand.class));
    }

    public ItemMemoryMenu(int containerId, Inventory inventory, InteractionHand hand) {
        super(ModMenus.ITEM_MEMORY.get(), containerId);
        this.player = inventory.player;
        this.hand = hand;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    /**
     * The live held stack, or EMPTY once the hand no longer holds an item memory.
     */
    private ItemStack getMemoryStack() {
        ItemStack stack = player.getItemInHand(hand);
        return stack.is(ModItems.ITEM_MEMORY.get()) ? stack : ItemStack.EMPTY;
    }

    public ItemStack getStoredItem(int index) {
        ItemStack memory = getMemoryStack();
        return memory.isEmpty() ? ItemStack.EMPTY : ItemMemoryItem.getStoredItem(memory, index, player.level().registryAccess());
    }

    /**
     * A template already stored in another slot is refused, as ItemMemoryItem does.
     */
    public void setStoredItem(int index, ItemStack stack) {
        ItemStack memory = getMemoryStack();
        if (!memory.isEmpty()) {
            ItemMemoryItem.setStoredItem(memory, index, stack, player.level().registryAccess());
        }
    }

    /**
     * True when another slot than exceptIndex (-1 for none) already holds the same item and
     * components.
     */
    public boolean containsStoredItem(int exceptIndex, ItemStack stack) {
        ItemStack memory = getMemoryStack();
        return !memory.isEmpty() && ItemMemoryItem.containsStoredItem(memory, exceptIndex, stack, player.level().registryAccess());
    }

    public boolean isWhitelist() {
        return ItemMemoryItem.isWhitelist(getMemoryStack());
    }

    public void toggleListMode() {
        ItemStack memory = getMemoryStack();
        if (!memory.isEmpty()) {
            ItemMemoryItem.toggleListMode(memory);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return !getMemoryStack().isEmpty();
    }

    /**
     * Shift-clicks register templates in the screen instead, so nothing moves here.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
