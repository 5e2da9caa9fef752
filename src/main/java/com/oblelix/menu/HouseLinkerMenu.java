/*
 * Edits the memories stored on a house linker item held in a given player inventory slot. On open,
 * the stored stacks are copied into a local SimpleContainer. Every change to that container, and
 * closing the menu, writes them back onto the linker stack. Each memory slot takes one item, and a
 * stack is accepted only if it yields a key that no other slot already holds. Pickup and hotbar
 * swaps of the linker's own inventory slot are blocked, so the stack being written to stays in
 * place.
 */
package com.oblelix.menu;

import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.RemoteHouseAccess;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class HouseLinkerMenu extends AbstractContainerMenu {
    private static final int LINKER_SLOT_X = 44;
    private static final int LINKER_SLOT_Y = 23;
    private static final int LINKER_SLOT_COLUMNS = 5;
    private static final int PLAYER_INVENTORY_X = 8;
    private static final int PLAYER_INVENTORY_Y = 84;
    private static final int HOTBAR_Y = 142;

    private final Inventory playerInventory;
    private final int linkerInventorySlot;
    /**
     * Overriding setChanged saves to the linker item on every change, not only on close.
     */
    private final SimpleContainer linkerContainer = new SimpleContainer(HouseLinkerItem.MEMORY_COUNT) {
        @Override
        public void setChanged() {
            super.setChanged();
            saveLinkerItems();
        }
    };

    /**
     * Client path: the opening buffer carries the inventory index of the linker as a VarInt.
     */
    public HouseLinkerMenu(final int containerId, final Inventory playerInventory, final FriendlyByteBuf buffer) {
        this(containerId, playerInventory, buffer.readVarInt());
    }

    public HouseLinkerMenu(final int containerId, final Inventory playerInventory, final int linkerInventorySlot) {
        super(ModMenus.HOUSE_LINKER.get(), containerId);
        this.playerInventory = playerInventory;
        this.linkerInventorySlot = linkerInventorySlot;
        // Must run after playerInventory and linkerInventorySlot are assigned, since
        // getLinkerStack reads both.
        loadLinkerItems();

        for (int slot = 0; slot < HouseLinkerItem.MEMORY_COUNT; slot++) {
            // Five columns of 18 pixels. For example, memory slot 7 is at column 2, row 1, giving
            // x 80 and y 41.
            addSlot(new CoordinateMemorySlot(
                    this.linkerContainer,
                    slot,
                    LINKER_SLOT_X + slot % LINKER_SLOT_COLUMNS * 18,
                    LINKER_SLOT_Y + slot / LINKER_SLOT_COLUMNS * 18));
        }

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(playerSlot(col + row * 9 + 9, PLAYER_INVENTORY_X + col * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.addSlot(playerSlot(col, PLAYER_INVENTORY_X + col * 18, HOTBAR_Y));
        }
    }

    private Slot playerSlot(final int index, final int x, final int y) {
        return new Slot(this.playerInventory, index, x, y) {
            @Override
            public boolean mayPickup(final Player player) {
                // Blocks picking up the linker from its own slot; every other player slot behaves
                // normally.
                return index != HouseLinkerMenu.this.linkerInventorySlot && super.mayPickup(player);
            }
        };
    }

    @Override
    public void clicked(final int slotId, final int button, final ClickType clickType, final Player player) {
        // For SWAP, button is the inventory index being swapped with (hotbar 0 to 8, or 40 for the
        // offhand). This stops number-key or offhand swaps from moving the linker.
        if (clickType == ClickType.SWAP && button == this.linkerInventorySlot) return;
        super.clicked(slotId, button, clickType, player);
    }

    public ItemStack getLinkerStack() {
        return HouseLinkerItem.getLinker(this.playerInventory, this.linkerInventorySlot);
    }

    public int getLinkerInventorySlot() {
        return this.linkerInventorySlot;
    }

    private void loadLinkerItems() {
        // Expects getStoredMemories to return at least MEMORY_COUNT entries; items.get is indexed
        // without a bounds check.
        final List<ItemStack> items = HouseLinkerItem.getStoredMemories(this.getLinkerStack());
        for (int slot = 0; slot < HouseLinkerItem.MEMORY_COUNT; slot++) {
            this.linkerContainer.setItem(slot, items.get(slot));
        }
    }

    private void saveLinkerItems() {
        final List<ItemStack> items = new ArrayList<>();
        // Writes every slot in order, empty ones included, so positions on the linker match the
        // menu layout.
        for (int slot = 0; slot < this.linkerContainer.getContainerSize(); slot++) {
            items.add(this.linkerContainer.getItem(slot));
        }
        final ItemStack linkerStack = this.getLinkerStack();
        HouseLinkerItem.saveStoredMemories(linkerStack, items);
    }

    /**
     * Refuses stacks with no key, and stacks whose key is already in another slot. The target slot
     * itself is skipped, so a slot can be refilled with an item of the same key. Two coordinate
     * memories for the same house type can never be stored together.
     */
    private boolean canPlaceCoordinateMemory(final int slot, final ItemStack stack) {
        final String targetHouseTypeKey = linkerEntryKey(stack);
        if (targetHouseTypeKey == null) return false;

        for (int i = 0; i < this.linkerContainer.getContainerSize(); i++) {
            if (i == slot) continue;
            final ItemStack stored = this.linkerContainer.getItem(i);
            if (!stored.isEmpty() && targetHouseTypeKey.equals(linkerEntryKey(stored))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key is the memory's target house type key, or "direct:" followed by the item's registry
     * id. Null marks the item as not allowed in the linker.
     */
    private static String linkerEntryKey(final ItemStack stack) {
        if (stack.is(ModItems.COORDINATE_MEMORY.get()) && CoordinateMemoryItem.hasTargetHouseType(stack)) {
            return CoordinateMemoryItem.getTargetHouseTypeKey(stack);
        }
        if (RemoteHouseAccess.isDirectVanillaMenuStack(stack)) {
            return "direct:" + BuiltInRegistries.ITEM.getKey(stack.getItem());
        }
        return null;
    }

    @Override
    public boolean stillValid(final Player player) {
        // Closes the menu once getLinker no longer returns a stack for the stored inventory slot.
        return !this.getLinkerStack().isEmpty();
    }

    @Override
    public void removed(final Player player) {
        // Saves before super.removed, so the memories are written while the linker is still in its
        // slot.
        this.saveLinkerItems();
        super.removed(player);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        final ItemStack stack = slot.getItem();
        final ItemStack copy = stack.copy();
        if (index < HouseLinkerItem.MEMORY_COUNT) {
            if (!this.moveItemStackTo(stack, HouseLinkerItem.MEMORY_COUNT, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!this.moveItemStackTo(stack, 0, HouseLinkerItem.MEMORY_COUNT, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /**
     * An inner class, so mayPlace can consult the menu's other slots through
     * canPlaceCoordinateMemory.
     */
    private class CoordinateMemorySlot extends Slot {
        private CoordinateMemorySlot(final SimpleContainer container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override public boolean mayPlace(final ItemStack stack) { return HouseLinkerMenu.this.canPlaceCoordinateMemory(this.getContainerSlot(), stack); }
        @Override public int getMaxStackSize() { return 1; }
        /**
         * Both overloads return 1, so placement and moveItemStackTo both put at most one item in a
         * slot.
         */
        @Override public int getMaxStackSize(final ItemStack stack) { return 1; }
    }
}
