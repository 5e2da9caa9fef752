/*
 * A villager-staffed block entity that checks, on each server tick, whether the position in front
 * of its facing matches a filter in the memory slot, and drives a redstone output from the result.
 * tick computes the match and picks the output by mode. Constant mode mirrors the match, or its
 * inverse. Pulse mode turns the output on for 10 ticks each time the match flips; inverted pulse
 * mode instead turns it off for 10 ticks. The toggles recompute this state at once, the
 * ContainerData mirrors the three flags for the menu, and save and load persist every field,
 * including the pulse countdown.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.item.ItemMemoryItem;
import com.oblelix.item.MobMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class ObserverHouseBlockEntity extends AbstractMachineHouseBlockEntity {
	/**
	 * The filter slot; canPlaceItem passes every other slot to the parent class.
	 */
	public static final int MEMORY_SLOT = 1;
	public static final int SLOT_COUNT = 2;
	public static final int MODE_BUTTON = 820;
	public static final int INVERT_BUTTON = 821;

	private static final int PULSE_TICKS = 10;

	/**
	 * Starts true, and loadMachineData keeps it true when the saved tag lacks the key.
	 */
	private boolean constantMode = true;
	private boolean inverted;
	/**
	 * The previous tick's match result; pulse mode compares against it to detect a flip.
	 */
	private boolean lastMatched;
	/**
	 * Ticks left in the current pulse; it is only nonzero in pulse mode.
	 */
	private int pulseTicks;
	private boolean outputPowered;

	/**
	 * Indices 0 to 2 carry the mode, invert and output flags as 1 or 0. set writes the fields
	 * directly, without resetting pulse state or notifying neighbours.
	 */
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				case 0 -> constantMode ? 1 : 0;
				case 1 -> inverted ? 1 : 0;
				case 2 -> outputPowered ? 1 : 0;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			switch (index) {
				case 0 -> constantMode = value != 0;
				case 1 -> inverted = value != 0;
				case 2 -> outputPowered = value != 0;
				default -> {
				}
			}
		}

		@Override
		public int getCount() {
			return 3;
		}
	};

	public ObserverHouseBlockEntity(BlockPos pos, BlockState blockState) {
		super(ModBlockEntities.OBSERVER_HOUSE.get(), MachineHouseType.OBSERVER, pos, blockState, SLOT_COUNT);
	}

	public static void tick(Level level, BlockPos pos, BlockState state, ObserverHouseBlockEntity be) {
		if (level.isClientSide) {
			return;
		}

		boolean hasVillager = be.hasVillager();
		// With no villager, the front is never inspected and the match counts as false.
		boolean matched = hasVillager && be.matchesFrontBlock();
		boolean previousOutput = be.outputPowered;

		if (!hasVillager) {
			be.outputPowered = false;
			be.pulseTicks = 0;
		} else if (be.constantMode) {
			be.outputPowered = be.inverted ? !matched : matched;
			be.pulseTicks = 0;
		} else if (be.inverted) {
			// Inverted pulse: the output stays on, and a flip sets 10, so the output is off on
			// that tick and the next 9, then comes back on.
			if (matched != be.lastMatched) {
				be.pulseTicks = PULSE_TICKS;
			}
			be.outputPowered = true;
			if (be.pulseTicks > 0) {
				be.outputPowered = false;
				be.pulseTicks--;
			}
		} else {
			// Plain pulse: a flip sets 10, and the output is on while the countdown reads 10 down
			// to 1, which is exactly 10 ticks.
			if (matched != be.lastMatched) {
				be.pulseTicks = PULSE_TICKS;
			}
			be.outputPowered = be.pulseTicks > 0;
			if (be.pulseTicks > 0) {
				be.pulseTicks--;
			}
		}

		// Recorded after the mode branches so the next tick compares against this tick's result.
		be.lastMatched = matched;

		// Neighbours are notified only when the output actually changes, not on every tick.
		if (previousOutput != be.outputPowered) {
			be.setChanged();
			be.updateRedstoneNeighbors();
		}
	}

	public ContainerData getData() {
		return data;
	}

	public boolean shouldOutputSignal() {
		return outputPowered;
	}

	public void toggleMode() {
		constantMode = !constantMode;
		resetPulseState();
	}

	public void toggleInvert() {
		inverted = !inverted;
		resetPulseState();
	}

	/**
	 * Seeds lastMatched with the current match so that the next tick sees no spurious flip after a
	 * toggle. When idle, pulse mode outputs on only when inverted and a villager is present.
	 */
	private void resetPulseState() {
		boolean hasVillager = hasVillager();
		boolean matched = hasVillager && matchesFrontBlock();
		lastMatched = matched;
		pulseTicks = 0;
		outputPowered = hasVillager && (inverted ? !matched : matched);
		if (!constantMode) {
			if (inverted) {
				outputPowered = hasVillager;
			} else {
				outputPowered = false;
			}
		}
		setChanged();
		updateRedstoneNeighbors();
	}

	/**
	 * Mob memory: true if any living entity inside the front block's box, grown by 0.05, satisfies
	 * the stored mob. Otherwise air never matches, and an empty slot matches any non-air block.
	 * Item memory tests the block's item against its list as a whitelist or blacklist. Any other
	 * stack must equal the block's item, including components.
	 */
	private boolean matchesFrontBlock() {
		if (level == null) {
			return false;
		}
		Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
		BlockPos frontPos = worldPosition.relative(facing);
		ItemStack memory = items.get(MEMORY_SLOT);
		if (memory.is(ModItems.MOB_MEMORY.get())) {
			return MobMemoryItem.hasMob(memory) && level.getEntitiesOfClass(LivingEntity.class, new AABB(frontPos).inflate(0.05),
					entity -> MobMemoryItem.matches(memory, entity)).size() > 0;
		}

		BlockState frontState = level.getBlockState(frontPos);
		if (frontState.isAir()) {
			return false;
		}
		if (memory.isEmpty()) {
			return true;
		}

		ItemStack frontStack = new ItemStack(frontState.getBlock().asItem());
		// A block without an item form yields an empty stack, so it can never match.
		if (frontStack.isEmpty()) {
			return false;
		}

		if (memory.is(ModItems.ITEM_MEMORY.get())) {
			boolean contains = ItemMemoryItem.getStoredItems(memory, level.registryAccess()).stream()
					.anyMatch(stored -> !stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, frontStack));
			return ItemMemoryItem.isWhitelist(memory) ? contains : !contains;
		}
		return ItemStack.isSameItemSameComponents(memory, frontStack);
	}

	private void updateRedstoneNeighbors() {
		if (level != null) {
			// Updates the direct neighbours and then the comparator-style output listeners, so
			// both see the new signal.
			level.updateNeighborsAt(worldPosition, getBlockState().getBlock());
			level.updateNeighbourForOutputSignal(worldPosition, getBlockState().getBlock());
		}
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		return slot == MEMORY_SLOT ? isMemoryStack(stack) : super.canPlaceItem(slot, stack);
	}

	@Override
	protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
		// Automation may insert only into the memory slot, and only accepted filter stacks.
		return slot == MEMORY_SLOT && isMemoryStack(stack);
	}

	/**
	 * Because && binds tighter than ||, a mob memory needs a stored mob, while an item memory or
	 * any block item is always accepted.
	 */
	public static boolean isMemoryStack(ItemStack stack) {
		return stack.is(ModItems.ITEM_MEMORY.get()) || stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack)
				|| stack.getItem() instanceof BlockItem;
	}

	@Override
	protected void saveMachineData(CompoundTag tag) {
		tag.putBoolean("ConstantMode", constantMode);
		tag.putBoolean("Inverted", inverted);
		tag.putBoolean("LastMatched", lastMatched);
		tag.putInt("PulseTicks", pulseTicks);
		tag.putBoolean("OutputPowered", outputPowered);
	}

	@Override
	protected void loadMachineData(CompoundTag tag) {
		// A missing key loads as constant mode, which matches the field default.
		constantMode = !tag.contains("ConstantMode") || tag.getBoolean("ConstantMode");
		inverted = tag.getBoolean("Inverted");
		lastMatched = tag.getBoolean("LastMatched");
		pulseTicks = tag.getInt("PulseTicks");
		outputPowered = tag.getBoolean("OutputPowered");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
		return MachineHouseMenu.observer(id, inventory, this, worldPosition);
	}
}
