/*
 * Holds the per-face settings of an item or fluid cable: each of the six faces has a mode
 * (disabled, input or output), a transfer amount and two one-item memory slots exposed as a
 * Container, plus a cable-wide connection flag. It also holds two animation lanes that describe a
 * transfer in flight. On the server, ticking hands the cable to CableNetworkRuntime, and
 * showTransfer stores what a lane should draw. Most setters go through setChanged, which on the
 * server also sends a block update, so clients get the full saved tag from getUpdateTag and reload
 * it in onDataPacket.
 */
package com.oblelix.blockentity;

import com.oblelix.block.CableBlock;
import com.oblelix.menu.CableMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.util.CableNetworkRuntime;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public class CableBlockEntity extends BlockEntity implements Container {
	/**
	 * Modes act as bit flags (input 1, output 2), but every write keeps a mode in 0..2, so no face
	 * permits both directions.
	 */
	public static final int MODE_DISABLED = 0, MODE_INPUT = 1, MODE_OUTPUT = 2;
	public static final int MEMORY_SLOTS_PER_FACE = 2;
	/**
	 * Six directions times two slots gives 12 slots. The face with ordinal f owns slot 2f as its
	 * input memory and slot 2f+1 as its output memory.
	 */
	public static final int SLOT_COUNT = Direction.values().length * MEMORY_SLOTS_PER_FACE;
	private final NonNullList<ItemStack> memories = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
	/**
	 * Indexed by Direction.ordinal().
	 */
	private final int[] modes = new int[6];
	private final int[] amounts = new int[6];
	private boolean connectionMode = true;
	private Direction menuFace = Direction.NORTH;
	/**
	 * Two animation lanes. Every accessor masks the lane with &1, so any int maps to lane 0 or 1;
	 * for example, lane 3 reads lane 1.
	 */
	private final ItemStack[] visualItems = {ItemStack.EMPTY, ItemStack.EMPTY};
	private final Fluid[] visualFluids = {Fluids.EMPTY, Fluids.EMPTY};
	/**
	 * Game ticks that bound the window in which a lane is drawn.
	 */
	private final long[] visualStart = new long[2];
	private final long[] visualUntil = new long[2];
	private final int[] visualPathIndex = new int[2];
	private final int[] visualPathLength = new int[2];
	private final Direction[] visualFrom = {Direction.NORTH, Direction.NORTH};
	private final Direction[] visualTo = {Direction.SOUTH, Direction.SOUTH};

	public CableBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.CABLE.get(), pos, state);
		// The state passed to the constructor decides the default: 1000 for a fluid cable, 8 for
		// an item cable.
		Arrays.fill(amounts, isFluidCable() ? 1000 : 8);
	}

	public boolean isFluidCable() {
		return getBlockState().is(ModBlocks.FLUID_CABLE.get());
	}

	public static void tick(Level level, BlockPos pos, BlockState state, CableBlockEntity cable) {
		// Network work runs only on the server. Clients see its effects through synced block
		// entity data.
		if (!level.isClientSide) CableNetworkRuntime.tick(cable);
	}

	public boolean isConnectionMode() { return connectionMode; }

	public void toggleConnectionMode() { setConnectionMode(!connectionMode); }

	public void setConnectionMode(boolean enabled) {
		// Returning early on no change avoids a needless save, block update and neighbour refresh.
		if (connectionMode == enabled) return;
		connectionMode = enabled; setChanged();
		// When the flag flips, the block recomputes its connections. This is skipped while the
		// entity is not yet in a level.
		if (level != null && getBlockState().getBlock() instanceof CableBlock cable)
			cable.refreshConnections(level, worldPosition, getBlockState());
	}

	public int getMode(Direction face) { return modes[face.ordinal()]; }
	public int getAmount(Direction face) { return amounts[face.ordinal()]; }
	/**
	 * Only mode 1 passes this test; modes 0 and 2 both fail it.
	 */
	public boolean permitsInput(Direction face) { return (getMode(face) & MODE_INPUT) != 0; }
	public boolean permitsOutput(Direction face) { return (getMode(face) & MODE_OUTPUT) != 0; }
	public ItemStack inputMemory(Direction face) { return memories.get(face.ordinal() * MEMORY_SLOTS_PER_FACE); }
	public ItemStack outputMemory(Direction face) { return memories.get(face.ordinal() * MEMORY_SLOTS_PER_FACE + 1); }
	public ItemStack visualItem(int lane) { return visualItems[lane & 1]; }
	public Fluid visualFluid(int lane) { return visualFluids[lane & 1]; }
	public Direction visualFrom(int lane) { return visualFrom[lane & 1]; }
	public Direction visualTo(int lane) { return visualTo[lane & 1]; }
	public long visualStart(int lane) { return visualStart[lane & 1]; }
	public int visualPathIndex(int lane) { return visualPathIndex[lane & 1]; }
	public int visualPathLength(int lane) { return visualPathLength[lane & 1]; }

	public boolean hasVisual(int lane) {
		lane &= 1;
		// A lane is visible in the half-open tick window [start, until), and only while it holds a
		// non-empty item or a non-empty fluid.
		return level != null && level.getGameTime() >= visualStart[lane] && level.getGameTime() < visualUntil[lane]
			&& (!visualItems[lane].isEmpty() || visualFluids[lane] != Fluids.EMPTY);
	}

	public void showTransfer(ItemStack item, Fluid fluid, int lane, Direction from, Direction to,
		int pathIndex, int pathLength, int ticksPerCable) {
		lane &= 1;
		long now = level == null ? 0 : level.getGameTime();
		// Only one item is kept for display. An empty stack stays empty because min(1, 0) is 0.
		visualItems[lane] = item.copyWithCount(Math.min(1, item.getCount()));
		visualFluids[lane] = fluid; visualFrom[lane] = from; visualTo[lane] = to;
		visualPathIndex[lane] = pathIndex; visualPathLength[lane] = pathLength;
		visualStart[lane] = now;
		// With a path length of 5 and 4 ticks per cable, the animation lasts 20 ticks. Zero or
		// negative inputs count as 1, so the window is never shorter than one tick.
		visualUntil[lane] = now + (long) Math.max(1, pathLength) * Math.max(1, ticksPerCable);
		// setChanged pushes the new visual to clients.
		setChanged();
	}

	public ContainerData data(Direction face) {
		// Recording menuFace is a side effect of this call. The returned view captures the face
		// and reads the live arrays, not a snapshot.
		menuFace = face;
		return new ContainerData() {
			@Override public int get(int index) { return switch (index) {
				case 0 -> modes[face.ordinal()];
				case 1 -> amounts[face.ordinal()];
				// Indexes 2 and 3 are read-only. set ignores them but still calls setChanged.
				case 2 -> connectionMode ? 1 : 0;
				case 3 -> isFluidCable() ? 1 : 0;
				default -> 0;}; }

			@Override public void set(int index, int value) {
				// floorMod keeps negative input in range; for example, -1 becomes 2 (output).
				if (index == 0) modes[face.ordinal()] = Math.floorMod(value, 3);
				else if (index == 1) amounts[face.ordinal()] = clampAmount(value);
				setChanged();
			}

			@Override public int getCount() { return 4; }
		};
	}

	private int clampAmount(int value) {
		// Fluid amounts are limited to 50..4000 and item amounts to 1..64. Adding 1 to an item
		// amount of 64 leaves it at 64.
		return isFluidCable() ? Math.max(50, Math.min(4000, value)) : Math.max(1, Math.min(64, value));
	}
	/**
	 * Cycles disabled, then input, then output, then back to disabled.
	 */
	public void cycleMode(Direction face) { modes[face.ordinal()] = (modes[face.ordinal()] + 1) % 3; setChanged(); }
	public void adjustAmount(Direction face, int delta) {
		amounts[face.ordinal()] = clampAmount(amounts[face.ordinal()] + delta); setChanged();
	}

	@Nullable public AbstractContainerMenu menu(int id, Inventory inv, Direction face) {
		return new CableMenu(id, inv, this, face);
	}

	@Override public int getContainerSize() { return SLOT_COUNT; }
	@Override public boolean isEmpty() { return memories.stream().allMatch(ItemStack::isEmpty); }
	@Override public ItemStack getItem(int slot) { return memories.get(slot); }

	@Override public ItemStack removeItem(int slot, int count) {
		ItemStack removed = ContainerHelper.removeItem(memories, slot, count);
		// Only a removal that actually took something marks the entity changed.
		if (!removed.isEmpty()) setChanged(); return removed;
	}

	/**
	 * Unlike removeItem, this does not call setChanged.
	 */
	@Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(memories, slot); }

	@Override public void setItem(int slot, ItemStack stack) {
		// A memory slot stores a one-item copy, so a stack of 16 is kept as 1 and the caller's
		// stack keeps its count.
		memories.set(slot, stack.copyWithCount(Math.min(1, stack.getCount()))); setChanged();
	}

	@Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
	@Override public void clearContent() { memories.clear(); setChanged(); }
	/**
	 * Any slot accepts only item memories.
	 */
	@Override public boolean canPlaceItem(int slot, ItemStack stack) { return stack.is(ModItems.ITEM_MEMORY.get()); }

	@Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);
		ContainerHelper.saveAllItems(tag, memories, registries);
		tag.putBoolean("ConnectionMode", connectionMode);
		tag.putIntArray("Modes", modes);
		tag.putIntArray("Amounts", amounts);
		// Lane visuals are saved too, because the update tag is this same save and carries them to
		// clients.
		for (int lane = 0; lane < 2; lane++) {
			// An empty item or fluid is left out. On load, a missing key reads back as empty.
			if (!visualItems[lane].isEmpty()) tag.put("VisualItem" + lane, visualItems[lane].save(registries));
			if (visualFluids[lane] != Fluids.EMPTY) tag.putString("VisualFluid" + lane,
				BuiltInRegistries.FLUID.getKey(visualFluids[lane]).toString());
			tag.putString("VisualFrom" + lane, visualFrom[lane].getName());
			tag.putString("VisualTo" + lane, visualTo[lane].getName());
			tag.putLong("VisualStart" + lane, visualStart[lane]);
			tag.putLong("VisualUntil" + lane, visualUntil[lane]);
			tag.putInt("VisualPathIndex" + lane, visualPathIndex[lane]);
			tag.putInt("VisualPathLength" + lane, visualPathLength[lane]);
		}
	}

	@Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		memories.clear(); ContainerHelper.loadAllItems(tag, memories, registries);
		// A missing key means on, which matches the field default.
		connectionMode = !tag.contains("ConnectionMode") || tag.getBoolean("ConnectionMode");
		// Only the overlapping length is copied, so a short or missing array leaves the remaining
		// entries unchanged.
		copy(tag.getIntArray("Modes"), modes); copy(tag.getIntArray("Amounts"), amounts);
		// An out-of-range mode falls back to disabled.
		for (int i = 0; i < modes.length; i++) if (modes[i] < 0 || modes[i] > 2) modes[i] = 0;
		// A non-positive amount falls back to the default. Amounts above the range are not clamped
		// here.
		for (int i = 0; i < amounts.length; i++) if (amounts[i] <= 0) amounts[i] = isFluidCable() ? 1000 : 8;
		for (int lane = 0; lane < 2; lane++) {
			visualItems[lane] = tag.contains("VisualItem" + lane)
				? ItemStack.parseOptional(registries, tag.getCompound("VisualItem" + lane)) : ItemStack.EMPTY;
			// An unknown or absent fluid id falls back to an empty fluid.
			visualFluids[lane] = BuiltInRegistries.FLUID.getOptional(ResourceLocation.tryParse(
				tag.getString("VisualFluid" + lane))).orElse(Fluids.EMPTY);
			// An unrecognised direction name falls back to north here and to south below, the same
			// defaults as the fields.
			visualFrom[lane] = Direction.byName(tag.getString("VisualFrom" + lane));
			if (visualFrom[lane] == null) visualFrom[lane] = Direction.NORTH;
			visualTo[lane] = Direction.byName(tag.getString("VisualTo" + lane));
			if (visualTo[lane] == null) visualTo[lane] = Direction.SOUTH;
			visualStart[lane] = tag.getLong("VisualStart" + lane);
			visualUntil[lane] = tag.getLong("VisualUntil" + lane);
			visualPathIndex[lane] = tag.getInt("VisualPathIndex" + lane);
			visualPathLength[lane] = tag.getInt("VisualPathLength" + lane);
		}
	}

	/**
	 * Copies only the overlap of the two arrays.
	 */
	private static void copy(int[] from, int[] to) { System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length)); }
	@Override public void setChanged() {
		super.setChanged();
		// On the server, this broadcasts a block update so getUpdatePacket ships the new tag to
		// clients. UPDATE_ALL also notifies neighbours.
		if (level != null && !level.isClientSide)
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	@Override @Nullable public ClientboundBlockEntityDataPacket getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
	/**
	 * The update tag is the full save, so clients receive memories, modes, amounts, the connection
	 * flag and visuals.
	 */
	@Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return saveWithoutMetadata(registries); }

	/**
	 * The client applies the tag straight through loadAdditional and ignores packets without a
	 * tag.
	 */
	@Override public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet,
		HolderLookup.Provider registries) { if (packet.getTag() != null) loadAdditional(packet.getTag(), registries); }
}
