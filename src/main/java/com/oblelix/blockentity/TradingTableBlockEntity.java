/*
 * Runs a trading table that shows a packed villager or wandering trader from the villager slot as
 * a live, AI-less entity beside the table. It does this only during open hours, while the table is
 * not hiding from nearby hostile mobs, or while force-open is on; otherwise it packs the entity
 * back into the slot. Each server tick syncs the stack with the entity, applies the profession
 * from the job-site block in slot 1, restocks trades and keeps the entity in place. The tick also
 * runs warehouse trips: performWarehouseWork records a pending request and sends the villager to a
 * container in a linked area. tickWarehouseWork walks it there and back,
 * processPendingWarehouseWork moves the items, and finishWarehouseWork reports the counts and
 * clears the pending state. displayedVillagerUuid ties the slot stack to the entity, and the
 * ContainerData mirrors status fields to open menus.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.menu.TradingTableWarehouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;
import com.oblelix.util.WanderingTraderRestock;
import com.oblelix.util.WarehouseContents;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class TradingTableBlockEntity extends AbstractMachineHouseBlockEntity {
	/**
	 * The villager slot plus PROFESSION_BLOCK_SLOT, which holds a job-site block.
	 */
	public static final int SLOT_COUNT = 2;
	public static final int PROFESSION_BLOCK_SLOT = 1;
	/**
	 * Status codes reported through data index 0 and computed by getStatus.
	 */
	public static final int STATUS_OPEN = 0;
	public static final int STATUS_CLOSED = 1;
	public static final int STATUS_ENEMY = 2;
	public static final int STATUS_FORCE_OPEN = 3;
	public static final int RESET_TRADES_BUTTON = 700;
	public static final int FORCE_OPEN_BUTTON = 701;
	public static final int MUTE_BUTTON = 702;

	/**
	 * Scratch slots for warehouse deposits and withdrawals, saved by saveAdditional under their
	 * own tag.
	 */
	public static final int WAREHOUSE_OPERATION_SLOT_COUNT = 8;

	/**
	 * Key written into the villager's persistent data by pinDisplayedProfession and read back by
	 * restorePinnedProfession.
	 */
	public static final String PINNED_PROFESSION_TAG = "ObleLixTradingTableProfession";
	private static final String VILLAGER_UUID_TAG = "DisplayedVillager";
	private static final String HIDE_UNTIL_TAG = "HideUntil";
	private static final String FORCE_OPEN_TAG = "ForceOpen";
	private static final String MUTED_TAG = "Muted";
	private static final String PROFESSION_TAG = "TradingTableProfession";
	private static final String WAREHOUSE_OPERATION_ITEMS_TAG = "WarehouseOperationItems";
	/**
	 * Players within this many blocks of the villager's bounding box draw its head toward them.
	 */
	private static final double LOOK_RANGE = 6.0D;
	private static final double ENEMY_RANGE = 8.0D;
	/**
	 * 1200 ticks, which is 60 seconds at 20 ticks per second, added to the current game time each
	 * tick a threat is seen.
	 */
	private static final int ENEMY_HIDE_TICKS = 1200;
	/**
	 * The table is open while day time modulo FULL_DAY_TIME is below this, so it is open for the
	 * first half of each day.
	 */
	private static final int DAY_CLOSE_TIME = 12000;
	private static final int FULL_DAY_TIME = 24000;
	private static final int WAREHOUSE_WORK_TICKS = 20;
	/**
	 * Floor for the walk timeout: 400 ticks.
	 */
	private static final int WAREHOUSE_MIN_WALK_TIMEOUT_TICKS = 20 * 20;
	private static final double WAREHOUSE_WALK_SPEED = 0.6D;
	/**
	 * Squared distance, so arrival means within 4 blocks of the centre of the interaction block.
	 */
	private static final double WAREHOUSE_INTERACTION_RANGE_SQR = 16.0D;
	private static final double WAREHOUSE_HOME_RETURN_RANGE_SQR = 16.0D;

	/**
	 * Job-site blocks and the professions they grant; any other item resolves to
	 * VillagerProfession.NONE in professionForStack.
	 */
	private static final Map<Block, VillagerProfession> PROFESSION_BLOCKS = Map.ofEntries(
			Map.entry(Blocks.BLAST_FURNACE, VillagerProfession.ARMORER),
			Map.entry(Blocks.SMOKER, VillagerProfession.BUTCHER),
			Map.entry(Blocks.CARTOGRAPHY_TABLE, VillagerProfession.CARTOGRAPHER),
			Map.entry(Blocks.BREWING_STAND, VillagerProfession.CLERIC),
			Map.entry(Blocks.COMPOSTER, VillagerProfession.FARMER),
			Map.entry(Blocks.BARREL, VillagerProfession.FISHERMAN),
			Map.entry(Blocks.FLETCHING_TABLE, VillagerProfession.FLETCHER),
			Map.entry(Blocks.CAULDRON, VillagerProfession.LEATHERWORKER),
			Map.entry(Blocks.LECTERN, VillagerProfession.LIBRARIAN),
			Map.entry(Blocks.STONECUTTER, VillagerProfession.MASON),
			Map.entry(Blocks.LOOM, VillagerProfession.SHEPHERD),
			Map.entry(Blocks.SMITHING_TABLE, VillagerProfession.TOOLSMITH),
			Map.entry(Blocks.GRINDSTONE, VillagerProfession.WEAPONSMITH)
	);

	/**
	 * Five synced values: status, remaining seconds, force-open flag, experienced-trade flag and
	 * muted flag. On the client, set overwrites the same fields that getStatus and
	 * getRemainingSeconds return there.
	 */
	private final ContainerData data = new ContainerData() {
		@Override
		public int get(int index) {
			return switch (index) {
				case 0 -> statusData;
				case 1 -> remainingSecondsData;
				case 2 -> forceOpen ? 1 : 0;
				case 3 -> experiencedTradeData;
				case 4 -> muted ? 1 : 0;
				default -> 0;
			};
		}

		@Override
		public void set(int index, int value) {
			switch (index) {
				case 0 -> statusData = value;
				case 1 -> remainingSecondsData = value;
				case 2 -> forceOpen = value != 0;
				case 3 -> experiencedTradeData = value;
				case 4 -> muted = value != 0;
				default -> {
				}
			}
		}

		@Override
		public int getCount() {
			return 5;
		}
	};

	/**
	 * Set while an entity spawned from the villager slot is meant to be in the world; the slot
	 * still holds a packed snapshot of it.
	 */
	@Nullable
	private UUID displayedVillagerUuid;
	/**
	 * Game time until which the villager stays packed because of a threat; 0 means no hiding.
	 */
	private long hideUntilGameTime;
	private int statusData = STATUS_CLOSED;
	private int remainingSecondsData;
	private boolean forceOpen;
	private boolean muted;
	private int experiencedTradeData;
	/**
	 * Warehouse trip state; a non-null warehouseWorkTarget means a trip is in progress. The moved
	 * and failed counters are summed for the result message.
	 */
	private int warehouseWorkTicks;
	private int warehouseWalkTimeoutTicks;
	private boolean warehouseReturning;
	private boolean warehouseWorkProcessed;
	private boolean warehouseInteractionOpen;
	private int warehouseMovedIn;
	private int warehouseFailedIn;
	private int warehouseMovedOut;
	private long warehouseFailedOut;
	@Nullable
	private BlockPos warehouseWorkTarget;
	@Nullable
	private BlockPos warehouseInteractionBlock;
	/**
	 * Container given by the caller of performWarehouseWork; it is held by reference, so deposits
	 * are taken from it and withdrawals land in it.
	 */
	@Nullable
	private Container pendingWarehouseSlots;
	private ItemStack[] pendingWarehouseRequests = new ItemStack[0];
	private long[] pendingWarehouseRequestCounts = new long[0];
	@Nullable
	private UUID pendingWarehousePlayerUuid;
	/**
	 * Every change to these slots also marks the block entity changed, so their contents get
	 * saved.
	 */
	private final SimpleContainer warehouseOperationSlots = new SimpleContainer(WAREHOUSE_OPERATION_SLOT_COUNT) {
		@Override
		public void setChanged() {
			super.setChanged();
			TradingTableBlockEntity.this.setChanged();
		}
	};

	public TradingTableBlockEntity(BlockPos pos, BlockState blockState) {
		super(ModBlockEntities.TRADING_TABLE.get(), MachineHouseType.TRADING_TABLE, pos, blockState, SLOT_COUNT);
	}

	public Container getWarehouseOperationSlots() {
		return warehouseOperationSlots;
	}

	@Override
	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.saveAdditional(tag, registries);

		NonNullList<ItemStack> operationItems = NonNullList.withSize(WAREHOUSE_OPERATION_SLOT_COUNT, ItemStack.EMPTY);
		for (int slot = 0; slot < WAREHOUSE_OPERATION_SLOT_COUNT; slot++) {
			operationItems.set(slot, warehouseOperationSlots.getItem(slot));
		}
		CompoundTag operationTag = new CompoundTag();
		ContainerHelper.saveAllItems(operationTag, operationItems, registries);
		tag.put(WAREHOUSE_OPERATION_ITEMS_TAG, operationTag);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);

		warehouseOperationSlots.clearContent();
		NonNullList<ItemStack> operationItems = NonNullList.withSize(WAREHOUSE_OPERATION_SLOT_COUNT, ItemStack.EMPTY);
		if (tag.contains(WAREHOUSE_OPERATION_ITEMS_TAG, Tag.TAG_COMPOUND)) {
			ContainerHelper.loadAllItems(tag.getCompound(WAREHOUSE_OPERATION_ITEMS_TAG), operationItems, registries);
		}
		for (int slot = 0; slot < WAREHOUSE_OPERATION_SLOT_COUNT; slot++) {
			warehouseOperationSlots.setItem(slot, operationItems.get(slot));
		}
	}

	public ContainerData getData() {
		return data;
	}

	/**
	 * On the client, returns the value synced through data. On the server the order is: enemy
	 * hiding, then force-open, then time of day. isHidingFromEnemy is false whenever forceOpen is
	 * set, so force-open always wins over hiding.
	 */
	private int getStatus() {
		if (!(level instanceof ServerLevel serverLevel)) {
			return statusData;
		}
		if (isHidingFromEnemy(serverLevel)) {
			return STATUS_ENEMY;
		}
		if (forceOpen) {
			return STATUS_FORCE_OPEN;
		}
		return isOpenTime(serverLevel) ? STATUS_OPEN : STATUS_CLOSED;
	}

	/**
	 * Counts down to the next change of state. Example: day time 30000 gives 6000 into the day,
	 * which is open, so 12000 − 6000 = 6000 ticks, or 300 seconds. At 18000 it is closed, so 24000
	 * − 18000 = 6000 ticks until the next day begins.
	 */
	private int getRemainingSeconds() {
		if (!(level instanceof ServerLevel serverLevel)) {
			return remainingSecondsData;
		}
		if (isHidingFromEnemy(serverLevel)) {
			return ticksToSeconds(hideUntilGameTime - serverLevel.getGameTime());
		}
		if (forceOpen && !isOpenTime(serverLevel)) {
			long dayTime = serverLevel.getDayTime() % FULL_DAY_TIME;
			return ticksToSeconds(FULL_DAY_TIME - dayTime);
		}
		long dayTime = serverLevel.getDayTime() % FULL_DAY_TIME;
		long remainingTicks = isOpenTime(serverLevel) ? Math.max(0, DAY_CLOSE_TIME - dayTime) : FULL_DAY_TIME - dayTime;
		return ticksToSeconds(remainingTicks);
	}

	/**
	 * Refreshes the three derived values that data reports to menus.
	 */
	private void updateStatusData(ServerLevel serverLevel) {
		statusData = getStatus();
		remainingSecondsData = getRemainingSeconds();
		experiencedTradeData = hasExperiencedTrade() ? 1 : 0;
	}

	/**
	 * Rounds up to whole seconds and never goes below zero. Example: 21 ticks gives (21 + 19) / 20
	 * = 2, and 0 ticks gives 0.
	 */
	private static int ticksToSeconds(long ticks) {
		return (int) Math.max(0, (ticks + 19) / 20);
	}

	/**
	 * Server-side only. The order matters: the stored profession and status are updated first, and
	 * the threat check can extend hiding before shouldStoreVillager decides whether to pack the
	 * villager. A trip in progress takes over from keepVillagerStill, so the villager can walk.
	 */
	public static void tick(Level level, BlockPos pos, BlockState state, TradingTableBlockEntity blockEntity) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		// Without a valid villager stack, any leftover entity is removed and a running trip is
		// closed.
		if (!blockEntity.hasTradingVillager()) {
			blockEntity.discardDisplayedVillager(serverLevel);
			blockEntity.endWarehouseWork(serverLevel);
			return;
		}

		blockEntity.applyProfessionToStoredVillager();
		blockEntity.updateStatusData(serverLevel);
		blockEntity.restockStoredVillager(serverLevel);

		// Threats are only checked while the villager would otherwise be shown and force-open is
		// off. Math.max keeps a later hide deadline from being shortened.
		if (!blockEntity.forceOpen && !blockEntity.shouldStoreVillager(serverLevel) && blockEntity.hasNearbyThreat(serverLevel)) {
			blockEntity.hideUntilGameTime = Math.max(blockEntity.hideUntilGameTime, serverLevel.getGameTime() + ENEMY_HIDE_TICKS);
			blockEntity.updateStatusData(serverLevel);
			blockEntity.setChanged();
		}

		if (blockEntity.shouldStoreVillager(serverLevel)) {
			blockEntity.storeDisplayedVillager();
			return;
		}

		// A set UUID with no living entity behind it, once entities are loaded, means the displayed
		// villager is gone. Slot 0 is emptied instead of respawning from the stored stack.
		AbstractVillager villager = blockEntity.getDisplayedVillager(serverLevel);
		if (villager == null) {
			// Waits while the chunk at the villager position has no entities loaded, since the
			// entity may simply not be loaded yet.
			if (blockEntity.displayedVillagerUuid != null
					&& !serverLevel.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(blockEntity.villagerPosition())))) {
				return;
			}
			blockEntity.endWarehouseWork(serverLevel);
			if (blockEntity.displayedVillagerUuid != null) {
				blockEntity.displayedVillagerUuid = null;
				blockEntity.items.set(VILLAGER_SLOT, ItemStack.EMPTY);
				blockEntity.setChanged();
				return;
			}
			blockEntity.spawnDisplayedVillager(serverLevel);
		} else {
			if (blockEntity.tickWarehouseWork(villager)) {
				return;
			}
			blockEntity.keepVillagerStill(villager);
			blockEntity.applyProfessionToDisplayedVillager(serverLevel);
			blockEntity.restockDisplayedVillager(villager, serverLevel.getGameTime());
		}
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		if (slot == VILLAGER_SLOT && level instanceof ServerLevel serverLevel) {
			discardDisplayedVillager(serverLevel);
		}
		super.setItem(slot, stack);
		if (slot == VILLAGER_SLOT || slot == PROFESSION_BLOCK_SLOT) {
			applyProfessionToStoredVillager();
			if (level instanceof ServerLevel serverLevel) {
				// A changed profession on the displayed villager has already been written into the
				// slot by applyProfessionToDisplayedVillager. Otherwise the villager is packed and
				// shown again so it matches the new slot contents.
				if (slot == PROFESSION_BLOCK_SLOT && applyProfessionToDisplayedVillager(serverLevel)) {
					setChanged();
				} else {
					refreshDisplayedVillager(serverLevel);
				}
			}
		}
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		if (slot == VILLAGER_SLOT) {
			storeDisplayedVillager();
		}
		ItemStack removed = super.removeItem(slot, amount);
		if (slot == PROFESSION_BLOCK_SLOT) {
			applyProfessionToStoredVillager();
			if (level instanceof ServerLevel serverLevel && !applyProfessionToDisplayedVillager(serverLevel)) {
				refreshDisplayedVillager(serverLevel);
			}
		}
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		if (slot == VILLAGER_SLOT) {
			storeDisplayedVillager();
		}
		return super.removeItemNoUpdate(slot);
	}

	@Override
	public boolean canPlaceItem(int slot, ItemStack stack) {
		if (slot == VILLAGER_SLOT) {
			return isValidTradingVillagerStack(stack);
		}
		return slot == PROFESSION_BLOCK_SLOT && !hasWanderingTrader() && isValidProfessionBlockStack(stack);
	}

	@Override
	protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
		return slot == PROFESSION_BLOCK_SLOT && !hasWanderingTrader() && isValidProfessionBlockStack(stack);
	}

	@Override
	protected boolean canAutomationTake(int slot, ItemStack stack, Direction direction) {
		return true;
	}

	@Override
	public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
		return getLinkedWarehouseBox() != null
				? new TradingTableWarehouseMenu(containerId, inventory, this, worldPosition)
				: MachineHouseMenu.tradingTable(containerId, inventory, this, worldPosition);
	}

	@Nullable
	public AABB getLinkedWarehouseBox() {
		if (level == null) {
			return null;
		}
		ArrayDeque<BlockPos> pending = new ArrayDeque<>();
		HashSet<BlockPos> visited = new HashSet<>();
		pending.add(worldPosition.immutable());
		while (!pending.isEmpty() && visited.size() < 64) {
			BlockPos source = pending.removeFirst();
			if (!visited.add(source)) {
				continue;
			}
			for (Direction direction : Direction.values()) {
				BlockPos candidatePos = source.relative(direction).immutable();
				if (visited.contains(candidatePos)) {
					continue;
				}
				BlockEntity candidate = level.getBlockEntity(candidatePos);
				if (candidate instanceof CartographyHouseBlockEntity multi
						&& worldPosition.equals(multi.getLinkedTradingTable())) {
					return multi.getConfiguredBox();
				}
				if (candidate instanceof MovingHouseBlockEntity || candidate instanceof TradingTableBlockEntity) {
					pending.addLast(candidatePos);
				}
			}
		}
		return null;
	}

	/**
	 * Empty when no linked area is found or there is no level.
	 */
	public List<WarehouseContents.ItemEntry> getWarehouseItems() {
		AABB box = getLinkedWarehouseBox();
		return box == null || level == null ? List.of() : WarehouseContents.collect(level, box);
	}

	public boolean isWarehouseWorking() {
		return warehouseWorkTarget != null;
	}

	/**
	 * Refuses the request while a trip is running, when no area is linked, or when the area's
	 * chunks are not loaded. A villager that should be visible but is absent is spawned first, so
	 * it can walk the trip. Requests and counts are copied, so later edits by the caller do not
	 * change the pending work. With no villager, the work is done at once and reported. Returns
	 * true once work has started or finished.
	 */
	public boolean performWarehouseWork(Container operationSlots, ItemStack[] requests, long[] requestCounts, Player player) {
		if (!(level instanceof ServerLevel serverLevel)) {
			return false;
		}
		if (warehouseWorkTarget != null) {
			player.displayClientMessage(Component.translatable("message.oblelix.trading_warehouse.working"), true);
			return false;
		}
		AABB box = getLinkedWarehouseBox();
		if (box == null) {
			player.displayClientMessage(Component.translatable("message.oblelix.trading_warehouse.no_area"), true);
			return false;
		}
		if (!WarehouseContents.areChunksLoaded(serverLevel, box)) {
			player.displayClientMessage(Component.translatable("message.oblelix.trading_warehouse.unloaded"), true);
			return false;
		}

		AbstractVillager villager = getDisplayedVillager(serverLevel);
		if (villager == null && hasTradingVillager() && !shouldStoreVillager(serverLevel)) {
			spawnDisplayedVillager(serverLevel);
			villager = getDisplayedVillager(serverLevel);
		}
		// No deposit items and no positive request means there is nothing to do, so it returns
		// false without a message.
		if (!hasWarehouseAction(operationSlots, requests, requestCounts)) {
			return false;
		}
		Optional<BlockPos> target = WarehouseContents.findInteractionTarget(serverLevel, box, operationSlots, requests, requestCounts);
		if (target.isEmpty()) {
			player.displayClientMessage(Component.translatable("message.oblelix.trading_warehouse.no_area"), true);
			return false;
		}
		pendingWarehouseSlots = operationSlots;
		pendingWarehouseRequests = copyRequests(requests);
		pendingWarehouseRequestCounts = requestCounts.clone();
		pendingWarehousePlayerUuid = player.getUUID();
		warehouseInteractionBlock = target.get();
		warehouseWorkProcessed = false;
		warehouseInteractionOpen = false;
		warehouseMovedIn = 0;
		warehouseFailedIn = 0;
		warehouseMovedOut = 0;
		warehouseFailedOut = 0L;
		if (villager != null) {
			BlockPos stand = WarehouseContents.standPosFor(warehouseInteractionBlock, worldPosition);
			startWarehouseWalk(villager, stand);
		} else {
			processPendingWarehouseWork(serverLevel);
			finishWarehouseWork(serverLevel);
		}
		setChanged();
		return true;
	}

	/**
	 * Returns false only when no trip is running. On the way out, arrival is measured within 4
	 * blocks of the interaction block. There the villager is frozen, turned to face it and the
	 * work is processed once. After WAREHOUSE_WORK_TICKS ticks the container is closed and the
	 * villager heads home. Once home, the trip completes.
	 */
	private boolean tickWarehouseWork(AbstractVillager villager) {
		if (warehouseWorkTarget == null) {
			return false;
		}
		Vec3 target = warehouseReturning ? villagerPosition() : Vec3.atBottomCenterOf(warehouseWorkTarget);
		boolean arrived = warehouseReturning
				? villager.distanceToSqr(target) <= WAREHOUSE_HOME_RETURN_RANGE_SQR
				: isWithinWarehouseInteractionRange(villager);
		if (arrived) {
			villager.getNavigation().stop();
			villager.setDeltaMovement(Vec3.ZERO);
			villager.setNoAi(true);
			if (!warehouseReturning) {
				lookAtWarehouse(villager);
				if (!warehouseWorkProcessed && level instanceof ServerLevel serverLevel) {
					processPendingWarehouseWork(serverLevel);
				}
				if (++warehouseWorkTicks >= WAREHOUSE_WORK_TICKS) {
					if (level instanceof ServerLevel serverLevel) {
						closeWarehouseInteraction(serverLevel);
					}
					warehouseReturning = true;
					warehouseWorkTicks = 0;
					warehouseWalkTimeoutTicks = walkTimeoutFor(villager, villagerPosition());
					moveVillagerToward(villager, villagerPosition());
				}
			} else {
				completeWarehouseReturn(villager);
			}
			return true;
		}
		moveVillagerToward(villager, target);
		// If the outbound walk times out, the villager turns back without processing, so nothing
		// is moved and finishWarehouseWork shows no result. If the return walk times out, the
		// villager is teleported home.
		if (--warehouseWalkTimeoutTicks <= 0) {
			if (!warehouseReturning) {
				if (level instanceof ServerLevel serverLevel) {
					closeWarehouseInteraction(serverLevel);
				}
				warehouseReturning = true;
				warehouseWalkTimeoutTicks = walkTimeoutFor(villager, villagerPosition());
				moveVillagerToward(villager, villagerPosition());
			} else {
				completeWarehouseReturn(villager);
			}
		}
		return true;
	}

	// Ends a warehouse trip, whether the villager came home or is gone, and finishes its work.
	private void endWarehouseWork(ServerLevel serverLevel) {
		if (warehouseWorkTarget == null) {
			return;
		}
		warehouseWorkTarget = null;
		warehouseReturning = false;
		warehouseWorkTicks = 0;
		warehouseWalkTimeoutTicks = 0;
		finishWarehouseWork(serverLevel);
	}

	/**
	 * Snaps the villager to its home spot facing the table, then closes the trip.
	 */
	private void completeWarehouseReturn(AbstractVillager villager) {
		Vec3 home = villagerPosition();
		float yaw = villagerYaw();
		villager.getNavigation().stop();
		villager.teleportTo(home.x, home.y, home.z);
		villager.setYRot(yaw);
		villager.setYHeadRot(yaw);
		villager.setYBodyRot(yaw);
		villager.setDeltaMovement(Vec3.ZERO);
		villager.setNoAi(true);
		if (level instanceof ServerLevel serverLevel) {
			endWarehouseWork(serverLevel);
		}
	}

	/**
	 * Returns without marking the work processed while the requesting player is offline, so it is
	 * tried again on later ticks. The processed flag is set before the area check, so a lost area
	 * is not retried. For each slot, a positive request withdraws into that slot; otherwise the
	 * slot's stack is deposited.
	 */
	private void processPendingWarehouseWork(ServerLevel serverLevel) {
		if (warehouseWorkProcessed || pendingWarehouseSlots == null || pendingWarehousePlayerUuid == null) {
			return;
		}
		Player player = serverLevel.getPlayerByUUID(pendingWarehousePlayerUuid);
		if (player == null) {
			return;
		}
		if (warehouseInteractionBlock != null) {
			WarehouseContents.openForInteraction(serverLevel, warehouseInteractionBlock);
			warehouseInteractionOpen = true;
		}
		warehouseWorkProcessed = true;
		AABB box = getLinkedWarehouseBox();
		if (box == null || !WarehouseContents.areChunksLoaded(serverLevel, box)) {
			return;
		}
		for (int slot = 0; slot < pendingWarehouseSlots.getContainerSize(); slot++) {
			if (slot < pendingWarehouseRequests.length
					&& !pendingWarehouseRequests[slot].isEmpty()
					&& pendingWarehouseRequestCounts[slot] > 0L) {
				WarehouseContents.ExtractResult result = WarehouseContents.extract(
						serverLevel,
						box,
						pendingWarehouseRequests[slot],
						pendingWarehouseRequestCounts[slot],
						player
				);
				ItemStack extracted = result.stack();
				if (!extracted.isEmpty()) {
					ItemStack existing = pendingWarehouseSlots.getItem(slot);
					if (existing.isEmpty()) {
						pendingWarehouseSlots.setItem(slot, extracted);
						warehouseMovedOut += extracted.getCount();
					} else if (ItemStack.isSameItemSameComponents(existing, extracted)) {
						int accepted = Math.min(extracted.getCount(), existing.getMaxStackSize() - existing.getCount());
						existing.grow(accepted);
						warehouseMovedOut += accepted;
						if (accepted < extracted.getCount()) {
							player.getInventory().placeItemBackInInventory(extracted.copyWithCount(extracted.getCount() - accepted));
						}
					} else {
						player.getInventory().placeItemBackInInventory(extracted);
					}
				}
				warehouseFailedOut += result.remaining();
				continue;
			}
			// A slot with a positive request is only ever a withdrawal; it is never also a
			// deposit.
			ItemStack deposit = pendingWarehouseSlots.getItem(slot);
			if (deposit.isEmpty()) {
				continue;
			}
			WarehouseContents.InsertResult result = WarehouseContents.insert(serverLevel, box, deposit, player);
			warehouseMovedIn += result.moved();
			warehouseFailedIn += result.remaining();
			// Sets the stack back into the slot after insert, so whatever insert left in it stays
			// in the slot.
			pendingWarehouseSlots.setItem(slot, deposit);
		}
		pendingWarehouseSlots.setChanged();
	}

	/**
	 * Reports moved in, moved out, failed in and failed out, but only if processing ran. It then
	 * resets all pending trip state so a new request can start.
	 */
	private void finishWarehouseWork(ServerLevel serverLevel) {
		closeWarehouseInteraction(serverLevel);
		Player player = pendingWarehousePlayerUuid == null ? null : serverLevel.getPlayerByUUID(pendingWarehousePlayerUuid);
		if (player != null && warehouseWorkProcessed) {
			player.displayClientMessage(Component.translatable(
					"message.oblelix.trading_warehouse.result",
					warehouseMovedIn,
					warehouseMovedOut,
					warehouseFailedIn,
					warehouseFailedOut
			), true);
		}
		pendingWarehouseSlots = null;
		pendingWarehouseRequests = new ItemStack[0];
		pendingWarehouseRequestCounts = new long[0];
		pendingWarehousePlayerUuid = null;
		warehouseInteractionBlock = null;
		warehouseWorkProcessed = false;
		warehouseInteractionOpen = false;
		warehouseMovedIn = 0;
		warehouseFailedIn = 0;
		warehouseMovedOut = 0;
		warehouseFailedOut = 0L;
		setChanged();
	}

	private void closeWarehouseInteraction(ServerLevel serverLevel) {
		if (!warehouseInteractionOpen || warehouseInteractionBlock == null) {
			return;
		}
		WarehouseContents.closeForInteraction(serverLevel, warehouseInteractionBlock);
		warehouseInteractionOpen = false;
	}

	/**
	 * True when any operation slot holds an item, or any request within the slot range has a
	 * positive count. Requests past the container size are ignored.
	 */
	private static boolean hasWarehouseAction(Container operationSlots, ItemStack[] requests, long[] requestCounts) {
		for (int slot = 0; slot < operationSlots.getContainerSize(); slot++) {
			if (!operationSlots.getItem(slot).isEmpty()) {
				return true;
			}
			if (slot < requests.length && !requests[slot].isEmpty() && requestCounts[slot] > 0L) {
				return true;
			}
		}
		return false;
	}

	private static ItemStack[] copyRequests(ItemStack[] requests) {
		// Every element must be non-null, because each one is copied.
		ItemStack[] copy = new ItemStack[requests.length];
		for (int i = 0; i < requests.length; i++) {
			copy[i] = requests[i].copy();
		}
		return copy;
	}

	private void startWarehouseWalk(AbstractVillager villager, BlockPos target) {
		// The work target is the stand position, but arrival is checked against the interaction
		// block itself.
		warehouseWorkTarget = target.immutable();
		warehouseReturning = false;
		warehouseWorkTicks = 0;
		warehouseWalkTimeoutTicks = walkTimeoutFor(villager, Vec3.atBottomCenterOf(target));
		moveVillagerToward(villager, Vec3.atBottomCenterOf(target));
	}

	private void moveVillagerToward(AbstractVillager villager, Vec3 target) {
		villager.setNoAi(false);
		villager.getNavigation().moveTo(target.x, target.y, target.z, WAREHOUSE_WALK_SPEED);
	}

	/**
	 * Allows 40 ticks per block of straight-line distance, with a minimum of 400. Example: 15
	 * blocks gives 600 ticks, while 5 blocks gives 200, which is raised to 400.
	 */
	private static int walkTimeoutFor(AbstractVillager villager, Vec3 target) {
		int distanceAllowance = (int) Math.ceil(Math.sqrt(villager.distanceToSqr(target)) * 40.0D);
		return Math.max(WAREHOUSE_MIN_WALK_TIMEOUT_TICKS, distanceAllowance);
	}

	private void lookAtWarehouse(AbstractVillager villager) {
		if (warehouseInteractionBlock == null) {
			return;
		}
		faceVillagerToward(villager, Vec3.atCenterOf(warehouseInteractionBlock));
	}

	private boolean isWithinWarehouseInteractionRange(AbstractVillager villager) {
		return warehouseInteractionBlock != null
				&& villager.distanceToSqr(Vec3.atCenterOf(warehouseInteractionBlock)) <= WAREHOUSE_INTERACTION_RANGE_SQR;
	}

	/**
	 * Subtracting 90 degrees from atan2(z, x) gives the game's yaw, where 0 faces +Z. Example: a
	 * target straight along +Z gives 90 − 90 = 0.
	 */
	private static void faceVillagerToward(AbstractVillager villager, Vec3 target) {
		Vec3 offset = target.subtract(villager.position());
		float yaw = (float) (Math.toDegrees(Math.atan2(offset.z, offset.x)) - 90.0D);
		villager.setYRot(yaw);
		villager.setYHeadRot(yaw);
		villager.setYBodyRot(yaw);
	}

	public static boolean isValidProfessionBlockStack(ItemStack stack) {
		// Only items whose block appears in PROFESSION_BLOCKS count as job-site blocks.
		return !stack.isEmpty() && professionForStack(stack) != VillagerProfession.NONE;
	}

	public static boolean isValidTradingVillagerStack(ItemStack stack) {
		return isValidVillagerSlotStack(stack) || isWanderingTraderStack(stack);
	}

	public static boolean isWanderingTraderStack(ItemStack stack) {
		// A wandering-trader item without villager data is not accepted.
		return stack.is(ModItems.PACKED_WANDERING_TRADER.get()) && PackedVillagerItem.getVillagerData(stack) != null;
	}

	public boolean hasWanderingTrader() {
		return isWanderingTraderStack(items.get(VILLAGER_SLOT));
	}

	public boolean hasTradingVillager() {
		return isValidTradingVillagerStack(items.get(VILLAGER_SLOT));
	}

	/**
	 * Prefers the live entity, because the slot stack is only a snapshot.
	 */
	public boolean hasExperiencedTrade() {
		if (level instanceof ServerLevel serverLevel) {
			AbstractVillager displayedVillager = getDisplayedVillager(serverLevel);
			return displayedVillager != null
					? hasExperiencedTrade(displayedVillager)
					: hasExperiencedTrade(items.get(VILLAGER_SLOT));
		}
		return hasExperiencedTrade(items.get(VILLAGER_SLOT));
	}

	/**
	 * Refused once any trade has been used or the villager has gained experience or a level. The
	 * entity is packed first, so the stack is current before it is checked again. Dropping Offers
	 * makes spawnDisplayedVillager generate new trades; if the table is closed, this happens on
	 * the next spawn.
	 */
	public void rerollTrades() {
		if (hasExperiencedTrade()) {
			return;
		}

		storeDisplayedVillager();
		ItemStack stack = items.get(VILLAGER_SLOT);
		CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
		if (villagerTag == null) {
			return;
		}
		if (hasExperiencedTrade(stack)) {
			return;
		}

		villagerTag.remove("Offers");
		ItemDataHelper.getOrCreateTag(stack).put("VillagerData", villagerTag);
		setChanged();

		if (level instanceof ServerLevel serverLevel && !shouldStoreVillager(serverLevel)) {
			spawnDisplayedVillager(serverLevel);
		}
	}

	/**
	 * Turning force-open on clears any hiding deadline and shows the villager. Turning it off
	 * packs the villager if the table is outside open hours or hiding.
	 */
	public void toggleForceOpen() {
		forceOpen = !forceOpen;
		if (forceOpen) {
			hideUntilGameTime = 0L;
		}
		if (level instanceof ServerLevel serverLevel) {
			updateStatusData(serverLevel);
			if (forceOpen && hasTradingVillager() && getDisplayedVillager(serverLevel) == null) {
				spawnDisplayedVillager(serverLevel);
			} else if (!forceOpen && shouldStoreVillager(serverLevel)) {
				storeDisplayedVillager();
			}
		}
		setChanged();
	}

	/**
	 * The live entity is updated at once; a later spawn applies the flag through setSilent.
	 */
	public void toggleMuted() {
		muted = !muted;
		if (level instanceof ServerLevel serverLevel) {
			AbstractVillager villager = getDisplayedVillager(serverLevel);
			if (villager != null) {
				villager.setSilent(muted);
			}
		}
		setChanged();
	}

	/**
	 * Snapshots the entity into the slot, removes it and plays a door sound. With no live entity,
	 * only the UUID is cleared.
	 */
	public void storeDisplayedVillager() {
		if (!(level instanceof ServerLevel serverLevel)) {
			return;
		}
		AbstractVillager villager = getDisplayedVillager(serverLevel);
		if (villager == null) {
			displayedVillagerUuid = null;
			return;
		}

		items.set(VILLAGER_SLOT, createStoredVillagerStack(villager));
		displayedVillagerUuid = null;
		villager.discard();

		serverLevel.playSound(null, worldPosition, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.BLOCKS, 1.0F, 1.0F);
		setChanged();
	}

	private void refreshDisplayedVillager(ServerLevel serverLevel) {
		// Records whether the villager was visible before packing, so it is only brought back if
		// it was shown and should still be.
		boolean shouldRespawn = !shouldStoreVillager(serverLevel) && getDisplayedVillager(serverLevel) != null;
		storeDisplayedVillager();
		applyProfessionToStoredVillager();
		if (shouldRespawn && hasTradingVillager()) {
			spawnDisplayedVillager(serverLevel);
		}
	}

	/**
	 * Fresh offers are created only when the stored data has no Offers compound. Wandering traders
	 * then get their variant setup, and villagers get the block's profession and the cure
	 * discount. The slot is rewritten from the configured entity before it enters the world, and
	 * its UUID is recorded afterwards.
	 */
	private void spawnDisplayedVillager(ServerLevel serverLevel) {
		ItemStack stack = items.get(VILLAGER_SLOT);
		if (!(stack.getItem() instanceof PackedVillagerItem packedVillagerItem)) {
			return;
		}

		CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
		boolean shouldCreateOffers = villagerTag == null || !villagerTag.contains("Offers", Tag.TAG_COMPOUND);
		AbstractVillager villager = packedVillagerItem.createRenderEntity(serverLevel, stack);
		if (villager == null) {
			return;
		}
		if (shouldCreateOffers && villager instanceof WanderingTrader trader) {
			StructureTraderVariant variant = StructureTraderVariant.fromTrader(trader);
			if (variant != null) {
				variant.configure(trader, false);
			}
		}
		VillagerProfession profession = isWanderingTraderStack(stack)
				? VillagerProfession.NONE
				: professionForStack(items.get(PROFESSION_BLOCK_SLOT));

		// applyProfession returns true only when it generated new offers, so the discount is
		// applied only to offers created here.
		if (villager instanceof Villager actualVillager && (profession != VillagerProfession.NONE
				&& applyProfession(actualVillager, profession, serverLevel.random, shouldCreateOffers))) {
			applyCureDiscountToOffers(actualVillager.getOffers(), CureHouseBlockEntity.getCureCount(actualVillager));
		}
		if (villager instanceof Villager actualVillager) {
			pinDisplayedProfession(actualVillager);
			PackedVillagerItem.markOffersEnsuredThroughCurrentLevel(actualVillager);
		}

		Vec3 spawnPos = villagerPosition();
		float yaw = villagerYaw();
		villager.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, yaw, 0.0F);
		villager.setYHeadRot(yaw);
		villager.setYBodyRot(yaw);
		villager.setPersistenceRequired();
		villager.setSilent(muted);
		villager.setNoAi(true);
		villager.setInvulnerable(false);

		items.set(VILLAGER_SLOT, createStoredVillagerStack(villager));
		serverLevel.addFreshEntity(villager);
		displayedVillagerUuid = villager.getUUID();
		setChanged();
	}

	/**
	 * Runs every tick the villager is shown. It teleports the villager back to its spot, keeps the
	 * body facing the table and turns the head and pitch toward the nearest player.
	 */
	private void keepVillagerStill(AbstractVillager villager) {
		Vec3 position = villagerPosition();
		float yaw = villagerYaw();
		LookAngles lookAngles = getLookAngles(villager, yaw);
		villager.teleportTo(position.x, position.y, position.z);
		villager.setYRot(yaw);
		villager.setXRot(lookAngles.pitch());
		villager.setYHeadRot(lookAngles.yaw());
		villager.setYBodyRot(yaw);
		villager.setDeltaMovement(Vec3.ZERO);
		villager.getNavigation().stop();
		// Resets fall distance, since the repeated teleports could otherwise build it up.
		villager.fallDistance = 0.0F;
		villager.setNoAi(true);
	}

	/**
	 * Picks the closest non-spectator player by squared distance; with none nearby, it looks
	 * straight ahead toward the table.
	 */
	private LookAngles getLookAngles(AbstractVillager villager, float defaultYaw) {
		if (level == null) {
			return new LookAngles(defaultYaw, 0.0F);
		}

		Vec3 eyePosition = villager.getEyePosition();
		Player nearestPlayer = null;
		double nearestDistance = Double.MAX_VALUE;
		for (Player player : level.getEntitiesOfClass(Player.class, villager.getBoundingBox().inflate(LOOK_RANGE), nearby -> !nearby.isSpectator())) {
			double distance = player.distanceToSqr(villager);
			if (distance < nearestDistance) {
				nearestDistance = distance;
				nearestPlayer = player;
			}
		}

		if (nearestPlayer == null) {
			return new LookAngles(defaultYaw, 0.0F);
		}

		return lookAnglesToward(eyePosition, nearestPlayer.getEyePosition());
	}

	/**
	 * Pitch is negative when looking up. Example: a target 1 block higher and 1 block away
	 * horizontally gives atan2(1, 1) = 45, so the pitch is −45.
	 */
	private static LookAngles lookAnglesToward(Vec3 eyePosition, Vec3 target) {
		double dx = target.x - eyePosition.x;
		double dy = target.y - eyePosition.y;
		double dz = target.z - eyePosition.z;
		double horizontal = Math.sqrt(dx * dx + dz * dz);
		float headYaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
		float pitch = (float) -Math.toDegrees(Math.atan2(dy, horizontal));
		return new LookAngles(headYaw, pitch);
	}

	@Nullable
	private AbstractVillager getDisplayedVillager(ServerLevel serverLevel) {
		if (displayedVillagerUuid == null) {
			return null;
		}
		Entity entity = serverLevel.getEntity(displayedVillagerUuid);
		return entity instanceof AbstractVillager villager && entity.isAlive() ? villager : null;
	}

	private void discardDisplayedVillager(ServerLevel serverLevel) {
		AbstractVillager villager = getDisplayedVillager(serverLevel);
		if (villager != null) {
			villager.discard();
		}
		if (displayedVillagerUuid != null) {
			displayedVillagerUuid = null;
			setChanged();
		}
	}

	/**
	 * Only applies when no entity is shown. It decodes the stack into a temporary entity, restocks
	 * it, and rewrites the stack when a restock happened or used offers were cleared. Wandering
	 * traders restock through WanderingTraderRestock.
	 */
	private void restockStoredVillager(ServerLevel serverLevel) {
		if (getDisplayedVillager(serverLevel) != null) {
			return;
		}
		ItemStack stack = items.get(VILLAGER_SLOT);
		if (!(stack.getItem() instanceof PackedVillagerItem packedVillagerItem)) {
			return;
		}

		AbstractVillager villager = packedVillagerItem.createRenderEntity(serverLevel, stack);
		if (villager instanceof Villager actualVillager) {
			boolean hadUsedOffers = hasUsedOffers(actualVillager.getOffers());
			boolean shouldRestock = actualVillager.shouldRestock();
			if (shouldRestock) {
				actualVillager.restock();
			}
			if (shouldRestock || (hadUsedOffers && !hasUsedOffers(actualVillager.getOffers()))) {
				items.set(VILLAGER_SLOT, createStoredVillagerStack(actualVillager));
				setChanged();
			}
		} else if (villager instanceof WanderingTrader trader
				&& WanderingTraderRestock.restockIfDue(trader, serverLevel.getGameTime())) {
			items.set(VILLAGER_SLOT, createStoredVillagerStack(trader));
			setChanged();
		}
	}

	/**
	 * The same check on the live entity; only marks the block entity changed, since the entity
	 * itself holds the new state.
	 */
	private void restockDisplayedVillager(AbstractVillager villager, long gameTime) {
		if (villager instanceof Villager actualVillager) {
			boolean hadUsedOffers = hasUsedOffers(actualVillager.getOffers());
			boolean shouldRestock = actualVillager.shouldRestock();
			if (shouldRestock) {
				actualVillager.restock();
			}
			if (shouldRestock || (hadUsedOffers && !hasUsedOffers(actualVillager.getOffers()))) {
				setChanged();
			}
		} else if (villager instanceof WanderingTrader trader && WanderingTraderRestock.restockIfDue(trader, gameTime)) {
			setChanged();
		}
	}

	/**
	 * Returns true only when the profession actually changed. In that case the level is kept at
	 * least the minimum, offers are regenerated through that level and discounted, and the slot is
	 * rewritten. A matching profession just re-pins it and returns false.
	 */
	private boolean applyProfessionToDisplayedVillager(ServerLevel serverLevel) {
		AbstractVillager villager = getDisplayedVillager(serverLevel);
		if (!(villager instanceof Villager actualVillager)) {
			return false;
		}

		VillagerProfession profession = professionForStack(items.get(PROFESSION_BLOCK_SLOT));
		if (profession == VillagerProfession.NONE) {
			return false;
		}

		VillagerProfession oldProfession = actualVillager.getVillagerData().getProfession();
		int level = Math.max(VillagerData.MIN_VILLAGER_LEVEL, actualVillager.getVillagerData().getLevel());
		if (oldProfession == profession) {
			pinDisplayedProfession(actualVillager);
			return false;
		}
		VillagerData data = actualVillager.getVillagerData();
		actualVillager.setVillagerData(data.setProfession(profession).setLevel(level));
		MerchantOffers offers = PackedVillagerItem.createOffersThroughLevel(actualVillager, profession, level, serverLevel.random);
		applyCureDiscountToOffers(offers, CureHouseBlockEntity.getCureCount(actualVillager));
		actualVillager.setOffers(offers);
		PackedVillagerItem.markOffersEnsuredThroughCurrentLevel(actualVillager);
		pinDisplayedProfession(actualVillager);
		items.set(VILLAGER_SLOT, createStoredVillagerStack(actualVillager));
		return true;
	}

	/**
	 * Force-open overrides both closing hours and enemy hiding.
	 */
	private boolean shouldStoreVillager(ServerLevel serverLevel) {
		return !forceOpen && (!isOpenTime(serverLevel) || isHidingFromEnemy(serverLevel));
	}

	private boolean isHidingFromEnemy(ServerLevel serverLevel) {
		return !forceOpen && serverLevel.getGameTime() < hideUntilGameTime;
	}

	/**
	 * Example: day time 23000 is closed, while 24500 becomes 500 and is open.
	 */
	private static boolean isOpenTime(ServerLevel serverLevel) {
		long dayTime = serverLevel.getDayTime() % FULL_DAY_TIME;
		return dayTime < DAY_CLOSE_TIME;
	}

	/**
	 * True if any living hostile mob within 8 blocks of the table is targeting a villager,
	 * including the displayed one.
	 */
	private boolean hasNearbyThreat(ServerLevel serverLevel) {
		AbstractVillager displayedVillager = getDisplayedVillager(serverLevel);
		AABB area = new AABB(worldPosition).inflate(ENEMY_RANGE);
		for (Mob mob : serverLevel.getEntitiesOfClass(Mob.class, area, candidate -> candidate instanceof Enemy && candidate.isAlive())) {
			if (displayedVillager != null && mob.getTarget() == displayedVillager) {
				return true;
			}
			if (mob.getTarget() instanceof AbstractVillager) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The block behind the table, opposite its FACING direction, at the bottom centre.
	 */
	private Vec3 villagerPosition() {
		Direction facing = getBlockState().getValue(MachineHouseBlock.FACING);
		return Vec3.atBottomCenterOf(worldPosition.relative(facing.getOpposite()));
	}

	/**
	 * Faces the table centre. Example: with FACING north the villager stands on the +Z side, dz =
	 * −1, and atan2 gives −90, so the yaw is −180, facing north.
	 */
	private float villagerYaw() {
		Vec3 position = villagerPosition();
		Vec3 tableCenter = Vec3.atCenterOf(worldPosition);
		double dx = tableCenter.x - position.x;
		double dz = tableCenter.z - position.z;
		return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
	}

	/**
	 * Edits the packed data directly. When the block's profession differs, it writes the new
	 * profession id, keeps the level at least 1, drops Offers so the next spawn regenerates them,
	 * and records the id under PROFESSION_TAG. Wandering traders and slots without a job-site
	 * block are left unchanged.
	 */
	private void applyProfessionToStoredVillager() {
		ItemStack stack = items.get(VILLAGER_SLOT);
		CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
		if (villagerTag == null) {
			return;
		}

		VillagerProfession profession = professionForStack(items.get(PROFESSION_BLOCK_SLOT));
		if (isWanderingTraderStack(stack) || profession == VillagerProfession.NONE) {
			return;
		}

		CompoundTag villagerData = villagerTag.getCompound("VillagerData");
		ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession);
		if (professionId == null) {
			return;
		}
		String newProfession = professionId.toString();
		String oldProfession = villagerData.getString("profession");
		if (!newProfession.equals(oldProfession)) {
			villagerData.putString("profession", newProfession);
			villagerData.putInt("level", Math.max(1, villagerData.getInt("level")));
			villagerTag.remove("Offers");
			villagerTag.putString(PROFESSION_TAG, newProfession);
			ItemDataHelper.getOrCreateTag(stack).put("VillagerData", villagerTag);
			setChanged();
		}
	}

	/**
	 * Always sets the profession. It replaces offers and returns true only when shouldCreateOffers
	 * is set.
	 */
	private static boolean applyProfession(Villager villager, VillagerProfession profession, RandomSource random, boolean shouldCreateOffers) {
		VillagerData data = villager.getVillagerData();
		int level = Math.max(VillagerData.MIN_VILLAGER_LEVEL, data.getLevel());
		villager.setVillagerData(data.setProfession(profession).setLevel(level));
		if (shouldCreateOffers) {
			villager.setOffers(PackedVillagerItem.createOffersThroughLevel(villager, profession, level, random));
			PackedVillagerItem.markOffersEnsuredThroughCurrentLevel(villager);
			return true;
		}
		return false;
	}

	/**
	 * Stores the current profession id, or removes the key when the villager has no profession.
	 */
	private static void pinDisplayedProfession(Villager villager) {
		ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(villager.getVillagerData().getProfession());
		if (professionId != null && villager.getVillagerData().getProfession() != VillagerProfession.NONE) {
			villager.getPersistentData().putString(PINNED_PROFESSION_TAG, professionId.toString());
		} else {
			villager.getPersistentData().remove(PINNED_PROFESSION_TAG);
		}
	}

	/**
	 * Restores only the profession, not the level or offers. Returns false for a missing,
	 * unparsable, unknown or NONE id, or when the profession already matches.
	 */
	public static boolean restorePinnedProfession(Villager villager) {
		String professionName = villager.getPersistentData().getString(PINNED_PROFESSION_TAG);
		if (professionName.isEmpty()) {
			return false;
		}
		ResourceLocation professionId = ResourceLocation.tryParse(professionName);
		if (professionId == null || !BuiltInRegistries.VILLAGER_PROFESSION.containsKey(professionId)) {
			return false;
		}
		VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(professionId);
		if (profession == VillagerProfession.NONE || villager.getVillagerData().getProfession() == profession) {
			return false;
		}
		villager.setVillagerData(villager.getVillagerData().setProfession(profession));
		return true;
	}

	/**
	 * A cure count of zero or less leaves the offers unchanged.
	 */
	private static void applyCureDiscountToOffers(MerchantOffers offers, int cureCount) {
		if (cureCount <= 0) {
			return;
		}
		for (int i = 0; i < offers.size(); i++) {
			offers.set(i, CureHouseBlockEntity.createPermanentlyDiscountedOffer(offers.get(i), cureCount));
		}
	}

	/**
	 * Up to two offers per level from the minimum through the given level, capped at the maximum
	 * level. Example: level 3 with at least two listings at each level gives 6.
	 */
	private static int expectedOfferCount(VillagerProfession profession, int level) {
		Int2ObjectMap<VillagerTrades.ItemListing[]> levelTrades = VillagerTrades.TRADES.get(profession);
		if (levelTrades == null || levelTrades.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (int tradeLevel = VillagerData.MIN_VILLAGER_LEVEL; tradeLevel <= Math.min(VillagerData.MAX_VILLAGER_LEVEL, level); tradeLevel++) {
			VillagerTrades.ItemListing[] listings = levelTrades.get(tradeLevel);
			if (listings != null) {
				count += Math.min(2, listings.length);
			}
		}
		return count;
	}

	private static MerchantOffers createOffersThroughLevel(Villager villager, VillagerProfession profession, int level, RandomSource random) {
		MerchantOffers offers = new MerchantOffers();
		Int2ObjectMap<VillagerTrades.ItemListing[]> levelTrades = VillagerTrades.TRADES.get(profession);
		if (levelTrades == null || levelTrades.isEmpty()) {
			return offers;
		}

		for (int tradeLevel = VillagerData.MIN_VILLAGER_LEVEL; tradeLevel <= Math.min(VillagerData.MAX_VILLAGER_LEVEL, level); tradeLevel++) {
			VillagerTrades.ItemListing[] listings = levelTrades.get(tradeLevel);
			if (listings != null) {
				addOffersFromListings(offers, listings, 2, villager, random);
			}
		}
		return offers;
	}

	/**
	 * When there are more listings than count, picks count distinct random indexes; otherwise it
	 * takes all of them. Listings that return a null offer are skipped, so fewer offers may be
	 * added.
	 */
	private static void addOffersFromListings(MerchantOffers offers, VillagerTrades.ItemListing[] listings, int count, Villager villager, RandomSource random) {
		Set<Integer> chosenIndexes = new HashSet<>();
		if (listings.length > count) {
			while (chosenIndexes.size() < count) {
				chosenIndexes.add(random.nextInt(listings.length));
			}
		} else {
			for (int i = 0; i < listings.length; i++) {
				chosenIndexes.add(i);
			}
		}

		for (Integer index : chosenIndexes) {
			MerchantOffer offer = listings[index].getOffer(villager, random);
			if (offer != null) {
				offers.add(offer);
			}
		}
	}

	/**
	 * Wandering traders pack into the wandering-trader item, and all other villagers into the
	 * plain packed-villager item.
	 */
	private static ItemStack createStoredVillagerStack(AbstractVillager villager) {
		ItemStack stack = PackedVillagerItem.createFromVillager(
				villager instanceof WanderingTrader ? ModItems.PACKED_WANDERING_TRADER.get() : ModItems.PACKED_VILLAGER.get(),
				villager
		);
		CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
		if (villagerTag != null) {
			// Merchants should keep their temporary disabled AI only while displayed in the house.
			villagerTag.remove("NoAI");
			villagerTag.remove("Silent");
		}
		return stack;
	}

	/**
	 * True if any offer needs a restock, meaning it has been used.
	 */
	private static boolean hasUsedOffers(MerchantOffers offers) {
		for (MerchantOffer offer : offers) {
			if (offer.needsRestock()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wandering traders never count. A villager counts if it has experience, a level above 1, or
	 * any saved recipe with uses above 0.
	 */
	private static boolean hasExperiencedTrade(ItemStack stack) {
		if (isWanderingTraderStack(stack)) {
			return false;
		}
		CompoundTag villagerTag = PackedVillagerItem.getVillagerData(stack);
		if (villagerTag == null) {
			return false;
		}

		if (villagerTag.getInt("Xp") > 0) {
			return true;
		}
		if (villagerTag.getCompound("VillagerData").getInt("level") > 1) {
			return true;
		}
		if (!villagerTag.contains("Offers", Tag.TAG_COMPOUND)) {
			return false;
		}

		ListTag recipes = villagerTag.getCompound("Offers").getList("Recipes", Tag.TAG_COMPOUND);
		for (int i = 0; i < recipes.size(); i++) {
			if (recipes.getCompound(i).getInt("uses") > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Entity-side version of the same test; non-villager merchants always return false.
	 */
	private static boolean hasExperiencedTrade(AbstractVillager villager) {
		if (villager instanceof Villager actualVillager) {
			return actualVillager.getVillagerXp() > 0
					|| actualVillager.getVillagerData().getLevel() > 1
					|| hasUsedOffers(actualVillager.getOffers());
		}
		return false;
	}

	/**
	 * Anything that is not a block item, or whose block is not a job-site block, gives NONE.
	 */
	private static VillagerProfession professionForStack(ItemStack stack) {
		if (stack.getItem() instanceof BlockItem blockItem) {
			return PROFESSION_BLOCKS.getOrDefault(blockItem.getBlock(), VillagerProfession.NONE);
		}
		return VillagerProfession.NONE;
	}

	@Override
	protected void saveMachineData(CompoundTag tag) {
		if (displayedVillagerUuid != null) {
			tag.putUUID(VILLAGER_UUID_TAG, displayedVillagerUuid);
		}
		if (hideUntilGameTime > 0L) {
			tag.putLong(HIDE_UNTIL_TAG, hideUntilGameTime);
		}
		tag.putBoolean(FORCE_OPEN_TAG, forceOpen);
		tag.putBoolean(MUTED_TAG, muted);
	}

	@Override
	protected void loadMachineData(CompoundTag tag) {
		displayedVillagerUuid = tag.hasUUID(VILLAGER_UUID_TAG) ? tag.getUUID(VILLAGER_UUID_TAG) : null;
		hideUntilGameTime = tag.getLong(HIDE_UNTIL_TAG);
		forceOpen = tag.getBoolean(FORCE_OPEN_TAG);
		muted = tag.getBoolean(MUTED_TAG);
	}

	/**
	 * Head yaw and pitch in degrees.
	 */
	private record LookAngles(float yaw, float pitch) {
	}
}
