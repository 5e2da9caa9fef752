/*
 * A villager-staffed machine that trades gold for random barter items. On each server tick, a
 * running cooldown first counts down. At zero, the machine takes one gold ingot from slots 1 to 3,
 * rolls an output, and stores it in the first of slots 4 to 21 that can hold the whole stack. It
 * then restarts the 120-tick cooldown. If there is no gold or no room, nothing is consumed, and it
 * tries again with a fresh roll on the next tick. The ContainerData exposes the cooldown and
 * WORK_TIME so the menu can show progress.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PiglinHouseBlockEntity extends AbstractMachineHouseBlockEntity {
	public static final int GOLD_SLOT_START = 1;
	public static final int GOLD_SLOT_COUNT = 3;
	public static final int OUTPUT_SLOT_START = 4;
	public static final int OUTPUT_SLOT_COUNT = 18;
	/**
	 * This is slot 0 plus 3 gold slots plus 18 output slots.
	 */
	public static final int SLOT_COUNT = 22;
	private static final int WORK_TIME = 120;

	private int cooldown;
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				case 0 -> cooldown;
				case 1 -> WORK_TIME;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			if (index == 0) {
				// Menu writes are clamped to the range 0 to WORK_TIME.
				cooldown = Math.max(0, Math.min(WORK_TIME, value));
			}
		}

		@Override
		public int getCount() {
			return 2;
		}
	};

	public PiglinHouseBlockEntity(BlockPos pos, BlockState blockState) {
		super(ModBlockEntities.PIGLIN_HOUSE.get(), MachineHouseType.PIGLIN, pos, blockState, SLOT_COUNT);
	}

	public ContainerData getData() {
		return data;
	}

	public static void tick(Level level, BlockPos pos, BlockState state, PiglinHouseBlockEntity be) {
		if (level.isClientSide || !be.hasVillager()) {
			return;
		}
		// A trade happens as soon as gold and room exist, and the wait comes after it.
		if (be.cooldown > 0) {
			be.cooldown--;
			be.setChanged();
			return;
		}

		int goldSlot = be.findGoldSlot();
		if (goldSlot < 0) {
			return;
		}
		ItemStack barter = be.createBarterOutput(level.getRandom());
		int outputSlot = be.findOutputSlot(barter);
		if (outputSlot < 0) {
			return;
		}

		// Gold is removed only after an output slot has been confirmed.
		be.items.get(goldSlot).shrink(1);
		be.addOutput(outputSlot, barter);
		be.cooldown = WORK_TIME;
		be.setChanged();
	}

	private int findGoldSlot() {
		for (int i = GOLD_SLOT_START; i < OUTPUT_SLOT_START; i++) {
			if (items.get(i).is(Items.GOLD_INGOT)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The roll is 0 to 99, so the thresholds give these chances: 10% each for the first seven
	 * outcomes, 8% each for spectral arrows and blackstone, 6% gravel, 5% nether brick and 3%
	 * potion. Since nextInt(n) returns 0 to n-1, counts fall in ranges such as 2 to 4 pearls; for
	 * example, a roll of 83 gives 4 to 12 blackstone.
	 */
	private ItemStack createBarterOutput(RandomSource random) {
		int roll = random.nextInt(100);
		if (roll < 10) {
			return new ItemStack(Items.ENDER_PEARL, 2 + random.nextInt(3));
		}
		if (roll < 20) {
			return new ItemStack(Items.STRING, 3 + random.nextInt(7));
		}
		if (roll < 30) {
			return new ItemStack(Items.QUARTZ, 5 + random.nextInt(8));
		}
		if (roll < 40) {
			return new ItemStack(Items.OBSIDIAN);
		}
		if (roll < 50) {
			return new ItemStack(Items.CRYING_OBSIDIAN);
		}
		if (roll < 60) {
			return new ItemStack(Items.FIRE_CHARGE);
		}
		if (roll < 70) {
			return new ItemStack(Items.SOUL_SAND, 2 + random.nextInt(5));
		}
		if (roll < 78) {
			return new ItemStack(Items.SPECTRAL_ARROW, 6 + random.nextInt(7));
		}
		if (roll < 86) {
			return new ItemStack(Items.BLACKSTONE, 4 + random.nextInt(9));
		}
		if (roll < 92) {
			return new ItemStack(Items.GRAVEL, 6 + random.nextInt(7));
		}
		if (roll < 97) {
			return new ItemStack(Items.NETHER_BRICK, 2 + random.nextInt(5));
		}
		return new ItemStack(Items.POTION);
	}

	private int findOutputSlot(ItemStack output) {
		for (int i = OUTPUT_SLOT_START; i < SLOT_COUNT; i++) {
			ItemStack stack = items.get(i);
			// && binds tighter than ||, so a partly filled slot qualifies only if the whole output
			// fits. For example, 60 quartz plus 8 exceeds 64, so the search moves on and no
			// partial merge occurs.
			if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, output) && stack.getCount() + output.getCount() <= stack.getMaxStackSize()) {
				return i;
			}
		}
		return -1;
	}

	private void addOutput(int slot, ItemStack output) {
		ItemStack stack = items.get(slot);
		if (stack.isEmpty()) {
			// An empty slot takes the rolled stack object itself.
			items.set(slot, output);
		} else {
			stack.grow(output.getCount());
		}
	}

	@Override
	protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
		return slot >= GOLD_SLOT_START && slot < OUTPUT_SLOT_START && stack.is(Items.GOLD_INGOT);
	}

	@Override
	protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
		// Automation can extract only from the output slots.
		return slot >= OUTPUT_SLOT_START && slot < SLOT_COUNT;
	}

	@Override
	protected void saveMachineData(CompoundTag tag) {
		tag.putInt("Cooldown", cooldown);
	}

	@Override
	protected void loadMachineData(CompoundTag tag) {
		// Saved values are clamped on load, the same way as menu writes.
		cooldown = Math.max(0, Math.min(WORK_TIME, tag.getInt("Cooldown")));
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return MachineHouseMenu.piglin(id, inventory, this, worldPosition);
	}
}
