/*
 * Container menu bound to a compact block's block entity at one position. It adds no slots and
 * keeps only the block entity and a level access for its validity check.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

public class CompactBlockMenu extends AbstractContainerMenu {
	private final CompactBlockBlockEntity storage;
	private final ContainerLevelAccess access;

	/**
	 * Client-side constructor: it reads the block position from the open buffer and looks up the
	 * block entity in the client level, getting null if none is there.
	 */
	public CompactBlockMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
		this(containerId, inventory, buffer.readBlockPos());
	}

	private CompactBlockMenu(int containerId, Inventory inventory, BlockPos pos) {
		this(containerId, inventory, getStorage(inventory, pos), pos);
	}

	public CompactBlockMenu(int containerId, Inventory inventory, CompactBlockBlockEntity storage, BlockPos pos) {
		super(ModMenus.COMPACT_BLOCK.get(), containerId);
		this.storage = storage;
		this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
	}

	private static CompactBlockBlockEntity getStorage(Inventory inventory, BlockPos pos) {
		return inventory.player.level().getBlockEntity(pos) instanceof CompactBlockBlockEntity storage ? storage : null;
	}

	public CompactBlockBlockEntity getStorage() {
		return this.storage;
	}

	/**
	 * Closes the menu when the block entity was missing, when the block is no longer a compact
	 * block, or when the player is more than 8 blocks from its centre (squared distance 64).
	 */
	@Override
	public boolean stillValid(Player player) {
		return this.storage != null && this.access.evaluate((level, pos) ->
				level.getBlockState(pos).is(ModBlocks.COMPACT_BLOCK.get())
						&& player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0,
				false);
	}

	/**
	 * With no slots, shift-clicking never moves anything.
	 */
	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		return ItemStack.EMPTY;
	}
}
