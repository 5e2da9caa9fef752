/*
 * Shows the held house item's residents as menu slots and writes every change straight back into
 * that item. The constructor reads the house once for its capacity and resident stacks. After
 * that, each change to the residents container calls saveResidents, which rewrites the house. Each
 * save, and each stillValid check, looks up the hand again, so the menu closes and saving stops
 * once the hand no longer holds a house.
 */
package com.oblelix.menu;

import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;
import com.oblelix.util.ObleLixData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The held villager house's residents as slots: three rows of nine, of which the house level
 * unlocks nine per level. Every change is written straight back into the held house item.
 * Menu slots 0-26 are residents and 27-62 the player inventory.
 */
public class ObleLixMenu extends AbstractContainerMenu {
    /**
     * Sized for a fully levelled house, so the slot layout is the same at every level and only
     * capacity decides which slots can be used.
     */
    public static final int RESIDENT_SLOT_COUNT = ObleLixData.MAX_LEVEL * ObleLixData.PER_LEVEL_CAPACITY;

    private final Player player;
    private final InteractionHand hand;
    /**
     * Fixed when the menu opens, and 0 when there is no house, which makes every resident slot
     * inactive and unable to take items.
     */
    private final int capacity;
    /**
     * Slot edits call setChanged on the container, so this override makes every edit rewrite the
     * held house.
     */
    private final SimpleContainer residents = new SimpleContainer(RESIDENT_SLOT_COUNT) {
        @Override
        public void setChanged() {
            super.setChanged();
            saveResidents();
        }
    };

    /**
     * Client side: the buffer holds the hand the house is held in.
     */
    public ObleLixMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readEnum(InteractionHand.class));
    }

    public ObleLixMenu(int containerId, Inventory inventory, InteractionHand hand) {
        super(ModMenus.VILLAGER_HOUSE.get(), containerId);
        this.player = inventory.player;
        this.hand = hand;
        ItemStack house = getHouseStack();
        this.capacity = house.isEmpty() ? 0 : ObleLixData.getCapacity(house);
        if (!house.isEmpty()) {
            // The loop below reads one stack per slot, so the returned array must hold at least
            // RESIDENT_SLOT_COUNT entries.
            ItemStack[] stacks = ObleLixData.toResidentStacks(house, RESIDENT_SLOT_COUNT);
            for (int i = 0; i < RESIDENT_SLOT_COUNT; i++) {
                // Filled directly, so loading does not write the house back.
                residents.getItems().set(i, stacks[i]);
            }
        }

        for (int i = 0; i < RESIDENT_SLOT_COUNT; i++) {
            // Slot i sits at column i % 9 and row i / 9. For example, i = 10 is drawn at (26, 36).
            addSlot(new ResidentSlot(residents, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar slot holding the house cannot be touched while its menu is open.
            boolean heldHouse = hand == InteractionHand.MAIN_HAND && col == inventory.selected;
            // Stops the house stack from being moved away, which would make getHouseStack empty
            // and end the menu.
            addSlot(heldHouse ? new LockedSlot(inventory, col, 8 + col * 18, 142) : new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    public ItemStack getHouseStack() {
        ItemStack stack = player.getItemInHand(hand);
        return stack.is(ModItems.VILLAGER_HOUSE.get()) ? stack : ItemStack.EMPTY;
    }

    private static boolean isResidentStack(ItemStack stack) {
        // A packed villager without villager data is not accepted as a resident.
        return stack.is(ModItems.PACKED_VILLAGER.get()) && PackedVillagerItem.getVillagerData(stack) != null;
    }

    /**
     * Skipped when the hand no longer holds a house, so later edits are lost rather than written
     * into some other stack.
     */
    private void saveResidents() {
        ItemStack house = getHouseStack();
        if (house.isEmpty()) {
            return;
        }
        ItemStack[] stacks = new ItemStack[RESIDENT_SLOT_COUNT];
        for (int i = 0; i < RESIDENT_SLOT_COUNT; i++) {
            stacks[i] = residents.getItem(i);
        }
        // All slots are written, including those beyond capacity.
        ObleLixData.writeFromResidentStacks(house, stacks);
    }

    @Override
    public boolean stillValid(Player player) {
        return !getHouseStack().isEmpty();
    }

    /**
     * Residents go to the player inventory; packed villagers from the inventory go into the first
     * free resident slot.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stackInSlot = slot.getItem();
        ItemStack copied = stackInSlot.copy();
        if (index < RESIDENT_SLOT_COUNT) {
            // Moves in reverse from the last slot, so the hotbar fills before the main inventory.
            if (!moveItemStackTo(stackInSlot, RESIDENT_SLOT_COUNT, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!isResidentStack(stackInSlot) || !moveItemStackTo(stackInSlot, 0, capacity, false)) {
            return ItemStack.EMPTY;
        }
        if (stackInSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            // For a resident slot this also reaches the container's setChanged, which saves the
            // house.
            slot.setChanged();
        }
        return copied;
    }

    private class ResidentSlot extends Slot {
        ResidentSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Both conditions must hold. Slots at or beyond capacity reject items even if the
            // stack is a valid resident.
            return getContainerSlot() < capacity && isResidentStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            // Each resident slot holds one villager.
            return 1;
        }

        @Override
        public boolean isActive() {
            // Inactive slots beyond the current capacity cannot be seen or clicked.
            return getContainerSlot() < capacity;
        }
    }

    private static class LockedSlot extends Slot {
        LockedSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }
    }
}
