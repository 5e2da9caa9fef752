package com.oblelix.util;

import com.oblelix.blockentity.CompactBlockBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * The storage blocks inside a warehouse box form one logical storage. This
 * helper scans that storage and provides insertion and batched extraction.
 */
public final class WarehouseContents {

	/**
	 * This is a static helper and is never instantiated.
	 */
	private WarehouseContents() {
	}

	/** One entry of a merged stock listing. */
	public record ItemEntry(ItemStack stack, long count) {
	}

	/** Result of an insertion: what went in and what is left over. */
	public record InsertResult(int moved, int remaining, Optional<BlockPos> interactedPos) {
	}

	/** Result of an extraction: what came out and what could not be found. */
	public record ExtractResult(ItemStack stack, long remaining, Optional<BlockPos> interactedPos) {
	}

	/**
	 * Merges all stacks of the warehouse container blocks and compact blocks
	 * inside a building box into one list by identical item+components. Returns
	 * an empty list if any chunk of the box is not loaded.
	 */
	public static List<ItemEntry> collect(Level level, AABB box) {
		// An unloaded area yields the same empty list as an empty warehouse.
		if (!areChunksLoaded(level, box))
			return List.of();
		List<ItemEntry> entries = new ArrayList<>();
		BlockPos min = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
		// The box's max corner is exclusive, so 1 is subtracted to get the last block inside it.
		// For example, minX 10 and maxX 13 give the blocks 10, 11 and 12. This assumes the box
		// lies on whole-block coordinates.
		BlockPos max = new BlockPos((int) box.maxX - 1, (int) box.maxY - 1, (int) box.maxZ - 1);
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof CompactBlockBlockEntity compact) {
				merge(entries, compact.getStoredItem(), compact.getStoredCount());
				continue;
			}
			// This list of storage types must match the one in findContainers. Otherwise collect
			// would list stock that insert and extract never touch, or the reverse.
			if (!(blockEntity instanceof net.minecraft.world.level.block.entity.ChestBlockEntity)
					&& !(blockEntity instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity)
					&& !(blockEntity instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity)
					&& !(blockEntity instanceof com.oblelix.blockentity.HouseBlockEntity))
				continue;
			Container container = (Container) blockEntity;
			for (int slot = 0; slot < container.getContainerSize(); slot++) {
				ItemStack stack = container.getItem(slot);
				merge(entries, stack, stack.getCount());
			}
		}
		return entries;
	}

	/**
	 * Inserts as much as possible from a stack into the warehouse storage.
	 * Registered compact blocks are filled first, then containers that already
	 * hold the same item, then the remaining containers. Returns the moved and
	 * leftover counts.
	 */
	public static InsertResult insert(Level level, AABB box, ItemStack stack, Player actor) {
		if (stack.isEmpty() || !areChunksLoaded(level, box))
			return new InsertResult(0, stack.getCount(), Optional.empty());
		int total = stack.getCount();
		Optional<BlockPos> interactedPos = Optional.empty();

		// Compact blocks are filled before any container. Only blocks with a registered item are
		// included.
		for (CompactBlockTarget target : findRegisteredCompactBlocks(level, box)) {
			if (stack.isEmpty())
				break;
			if (!target.storage().canAccept(stack))
				continue;
			int inserted = target.storage().insert(stack);
			if (inserted > 0 && interactedPos.isEmpty()) {
				interactedPos = Optional.of(target.pos());
			}
		}

		List<ContainerTarget> targets = findContainers(level, box);
		// List.sort is stable, so containers already holding this item move to the front while the
		// rest keep their scan order. The sort happens once before filling, so a container that
		// becomes matching later is not moved.
		targets.sort(Comparator.comparingInt(target -> hasMatchingStack(target.container(), stack) ? 0 : 1));
		for (ContainerTarget target : targets) {
			if (stack.isEmpty())
				break;
			int inserted = insertIntoContainer(target.container(), stack);
			if (inserted > 0 && interactedPos.isEmpty()) {
				interactedPos = Optional.of(target.pos());
			}
		}
		// Both counts are read from the caller's stack, which is shrunk in place as items go in.
		// The caller sees the leftover in its own stack.
		return new InsertResult(total - stack.getCount(), stack.getCount(), interactedPos);
	}

	/**
	 * Removes up to `amount` items matching `requested` from the warehouse
	 * storage.
	 * Returns what came out (max. one stack worth of count) and the leftover
	 * demand.
	 */
	public static ExtractResult extract(Level level, AABB box, ItemStack requested, long amount, Player actor) {
		if (requested.isEmpty() || amount <= 0 || !areChunksLoaded(level, box))
			return new ExtractResult(ItemStack.EMPTY, amount, Optional.empty());
		long remaining = amount;
		// A count of 0 makes an empty stack. The first real removal replaces it with a copy
		// instead of growing it.
		ItemStack extracted = requested.copyWithCount(0);
		Optional<BlockPos> interactedPos = Optional.empty();

		for (CompactBlockTarget target : findRegisteredCompactBlocks(level, box)) {
			// At most one full stack comes out per call. Any demand beyond that is reported in
			// remaining, so the caller can ask again.
			if (remaining <= 0L || extracted.getCount() >= requested.getMaxStackSize())
				break;
			CompactBlockBlockEntity storage = target.storage();
			if (!ItemStack.isSameItemSameComponents(storage.getStoredItem(), requested))
				continue;
			// For example, remaining 100, stored 40, max stack 64 and already extracted 30 give
			// min(min(100, 40), 34) = 34. The last term is an int and is never negative here, so
			// the cast to int cannot overflow.
			int take = (int) Math.min(Math.min(remaining, storage.getStoredCount()),
					requested.getMaxStackSize() - extracted.getCount());
			ItemStack removed = storage.remove(take);
			// A removal can come back empty, for example when the block holds the item but its
			// count is 0. Nothing is added to the result in that case.
			if (removed.isEmpty())
				continue;
			if (extracted.isEmpty()) {
				extracted = removed.copy();
			} else {
				extracted.grow(removed.getCount());
			}
			remaining -= removed.getCount();
			if (interactedPos.isEmpty()) {
				interactedPos = Optional.of(target.pos());
			}
		}

		for (ContainerTarget target : findContainers(level, box)) {
			if (remaining <= 0)
				break;
			for (int slot = 0; slot < target.container().getContainerSize() && remaining > 0; slot++) {
				ItemStack stored = target.container().getItem(slot);
				if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, requested))
					continue;
				// Never take more than one stack in total.
				int take = (int) Math.min(Math.min(remaining, stored.getCount()),
						requested.getMaxStackSize() - extracted.getCount());
				// A take of 0 or less means a full stack has already been gathered. The slot loop
				// stops here, and the check after it ends the container loop.
				if (take <= 0)
					break;
				ItemStack removed = target.container().removeItem(slot, take);
				if (extracted.isEmpty()) {
					extracted = removed.copy();
				} else {
					extracted.grow(removed.getCount());
				}
				remaining -= removed.getCount();
				if (interactedPos.isEmpty()) {
					interactedPos = Optional.of(target.pos());
				}
			}
			if (!extracted.isEmpty() && extracted.getCount() >= extracted.getMaxStackSize()) {
				break;
			}
		}
		return new ExtractResult(extracted, remaining, interactedPos);
	}

	/**
	 * Finds the storage block to interact with. Picks — in this order — the
	 * first deposit slot with a registered compact block that accepts it or a
	 * container with a matching stack or an empty slot, then the first request
	 * with available stock, finally the first warehouse container. Empty when
	 * the area is not loaded or has no storage.
	 */
	public static Optional<BlockPos> findInteractionTarget(Level level, AABB box,
			Container operationSlots, ItemStack[] requests, long[] requestCounts) {
		if (!areChunksLoaded(level, box))
			return Optional.empty();
		List<ContainerTarget> targets = findContainers(level, box);
		for (int slot = 0; slot < operationSlots.getContainerSize(); slot++) {
			ItemStack deposit = operationSlots.getItem(slot);
			if (deposit.isEmpty())
				continue;
			for (CompactBlockTarget target : findRegisteredCompactBlocks(level, box)) {
				if (target.storage().canAccept(deposit))
					return Optional.of(target.pos());
			}
			for (ContainerTarget target : targets) {
				if (hasMatchingStack(target.container(), deposit)
						|| hasEmptySlot(target.container()))
					return Optional.of(target.pos());
			}
		}
		for (int slot = 0; slot < requests.length; slot++) {
			if (requests[slot].isEmpty() || requestCounts[slot] <= 0)
				continue;
			for (CompactBlockTarget target : findRegisteredCompactBlocks(level, box)) {
				CompactBlockBlockEntity storage = target.storage();
				if (storage.getStoredCount() > 0
						&& ItemStack.isSameItemSameComponents(storage.getStoredItem(), requests[slot]))
					return Optional.of(target.pos());
			}
			for (ContainerTarget target : targets) {
				if (hasMatchingStack(target.container(), requests[slot]))
					return Optional.of(target.pos());
			}
		}
		// As a fallback, this takes the first container in the same block scan order used for all
		// searches.
		return targets.isEmpty() ? Optional.empty() : Optional.of(targets.getFirst().pos());
	}

	/** True if every chunk the box touches is loaded. */
	public static boolean areChunksLoaded(Level level, AABB box) {
		int minX = (int) box.minX >> 4;
		// The shift by 4 turns a block coordinate into a chunk coordinate, since a chunk is 16
		// blocks wide. Arithmetic shift rounds down, so block -1 lands in chunk -1. For example,
		// maxX 32 gives block 31, which is in chunk 1, so a box from 0 to 32 checks chunks 0 and
		// 1.
		int maxX = ((int) box.maxX - 1) >> 4;
		int minZ = (int) box.minZ >> 4;
		int maxZ = ((int) box.maxZ - 1) >> 4;
		for (int chunkX = minX; chunkX <= maxX; chunkX++)
			for (int chunkZ = minZ; chunkZ <= maxZ; chunkZ++)
				if (!level.hasChunk(chunkX, chunkZ))
					return false;
		return true;
	}

	public static void merge(List<ItemEntry> entries, ItemStack stack, long count) {
		if (stack.isEmpty() || count <= 0)
			return;
		for (int i = 0; i < entries.size(); i++) {
			ItemEntry entry = entries.get(i);
			// isSameItemSameComponents checks the item AND the components.
			if (ItemStack.isSameItemSameComponents(entry.stack(), stack)) {
				// Records cannot be changed, so a matching entry is replaced with a new one
				// holding the summed count.
				entries.set(i, new ItemEntry(entry.stack(), entry.count() + count));
				return;
			}
		}
		// The stored stack is a one-item copy used only as the key. The real total is kept in a
		// long, so sums beyond int range still fit.
		entries.add(new ItemEntry(stack.copyWithCount(1), count));
	}

	private static List<ContainerTarget> findContainers(Level level, AABB box) {
		List<ContainerTarget> targets = new ArrayList<>();
		BlockPos min = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
		BlockPos max = new BlockPos((int) box.maxX - 1, (int) box.maxY - 1, (int) box.maxZ - 1);
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			BlockEntity blockEntity = level.getBlockEntity(pos);
			if (blockEntity instanceof Container container
					&& (blockEntity instanceof net.minecraft.world.level.block.entity.ChestBlockEntity
							|| blockEntity instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity
							|| blockEntity instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity
							|| blockEntity instanceof com.oblelix.blockentity.HouseBlockEntity)) {
				targets.add(new ContainerTarget(pos.immutable(), blockEntity, container));
			}
		}
		return targets;
	}

	private static List<CompactBlockTarget> findRegisteredCompactBlocks(Level level, AABB box) {
		List<CompactBlockTarget> targets = new ArrayList<>();
		BlockPos min = new BlockPos((int) box.minX, (int) box.minY, (int) box.minZ);
		BlockPos max = new BlockPos((int) box.maxX - 1, (int) box.maxY - 1, (int) box.maxZ - 1);
		for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
			if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage && storage.hasRegisteredItem()) {
				targets.add(new CompactBlockTarget(pos.immutable(), storage));
			}
		}
		return targets;
	}

	private static boolean hasMatchingStack(Container container, ItemStack stack) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			ItemStack stored = container.getItem(slot);
			if (!stored.isEmpty() && ItemStack.isSameItemSameComponents(stored, stack))
				return true;
		}
		return false;
	}

	private static boolean hasEmptySlot(Container container) {
		for (int slot = 0; slot < container.getContainerSize(); slot++) {
			if (container.getItem(slot).isEmpty())
				return true;
		}
		return false;
	}

	private record ContainerTarget(BlockPos pos, BlockEntity blockEntity, Container container) {
	}

	private record CompactBlockTarget(BlockPos pos, CompactBlockBlockEntity storage) {
	}

	private static int insertIntoContainer(Container container, ItemStack stack) {
		int total = stack.getCount();
		// 1st pass: fill matching stacks.
		for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
			ItemStack stored = container.getItem(slot);
			if (stored.isEmpty() || !ItemStack.isSameItemSameComponents(stored, stack)
					|| !canPlaceInSlot(container, slot, stack))
				continue;
			// Free space is measured against the stored stack's own max size.
			int space = Math.min(stack.getCount(), stored.getMaxStackSize() - stored.getCount());
			if (space > 0) {
				stored.grow(space);
				stack.shrink(space);
				container.setChanged();
			}
		}
		// 2nd pass: free slots.
		for (int slot = 0; slot < container.getContainerSize() && !stack.isEmpty(); slot++) {
			ItemStack stored = container.getItem(slot);
			if (!stored.isEmpty() || !canPlaceInSlot(container, slot, stack))
				continue;
			int place = Math.min(stack.getCount(), stack.getMaxStackSize());
			// A copy is placed in the slot so the container never shares the caller's stack
			// object.
			container.setItem(slot, stack.copyWithCount(place));
			stack.shrink(place);
			container.setChanged();
		}
		return total - stack.getCount();
	}

	private static boolean canPlaceInSlot(Container container, int slot, ItemStack stack) {
		return container.canPlaceItem(slot, stack)
				&& (!(container instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity)
						|| stack.getItem().canFitInsideContainerItems());
	}

	/**
	 * Plays the lid-open animation and chest-open sound of a warehouse chest,
	 * without opening a GUI.
	 */
	public static void openForInteraction(net.minecraft.world.level.Level level, BlockPos target) {
		if (!(level.getBlockEntity(
				target) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity))
			return;
		// Chest block event 1 carries the number of viewers. A value of 1 opens the lid and 0
		// closes it.
		level.blockEvent(target, level.getBlockState(target).getBlock(), 1, 1);
		level.playSound(null, target, net.minecraft.sounds.SoundEvents.CHEST_OPEN,
				net.minecraft.sounds.SoundSource.BLOCKS, 0.5F,
				level.random.nextFloat() * 0.1F + 0.9F);
	}

	/** Closes the chest animation again. */
	public static void closeForInteraction(net.minecraft.world.level.Level level, BlockPos target) {
		if (!(level.getBlockEntity(
				target) instanceof net.minecraft.world.level.block.entity.ChestBlockEntity))
			return;
		level.blockEvent(target, level.getBlockState(target).getBlock(), 1, 0);
		level.playSound(null, target, net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
				net.minecraft.sounds.SoundSource.BLOCKS, 0.5F,
				level.random.nextFloat() * 0.1F + 0.9F);
	}

	/**
	 * Picks the horizontal neighbour of the target that is closest to the
	 * table position.
	 */
	public static net.minecraft.core.BlockPos standPosFor(
			net.minecraft.core.BlockPos target, net.minecraft.core.BlockPos tablePos) {
		net.minecraft.core.Direction best = net.minecraft.core.Direction.NORTH;
		double bestDist = Double.MAX_VALUE;
		for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
			net.minecraft.core.BlockPos candidate = target.relative(dir);
			double dist = candidate.distSqr(tablePos);
			// The comparison is strict, so on a tie the earlier direction in HORIZONTAL order
			// wins. NORTH is only the starting value.
			if (dist < bestDist) {
				best = dir;
				bestDist = dist;
			}
		}
		return target.relative(best);
	}
}
