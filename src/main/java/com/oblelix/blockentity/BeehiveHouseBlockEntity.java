/*
 * Stores bees that come near the house as saved entity data, holds each for BEE_WORK_TIME ticks,
 * then respawns it in front of the house and adds one honey point per finished stay. While
 * hasVillager() is true, tick first lets guideNearbyBees steer and capture bees on every tenth
 * call, then advances the stored bees. Afterwards it spends honey points on glass bottles in slots
 * 1 to 5, and on a honey block only when no bottle can be filled. Released bees carry their home
 * position, dimension and release time in persistent data, which shouldReturn reads to call them
 * back. storedBees and honeyPoints reach the menu through the ContainerData and are written by
 * saveMachineData.
 */
package com.oblelix.blockentity;

import com.oblelix.block.MachineHouseBlock;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BeehiveHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    /**
     * Product slots run from 1 to 5; PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT gives the exclusive
     * end 6, equal to SLOT_COUNT.
     */
    public static final int PRODUCT_SLOT_START = 1;

    public static final int PRODUCT_SLOT_COUNT = 5;

    public static final int SLOT_COUNT = 6;

    /**
     * enterHive, guideNearbyBees and loadMachineData all stop adding bees at this count.
     */
    public static final int MAX_BEES = 10;

    /**
     * Each finished bee adds one point, and Math.min in tick discards any point beyond 64.
     */
    public static final int MAX_HONEY_POINTS = 64;

    private static final int BEE_WORK_TIME = 2400;

    private static final int BOTTLE_POINTS = 5;

    private static final int BLOCK_POINTS = 20;

    /**
     * The entity search in guideNearbyBees runs only on every tenth call.
     */
    private static final int BEE_SEARCH_INTERVAL = 10;

    /**
     * The search box reaches 48 blocks past the house block in every direction.
     */
    private static final int BEE_SEARCH_RADIUS = 48;

    private static final double UNASSIGNED_BEE_RADIUS = 20.0D;

    /**
     * Bees farther than this from the entrance are driven at speed 1.35 and given extra velocity;
     * assigned bees without nectar that are farther than this from the house are also called back.
     */
    private static final double FORCED_RETURN_DISTANCE = 14.0D;

    /**
     * Ticks after release at which an assigned bee without nectar is called back.
     */
    private static final int MAX_OUTSIDE_TIME = 900;

    private static final double DISTANT_RETURN_ASSIST = 0.12D;

    /**
     * These persistent-data keys are written by releaseBee and read by shouldReturn and
     * belongsToHouse.
     */
    private static final String HOME_POS_TAG = "ObleLixBeeHome";

    private static final String HOME_DIMENSION_TAG = "ObleLixBeeDimension";

    private static final String RELEASE_TIME_TAG = "ObleLixBeeReleaseTime";

    /**
     * Bees currently inside, in arrival order; each entry owns its saved entity data and its tick
     * count.
     */
    private final List<StoredBee> storedBees = new ArrayList<>();

    private int honeyPoints;

    private int searchCooldown;

    /**
     * Index 0 is honeyPoints and index 1 is the number of stored bees; only index 0 can be
     * written, and writes are clamped to 0..64.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> BeehiveHouseBlockEntity.this.honeyPoints;
                case 1 -> BeehiveHouseBlockEntity.this.storedBees.size();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> BeehiveHouseBlockEntity.this.honeyPoints = clamp(value, 0, MAX_HONEY_POINTS);
                default -> {}
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public BeehiveHouseBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.BEEHIVE_HOUSE.get(), MachineHouseType.BEEHIVE, pos, blockState, SLOT_COUNT);
    }

    public ContainerData getData() {
        return this.data;
    }

    /**
     * Refuses when the house is full; otherwise it snapshots the bee and removes it from the
     * world. Passengers, Leash and UUID are dropped from the snapshot, so the load in releaseBee
     * does not restore riders, a leash or the old identity. Returns true only if the bee was
     * stored.
     */
    private boolean enterHive(Bee bee) {
        if (this.storedBees.size() >= MAX_BEES) {
            return false;
        }

        CompoundTag entityData = new CompoundTag();
        bee.saveWithoutId(entityData);
        entityData.remove("Passengers");
        entityData.remove("Leash");
        entityData.remove("UUID");
        this.storedBees.add(new StoredBee(entityData, 0));
        bee.discard();
        setChanged();
        return true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BeehiveHouseBlockEntity blockEntity) {
        boolean changed = false;

        // Honey conversion below runs even without a villager, but bees are only guided and
        // released while hasVillager() is true.
        if (blockEntity.hasVillager()) {
            changed |= blockEntity.guideNearbyBees(level, pos, state);
            // Removing through the iterator lets finished bees leave the list while it is being
            // walked.
            Iterator<StoredBee> iterator = blockEntity.storedBees.iterator();
            while (iterator.hasNext()) {
                StoredBee storedBee = iterator.next();
                storedBee.ticksInHive++;
                if (storedBee.ticksInHive >= BEE_WORK_TIME) {
                    iterator.remove();
                    blockEntity.releaseBee(level, pos, state, storedBee);
                    blockEntity.honeyPoints = Math.min(MAX_HONEY_POINTS, blockEntity.honeyPoints + 1);
                    changed = true;
                }
            }
        }

        // Fills as many bottles as the points allow within one tick. With 23 points and two single
        // glass bottles, two conversions leave 13 points, and the loop stops when convertOneBottle
        // finds no further bottle.
        while (blockEntity.honeyPoints >= BOTTLE_POINTS && blockEntity.convertOneBottle()) {
            blockEntity.honeyPoints -= BOTTLE_POINTS;
            changed = true;
        }

        // A honey block costs 20 points, is made at most once per tick, and is made only when no
        // bottle could be filled, so bottles take priority. For example, 23 points and no bottles
        // give one block and leave 3 points.
        if (blockEntity.honeyPoints >= BLOCK_POINTS
                && !blockEntity.hasConvertibleBottle()
                && blockEntity.addProduct(new ItemStack(Items.HONEY_BLOCK))) {
            blockEntity.honeyPoints -= BLOCK_POINTS;
            changed = true;
        }

        if (changed) {
            blockEntity.setChanged();
        }
    }

    /**
     * On a server with room left, and only on every tenth call, this finds the bees that
     * shouldReturn accepts. It marks this house as each bee's hive and steers the bee to the
     * entrance. A bee is stored once it is within 2.5 blocks of the house centre or 2 blocks of
     * the entrance. Returns true if at least one bee entered.
     */
    private boolean guideNearbyBees(Level level, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel) || this.storedBees.size() >= MAX_BEES) {
            return false;
        }

        this.searchCooldown++;
        if (this.searchCooldown < BEE_SEARCH_INTERVAL) {
            return false;
        }
        this.searchCooldown = 0;

        boolean changed = false;
        AABB area = new AABB(pos).inflate(BEE_SEARCH_RADIUS);
        List<Bee> candidates = level.getEntitiesOfClass(Bee.class, area,
                bee -> shouldReturn(bee, level, pos));
        for (Bee bee : candidates) {
            // Capacity can fill up inside this loop as bees enter.
            if (this.storedBees.size() >= MAX_BEES) {
                break;
            }

            rememberHive(bee, pos);
            Vec3 entrance = entrancePosition(pos, state);
            // Zeroes the 400-tick stay-out countdown that releaseBee sets, so a released bee can
            // be called back before it runs out.
            bee.setStayOutOfHiveCountdown(0);
            double distance = bee.position().distanceTo(entrance);
            bee.getNavigation().moveTo(entrance.x, entrance.y, entrance.z,
                    distance > FORCED_RETURN_DISTANCE ? 1.35D : 1.15D);
            bee.getMoveControl().setWantedPosition(entrance.x, entrance.y, entrance.z,
                    distance > FORCED_RETURN_DISTANCE ? 1.35D : 1.15D);
            if (distance > FORCED_RETURN_DISTANCE) {
                assistDistantReturn(bee, entrance);
            }
            if ((pos.closerToCenterThan(bee.position(), 2.5D) || distance < 2.0D) && enterHive(bee)) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Dead bees and bees that have stung never qualify. Unassigned bees qualify only when they
     * carry nectar within 20 blocks of the house centre. Assigned bees must belong to this house;
     * they then qualify when they carry nectar, have been out at least 900 ticks, or are more than
     * 14 blocks away. For example, a bee released at game time 1000 qualifies from game time 1900.
     */
    private static boolean shouldReturn(Bee bee, Level level, BlockPos pos) {
        if (!bee.isAlive() || bee.hasStung()) {
            return false;
        }

        CompoundTag data = bee.getPersistentData();
        boolean assigned = data.contains(HOME_POS_TAG) && data.contains(HOME_DIMENSION_TAG);
        if (!assigned) {
            return bee.hasNectar() && pos.closerToCenterThan(bee.position(), UNASSIGNED_BEE_RADIUS);
        }

        if (!belongsToHouse(bee, level, pos)) {
            return false;
        }
        if (bee.hasNectar()) {
            return true;
        }

        long releasedAt = bee.getPersistentData().getLong(RELEASE_TIME_TAG);
        boolean outsideTooLong = level.getGameTime() - releasedAt >= MAX_OUTSIDE_TIME;
        return outsideTooLong || !pos.closerToCenterThan(bee.position(), FORCED_RETURN_DISTANCE);
    }

    /**
     * Both the stored packed block position and the dimension id must match, so a house at the
     * same coordinates in another dimension does not claim the bee.
     */
    private static boolean belongsToHouse(Bee bee, Level level, BlockPos pos) {
        CompoundTag data = bee.getPersistentData();
        return data.contains(HOME_POS_TAG)
                && data.getLong(HOME_POS_TAG) == pos.asLong()
                && level.dimension().location().toString().equals(data.getString(HOME_DIMENSION_TAG));
    }

    /**
     * Keeps 65% of the bee's current velocity and adds 0.12 toward the entrance. It does nothing
     * within 0.1 blocks of the entrance (squared length under 0.01), where the direction is too
     * short to normalise reliably. hurtMarked flags the changed velocity for sending to clients.
     */
    private static void assistDistantReturn(Bee bee, Vec3 entrance) {
        Vec3 offset = entrance.subtract(bee.position());
        if (offset.lengthSqr() < 0.01D) {
            return;
        }
        Vec3 movement = bee.getDeltaMovement()
                .scale(0.65D)
                .add(offset.normalize().scale(DISTANT_RETURN_ASSIST));
        bee.setDeltaMovement(movement);
        bee.hurtMarked = true;
    }

    /**
     * The entrance is the centre of the block the house faces, 0.6 above its floor; states without
     * FACING use SOUTH.
     */
    private Vec3 entrancePosition(BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(MachineHouseBlock.FACING)
                ? state.getValue(MachineHouseBlock.FACING)
                : Direction.SOUTH;
        BlockPos entrance = pos.relative(facing);
        return new Vec3(entrance.getX() + 0.5D, entrance.getY() + 0.6D, entrance.getZ() + 0.5D);
    }

    // Points the bee's vanilla hive position at this house by round-tripping its save data.
    private void rememberHive(Bee bee, BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        bee.addAdditionalSaveData(tag);
        tag.put("hive_pos", NbtUtils.writeBlockPos(pos));
        bee.readAdditionalSaveData(tag);
    }

    /**
     * Acts only on a server. It rebuilds the bee from a copy of its snapshot, so the stored tag is
     * left unchanged, and clears its nectar so hasNectar no longer sends it straight back. It then
     * records the home and release time, and places the bee at the exit block centre, 0.2 above
     * its floor, facing away from the house.
     */
    private void releaseBee(Level level, BlockPos pos, BlockState state, StoredBee storedBee) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Bee bee = EntityType.BEE.create(level);
        if (bee == null) {
            return;
        }

        bee.load(storedBee.entityData.copy());
        bee.dropOffNectar();
        CompoundTag persistentData = bee.getPersistentData();
        persistentData.putLong(HOME_POS_TAG, pos.asLong());
        persistentData.putString(HOME_DIMENSION_TAG, level.dimension().location().toString());
        persistentData.putLong(RELEASE_TIME_TAG, level.getGameTime());
        Direction facing = state.hasProperty(MachineHouseBlock.FACING)
                ? state.getValue(MachineHouseBlock.FACING)
                : Direction.SOUTH;
        BlockPos exit = pos.relative(facing);
        bee.moveTo(exit.getX() + 0.5D, exit.getY() + 0.2D, exit.getZ() + 0.5D, facing.toYRot(), 0.0F);
        bee.setStayOutOfHiveCountdown(400);
        serverLevel.addFreshEntity(bee);
    }

    /**
     * Fills one glass bottle per call. A lone bottle is swapped for a honey bottle in its own
     * slot, so no free slot is needed. From a larger stack, one bottle is removed only after
     * canAddProduct confirms the honey bottle has room, so the addProduct that follows cannot
     * fail.
     */
    private boolean convertOneBottle() {
        ItemStack output = new ItemStack(Items.HONEY_BOTTLE);
        for (int slot = PRODUCT_SLOT_START; slot < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.is(Items.GLASS_BOTTLE)) {
                if (stack.getCount() == 1) {
                    items.set(slot, output);
                    return true;
                }
                if (canAddProduct(output)) {
                    stack.shrink(1);
                    addProduct(output);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Repeats the point check so the honey block step in tick can tell whether the bottle loop
     * stopped for lack of points or for lack of a convertible bottle.
     */
    private boolean hasConvertibleBottle() {
        return this.honeyPoints >= BOTTLE_POINTS && canConvertAnyBottle();
    }

    private boolean canConvertAnyBottle() {
        ItemStack output = new ItemStack(Items.HONEY_BOTTLE);
        for (int slot = PRODUCT_SLOT_START; slot < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            // Uses the same conditions as convertOneBottle, so this returns true exactly when a
            // conversion would succeed.
            if (stack.is(Items.GLASS_BOTTLE) && (stack.getCount() == 1 || canAddProduct(output))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A slot has room if it is empty, or if it holds the same item with the same components below
     * its max stack size; && binds tighter than ||, so an empty slot always counts.
     */
    private boolean canAddProduct(ItemStack result) {
        for (int slot = PRODUCT_SLOT_START; slot < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty() || ItemStack.isSameItemSameComponents(stack, result)
                    && stack.getCount() < stack.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans the slots in order, placing into the first empty slot or growing the first matching
     * stack that is not full. Growing by one assumes a single-item result, which is what every
     * caller passes.
     */
    private boolean addProduct(ItemStack result) {
        for (int slot = PRODUCT_SLOT_START; slot < PRODUCT_SLOT_START + PRODUCT_SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) {
                items.set(slot, result.copy());
                return true;
            }
            if (ItemStack.isSameItemSameComponents(stack, result)
                    && stack.getCount() < stack.getMaxStackSize()) {
                stack.grow(1);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            case VILLAGER_SLOT -> isValidVillagerSlotStack(stack);
            // Only glass bottles can be placed into product slots; honey products reach these
            // slots only through items.set and grow inside this class.
            case PRODUCT_SLOT_START, 2, 3, 4, 5 -> stack.is(Items.GLASS_BOTTLE);
            default -> false;
        };
    }

    /**
     * Automation may insert glass bottles but take out only honey bottles and honey blocks, so
     * empty bottles stay in place to be filled.
     */
    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        return slot >= PRODUCT_SLOT_START && slot < SLOT_COUNT
                && stack.is(Items.GLASS_BOTTLE);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        return slot >= PRODUCT_SLOT_START && slot < SLOT_COUNT
                && (stack.is(Items.HONEY_BOTTLE) || stack.is(Items.HONEY_BLOCK));
    }

    /**
     * Saves a copy of each bee's entity data with its tick count, in list order.
     */
    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("HoneyPoints", this.honeyPoints);
        ListTag bees = new ListTag();
        for (StoredBee storedBee : this.storedBees) {
            CompoundTag beeTag = new CompoundTag();
            beeTag.put("EntityData", storedBee.entityData.copy());
            beeTag.putInt("TicksInHive", storedBee.ticksInHive);
            bees.add(beeTag);
        }
        tag.put("Bees", bees);
    }

    /**
     * Clamps honey points to 0..64 and each bee's ticks to 0..2400, and keeps only the first ten
     * saved bees, dropping any extra entries.
     */
    @Override
    protected void loadMachineData(CompoundTag tag) {
        this.honeyPoints = clamp(tag.getInt("HoneyPoints"), 0, MAX_HONEY_POINTS);
        this.storedBees.clear();
        ListTag bees = tag.getList("Bees", Tag.TAG_COMPOUND);
        for (int index = 0; index < bees.size() && this.storedBees.size() < MAX_BEES; index++) {
            CompoundTag beeTag = bees.getCompound(index);
            this.storedBees.add(new StoredBee(
                    beeTag.getCompound("EntityData"),
                    clamp(beeTag.getInt("TicksInHive"), 0, BEE_WORK_TIME)));
        }
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return MachineHouseMenu.beehive(containerId, playerInventory, this, this.worldPosition);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Holds the saved data of one bee inside the house and how many ticks it has spent there.
     */
    private static class StoredBee {
        private final CompoundTag entityData;

        private int ticksInHive;

        StoredBee(CompoundTag entityData, int ticksInHive) {
            this.entityData = entityData;
            this.ticksInHive = ticksInHive;
        }
    }
}
