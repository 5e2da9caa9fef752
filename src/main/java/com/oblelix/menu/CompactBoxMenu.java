/*
 * Menu for a compact box held in one hand. Slot 0 takes a sample item, and each change to it calls
 * tryRegister, which offers the sample to CompactBoxItem.registerOrInsert and empties the slot
 * once that succeeds. Slot 1 shows the box's stored item, capped at one stack, and extracts from
 * the box when items are taken. Slots 2 to 37 are the player's inventory. The box is read from the
 * hand on each access, so the menu closes when the box leaves that hand.
 */
package com.oblelix.menu;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CompactBoxMenu extends AbstractContainerMenu {
	private static final int BOX_SLOT_X = 26;
	private static final int BOX_SLOT_Y = 32;
	private static final int EXTRACT_SLOT_X = 134;
	private static final int EXTRACT_SLOT_Y = 32;
	private static final int PLAYER_INVENTORY_X = 8;
	private static final int PLAYER_INVENTORY_Y = 84;
	private static final int HOTBAR_Y = 142;

	private final Inventory playerInventory;
	private final InteractionHand hand;
	/**
	 * Clearing the slot inside tryRegister fires setChanged again; the now empty sample stops the
	 * recursion.
	 */
	private final SimpleContainer registerContainer = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			CompactBoxMenu.this.tryRegister();
		}
	};

	public CompactBoxMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
		this(containerId, inventory, buffer.readEnum(InteractionHand.class));
	}

	public CompactBoxMenu(int containerId, Inventory inventory, InteractionHand hand) {
		super(ModMenus.COMPACT_BOX.get(), containerId);
		this.playerInventory = inventory;
		this.hand = hand;

		this.addSlot(new Slot(registerContainer, 0, BOX_SLOT_X, BOX_SLOT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return CompactBoxItem.canStore(CompactBoxMenu.this.getBoxStack(), stack);
			}
		});

		// Shows the stored item and extracts directly from the box
		this.addSlot(new Slot(new SimpleContainer(1), 0, EXTRACT_SLOT_X, EXTRACT_SLOT_Y) {
			@Override
			public boolean mayPlace(ItemStack stack) {
				return false;
			}

			@Override
			public boolean mayPickup(Player player) {
				return CompactBoxItem.getStoredCount(CompactBoxMenu.this.getBoxStack()) > 0L;
			}

			@Override
			public boolean allowModification(Player player) {
				return this.mayPickup(player);
			}

			@Override
			public boolean hasItem() {
				return !this.getItem().isEmpty();
			}

			// Builds a fresh copy on each call. With 200 stored and a max stack size of 64 it
			// shows 64, and an unregistered or empty box shows nothing. Changing this copy does
			// not touch the box, so quickMoveStack lowers the stored count itself.
			@Override
			public ItemStack getItem() {
				ItemStack box = CompactBoxMenu.this.getBoxStack();
				if (!CompactBoxItem.isRegistered(box) || CompactBoxItem.getStoredCount(box) <= 0L) {
					return ItemStack.EMPTY;
				}
				ItemStack stored = CompactBoxItem.getStoredItem(box);
				return stored.copyWithCount((int) Math.min(stored.getMaxStackSize(), CompactBoxItem.getStoredCount(box)));
			}

			// Removal calls CompactBoxItem.extract with the requested amount instead of splitting
			// the displayed copy.
			@Override
			public ItemStack remove(int amount) {
				return CompactBoxItem.extract(CompactBoxMenu.this.getBoxStack(), amount);
			}
		});

		// Main inventory indices 9 to 35 become menu slots 2 to 28, and hotbar indices 0 to 8
		// follow as 29 to 37.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				this.addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + row * 18));
			}
		}

		for (int column = 0; column < 9; column++) {
			this.addSlot(new Slot(inventory, column, PLAYER_INVENTORY_X + column * 18, HOTBAR_Y));
		}
	}

	/**
	 * Returns EMPTY when the hand holds anything but a compact box, and stillValid closes the menu
	 * on that.
	 */
	public ItemStack getBoxStack() {
		ItemStack stack = this.playerInventory.player.getItemInHand(this.hand);
		return stack.is(ModItems.COMPACT_BOX.get()) ? stack : ItemStack.EMPTY;
	}

	private void tryRegister() {
		ItemStack sample = this.registerContainer.getItem(0);
		if (!sample.isEmpty() && CompactBoxItem.registerOrInsert(this.getBoxStack(), sample)) {
			this.registerContainer.setItem(0, ItemStack.EMPTY);
		}
	}

	@Override
	public boolean stillValid(Player player) {
		return !this.getBoxStack().isEmpty();
	}

	/**
	 * Gives any sample left in the register slot back to the player when the menu closes.
	 */
	@Override
	public void removed(Player player) {
		super.removed(player);
		this.clearContainer(player, this.registerContainer);
	}

	/**
	 * Shift-clicking slot 0 moves the sample into the player slots, filling from the last slot
	 * back. Slot 1 moves the displayed copy and then lowers the stored count by the amount that
	 * left: with 200 stored and room for 40, 40 move, 24 of the 64 remain and 160 stay stored.
	 * Items in a player slot are offered to registerOrInsert, and a refusal ends the move.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		Slot slot = this.slots.get(index);
		if (slot == null || !slot.hasItem()) {
			return ItemStack.EMPTY;
		}

		ItemStack stack = slot.getItem();
		ItemStack copy = stack.copy();
		if (index == 0) {
			if (this.registerContainer.getItem(0).isEmpty() || !this.moveItemStackTo(stack, 2, this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
		} else if (index == 1) {
			if (!this.moveItemStackTo(stack, 2, this.slots.size(), true)) {
				return ItemStack.EMPTY;
			}
			int moved = copy.getCount() - stack.getCount();
			if (moved > 0) {
				CompactBoxItem.addStoredCount(this.getBoxStack(), -moved);
			}
		} else if (!CompactBoxItem.registerOrInsert(this.getBoxStack(), stack)) {
			return ItemStack.EMPTY;
		}

		if (stack.isEmpty()) {
			slot.set(ItemStack.EMPTY);
		} else {
			slot.setChanged();
		}
		return copy;
	}
}
