/*
 * Stores experience as a millibucket count of liquid experience, which the block gains from three
 * sources: orbs near the block, players crouching on top every few ticks, and the deposit and
 * withdraw buttons of its menu. The server tick pulls orbs toward the block and absorbs them, then
 * takes experience from crouching players, and it does nothing while no villager is present. Gains
 * and losses from orbs, players, buttons and the fluid handler go through
 * changeStoredLiquidExperience. That method clamps the count to 0..Integer.MAX_VALUE, re-clamps
 * the selected transfer amount and marks the entity changed. The fluid handler exposes the same
 * counter as one tank, and the container data mirrors the stored amount, the selected amount and
 * the last measured player experience to the menu.
 */
package com.oblelix.blockentity;

import com.oblelix.fluid.LiquidExperienceConversion;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.mixin.ExperienceOrbAccessor;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModFluids;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

public class ExperienceHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;

    public static final int BUTTON_DEPOSIT = 800;
    public static final int BUTTON_WITHDRAW = 801;
    public static final int BUTTON_AMOUNT_MINUS_ONE = 810;
    public static final int BUTTON_AMOUNT_MINUS_TEN = 811;
    public static final int BUTTON_AMOUNT_ALL = 812;
    public static final int BUTTON_AMOUNT_PLUS_ONE = 813;
    public static final int BUTTON_AMOUNT_PLUS_TEN = 814;
    /**
     * Ids at or above this value encode an exact amount, so id 10_025 selects 25 points;
     * setSelectedAmount still clamps the result.
     */
    public static final int BUTTON_SET_AMOUNT_START = 10_000;

    /**
     * Blocks added on every side of the block's own one-block box when searching for orbs, which
     * gives a 9x9x9 search box.
     */
    private static final int PICKUP_RANGE = 4;
    /**
     * An orb is absorbed only when its box comes within this distance of the block's box; orbs
     * farther away are pulled instead.
     */
    private static final double ABSORB_TOUCH_PADDING = 0.05D;
    private static final double ORB_PULL_STRENGTH = 0.08D;
    private static final double ORB_MAX_PULL_SPEED = 0.60D;
    private static final int SNEAK_DEPOSIT_INTERVAL_TICKS = 5;
    private static final double SNEAK_DEPOSIT_RATIO = 0.02D;
    private static final int SNEAK_DEPOSIT_MAX = 10;
    /**
     * The tank is bounded only by the int range, so free space is always computed as this value
     * minus the stored amount, and sums go through long.
     */
    private static final int LIQUID_EXPERIENCE_CAPACITY_MB = Integer.MAX_VALUE;
    private static final String STORED_LIQUID_EXPERIENCE_TAG = "StoredLiquidExperienceMb";
    /**
     * Read only when the current tag is absent; this value is in experience points and is
     * converted to millibuckets on load.
     */
    private static final String LEGACY_STORED_EXPERIENCE_TAG = "StoredExperience";

    private int storedLiquidExperienceMb;
    /**
     * Points moved per deposit or withdraw; 0 means move everything available, as transferAmount
     * shows.
     */
    private int selectedAmount;
    /**
     * The player's total experience as last measured when the menu opened or a button was pressed;
     * it feeds the menu and the upper bound of selectedAmount.
     */
    private int lastPlayerExperience;

    /**
     * Single-tank view of the same counter for fluid transfers; it accepts only liquid experience
     * and applies changes through changeStoredLiquidExperience.
     */
    private final IFluidHandler liquidExperienceHandler = new IFluidHandler() {
        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            // An empty tank reports FluidStack.EMPTY rather than a stack with an amount of zero.
            return tank == 0 && storedLiquidExperienceMb > 0
                    ? new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), storedLiquidExperienceMb)
                    : FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? LIQUID_EXPERIENCE_CAPACITY_MB : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && !stack.isEmpty() && stack.is(ModFluids.LIQUID_EXPERIENCE.get());
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!isFluidValid(0, resource)) {
                return 0;
            }

            // With 100 mB stored and a 500 mB offer, min(500, MAX_VALUE - 100) accepts all 500 mB;
            // a simulated fill reports the same amount without changing anything.
            int accepted = Math.min(resource.getAmount(), LIQUID_EXPERIENCE_CAPACITY_MB - storedLiquidExperienceMb);
            if (accepted > 0 && action.execute()) {
                changeStoredLiquidExperience(accepted);
            }
            return accepted;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            if (!isFluidValid(0, resource)) {
                return FluidStack.EMPTY;
            }

            // The fluid type is checked first, and the request is then served by its amount alone.
            return drain(resource.getAmount(), action);
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            // A negative request counts as zero, and a request larger than the contents drains
            // only what is stored.
            int drained = Math.min(Math.max(0, maxDrain), storedLiquidExperienceMb);
            if (drained <= 0) {
                return FluidStack.EMPTY;
            }

            FluidStack result = new FluidStack(ModFluids.LIQUID_EXPERIENCE.get(), drained);
            if (action.execute()) {
                changeStoredLiquidExperience(-drained);
            }
            return result;
        }
    };

    /**
     * Index 0 holds stored millibuckets, 1 the selected amount and 2 the last player experience;
     * set clamps each value to at least 0.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> storedLiquidExperienceMb;
                case 1 -> selectedAmount;
                case 2 -> lastPlayerExperience;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> storedLiquidExperienceMb = Math.max(0, value);
                case 1 -> selectedAmount = Math.max(0, value);
                case 2 -> lastPlayerExperience = Math.max(0, value);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public ExperienceHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.EXPERIENCE_HOUSE.get(), MachineHouseType.EXPERIENCE, pos, state, SLOT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ExperienceHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel) || !blockEntity.hasVillager()) {
            return;
        }

        blockEntity.pullNearbyExperience(serverLevel);
        blockEntity.depositFromSneakingPlayers(serverLevel);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return slot == VILLAGER_SLOT && isValidVillagerSlotStack(stack);
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // Measured before the menu is built, so the first synced values and the bound on the
        // selected amount reflect the player who opens it.
        lastPlayerExperience = totalExperience(player);
        clampSelectedAmount();
        return MachineHouseMenu.experience(containerId, inventory, this, worldPosition);
    }

    public ContainerData getData() {
        return data;
    }

    /**
     * Experience is read before the switch so that the "all" and percentage choices use current
     * values, and read again afterwards because a deposit or withdraw changes it.
     */
    public void clickButton(Player player, int id) {
        lastPlayerExperience = totalExperience(player);
        if (!hasVillager() && (id == BUTTON_DEPOSIT || id == BUTTON_WITHDRAW)) {
            return;
        }

        switch (id) {
            case BUTTON_DEPOSIT -> deposit(player);
            case BUTTON_WITHDRAW -> withdraw(player);
            case BUTTON_AMOUNT_MINUS_ONE -> setSelectedAmount(selectedAmount - 1);
            case BUTTON_AMOUNT_MINUS_TEN -> setSelectedAmount(selectedAmount - 10);
            // "All" picks the larger of the stored points and the player's points, so one choice
            // serves both directions.
            case BUTTON_AMOUNT_ALL -> setSelectedAmount(Math.max(getStoredExperiencePoints(), lastPlayerExperience));
            case BUTTON_AMOUNT_PLUS_ONE -> setSelectedAmount(selectedAmount + 1);
            case BUTTON_AMOUNT_PLUS_TEN -> setSelectedAmount(selectedAmount + 10);
            default -> {
                if (id >= BUTTON_SET_AMOUNT_START) {
                    setSelectedAmount(id - BUTTON_SET_AMOUNT_START);
                } else if (id >= 900 && id <= 1000) {
                    // Ids 900..1000 select a percentage of the larger of stored and player experience
                    int max = Math.max(1, Math.max(getStoredExperiencePoints(), lastPlayerExperience));
                    // For example, id 950 with a max of 300 gives round(300 * 0.5) = 150, while id
                    // 900 gives 0, which transferAmount treats as "everything".
                    setSelectedAmount(Math.round(max * ((id - 900) / 100.0F)));
                }
            }
        }

        lastPlayerExperience = totalExperience(player);
        // Clamping again lets the bound shrink when the stored total or the player's total dropped
        // during the action.
        clampSelectedAmount();
        setChanged();
    }

    public int getStoredExperience() {
        return getStoredExperiencePoints();
    }

    public int getStoredLiquidExperienceMb() {
        return storedLiquidExperienceMb;
    }

    public int getStoredExperiencePoints() {
        return LiquidExperienceConversion.toExperiencePoints(storedLiquidExperienceMb);
    }

    public IFluidHandler getLiquidExperienceHandler() {
        return liquidExperienceHandler;
    }

    /**
     * Spawns all stored experience as one orb at the block centre and empties the tank; it does
     * nothing on the client or when the stored amount converts to zero points.
     */
    public void dropStoredExperience(Level level, BlockPos pos) {
        int experiencePoints = getStoredExperiencePoints();
        if (!(level instanceof ServerLevel serverLevel) || experiencePoints <= 0) {
            return;
        }

        ExperienceOrb orb = new ExperienceOrb(
                serverLevel,
                pos.getX() + 0.5D,
                pos.getY() + 0.5D,
                pos.getZ() + 0.5D,
                experiencePoints
        );
        serverLevel.addFreshEntity(orb);
        storedLiquidExperienceMb = 0;
    }

    /**
     * Each orb found either touches the block and is absorbed up to the free space, or is nudged
     * toward the block centre; absorbed points are added in one tank change at the end.
     */
    private void pullNearbyExperience(ServerLevel serverLevel) {
        AABB area = new AABB(worldPosition).inflate(PICKUP_RANGE);
        List<ExperienceOrb> orbs = serverLevel.getEntitiesOfClass(
                ExperienceOrb.class,
                area,
                orb -> !orb.isRemoved()
        );

        if (orbs.isEmpty()) {
            return;
        }

        Vec3 target = Vec3.atCenterOf(worldPosition);
        AABB absorbArea = new AABB(worldPosition).inflate(ABSORB_TOUCH_PADDING);
        int absorbed = 0;
        // Free space counted in whole points; the integer division drops any partial point of
        // room.
        int availablePoints = (LIQUID_EXPERIENCE_CAPACITY_MB - storedLiquidExperienceMb) / LiquidExperienceConversion.MILLIBUCKETS_PER_POINT;

        for (ExperienceOrb orb : orbs) {
            // Once no room is left, orbs that touch the block fall through to the pull below
            // instead of being absorbed.
            if (availablePoints > 0 && absorbArea.intersects(orb.getBoundingBox())) {
                // A merged orb is worth every orb it stands for.
                ExperienceOrbAccessor merged = (ExperienceOrbAccessor) orb;
                int orbValue = orb.value * merged.oblelix$getCount();
                // For example, an orb worth 30 with 12 points of room gives up 12 and keeps 18.
                int absorbedFromOrb = Math.min(orbValue, availablePoints);
                absorbed += absorbedFromOrb;
                availablePoints -= absorbedFromOrb;
                // An orb worth more than the space left keeps its remainder, as one orb, and is not discarded.
                if (absorbedFromOrb >= orbValue) {
                    orb.discard();
                } else {
                    orb.value = orbValue - absorbedFromOrb;
                    // The count is reset to 1 so that the reduced value is not multiplied again at
                    // the next pickup.
                    merged.oblelix$setCount(1);
                }
                continue;
            }

            pullOrbToward(orb, target);
        }

        if (absorbed > 0) {
            // The conversion is capped at the int range, so a large point total cannot wrap.
            changeStoredLiquidExperience(pointsToMillibucketsCapped(absorbed));
        }
    }

    /**
     * Adds a fixed-size pull toward the target to the orb's current velocity, then caps the total
     * speed at ORB_MAX_PULL_SPEED.
     */
    private static void pullOrbToward(ExperienceOrb orb, Vec3 target) {
        Vec3 direction = target.subtract(orb.position());
        double distanceSqr = direction.lengthSqr();
        // An orb already at the centre is left alone, which also avoids normalizing a zero vector.
        if (distanceSqr <= 0.0000001D) {
            return;
        }

        Vec3 pull = direction.normalize().scale(ORB_PULL_STRENGTH);
        Vec3 velocity = orb.getDeltaMovement().add(pull);
        // Squared lengths are compared to skip a square root; a speed of 0.7 is scaled back to 0.6
        // in the same direction.
        if (velocity.lengthSqr() > ORB_MAX_PULL_SPEED * ORB_MAX_PULL_SPEED) {
            velocity = velocity.normalize().scale(ORB_MAX_PULL_SPEED);
        }
        orb.setDeltaMovement(velocity);
    }

    /**
     * Runs only on game ticks divisible by SNEAK_DEPOSIT_INTERVAL_TICKS and takes a share of each
     * crouching player's experience while that player stands on the block.
     */
    private void depositFromSneakingPlayers(ServerLevel serverLevel) {
        if (serverLevel.getGameTime() % SNEAK_DEPOSIT_INTERVAL_TICKS != 0L) {
            return;
        }

        // A layer 0.3 blocks high resting on the block's top face, so only players standing on the
        // block match.
        AABB topArea = new AABB(
                worldPosition.getX(),
                worldPosition.getY() + 1.0D,
                worldPosition.getZ(),
                worldPosition.getX() + 1.0D,
                worldPosition.getY() + 1.3D,
                worldPosition.getZ() + 1.0D
        );

        List<Player> players = serverLevel.getEntitiesOfClass(Player.class, topArea,
                player -> player.isAlive()
                        && !player.isSpectator()
                        && player.isShiftKeyDown());

        int deposited = 0;
        int availablePoints = (LIQUID_EXPERIENCE_CAPACITY_MB - storedLiquidExperienceMb) / LiquidExperienceConversion.MILLIBUCKETS_PER_POINT;
        for (Player player : players) {
            if (availablePoints <= 0) {
                break;
            }

            int playerExperience = totalExperience(player);
            if (playerExperience <= 0) {
                continue;
            }

            // This is 2% of the player's total rounded up, at least 1 and at most 10: 120 points
            // gives ceil(2.4) = 3, and 1000 points gives 10.
            int amount = Math.max(1, Math.min(SNEAK_DEPOSIT_MAX, (int) Math.ceil(playerExperience * SNEAK_DEPOSIT_RATIO)));
            // The amount is also limited to what the player has and to the room left, which is
            // shared by all players in this pass.
            amount = Math.min(Math.min(amount, playerExperience), availablePoints);
            player.giveExperiencePoints(-amount);
            deposited += amount;
            availablePoints -= amount;
        }

        if (deposited > 0) {
            changeStoredLiquidExperience(pointsToMillibucketsCapped(deposited));
        }
    }

    /**
     * Moves the selected amount, or all the player's points when no amount is selected, bounded by
     * the player's total and the free space.
     */
    private void deposit(Player player) {
        int playerExperience = totalExperience(player);
        int capacityInPoints = (LIQUID_EXPERIENCE_CAPACITY_MB - storedLiquidExperienceMb) / LiquidExperienceConversion.MILLIBUCKETS_PER_POINT;
        int amount = Math.min(Math.min(transferAmount(playerExperience), playerExperience), capacityInPoints);
        if (amount <= 0) {
            return;
        }

        player.giveExperiencePoints(-amount);
        changeStoredLiquidExperience(LiquidExperienceConversion.toMillibuckets(amount));
    }

    private void withdraw(Player player) {
        int storedExperiencePoints = getStoredExperiencePoints();
        // Bounded by the stored points, so a selection larger than the tank withdraws everything;
        // the tank is reduced before the player is paid.
        int amount = Math.min(transferAmount(storedExperiencePoints), storedExperiencePoints);
        if (amount <= 0) {
            return;
        }

        changeStoredLiquidExperience(-LiquidExperienceConversion.toMillibuckets(amount));
        player.giveExperiencePoints(amount);
    }

    private int transferAmount(int available) {
        // A selectedAmount of 0 means "everything available".
        return selectedAmount > 0 ? selectedAmount : available;
    }

    /**
     * Clamps to 0..max(stored points, last player experience); with 40 points stored and 100 on
     * the player, a request of 250 becomes 100.
     */
    private void setSelectedAmount(int amount) {
        int max = Math.max(getStoredExperiencePoints(), lastPlayerExperience);
        selectedAmount = Math.max(0, Math.min(Math.max(0, max), amount));
    }

    private void changeStoredLiquidExperience(int deltaMb) {
        // The sum is computed in long, so a large delta near the int limit clamps instead of
        // wrapping.
        long changed = (long) storedLiquidExperienceMb + deltaMb;
        storedLiquidExperienceMb = (int) Math.max(0L, Math.min(LIQUID_EXPERIENCE_CAPACITY_MB, changed));
        clampSelectedAmount();
        setChanged();
    }

    private static int pointsToMillibucketsCapped(int experiencePoints) {
        return (int) Math.min(
                LIQUID_EXPERIENCE_CAPACITY_MB,
                (long) Math.max(0, experiencePoints) * LiquidExperienceConversion.MILLIBUCKETS_PER_POINT
        );
    }

    private void clampSelectedAmount() {
        setSelectedAmount(selectedAmount);
    }

    /**
     * Level total plus the progress fraction: at level 2 with progress 0.5 and 11 points needed
     * for the next level, this gives 16 + round(5.5) = 22.
     */
    public static int totalExperience(Player player) {
        return xpAtLevel(player.experienceLevel)
                + Math.round(player.experienceProgress * player.getXpNeededForNextLevel());
    }

    /**
     * Piecewise quadratic giving the points needed to reach a level from zero: level 16 gives 352,
     * and level 17 gives (int)(722.5 - 688.5 + 360) = 394.
     */
    public static int xpAtLevel(int level) {
        if (level <= 0) {
            return 0;
        }
        if (level <= 16) {
            return level * level + 6 * level;
        }
        if (level <= 31) {
            return (int) (2.5D * level * level - 40.5D * level + 360D);
        }
        return (int) (4.5D * level * level - 162.5D * level + 2220D);
    }

    /**
     * Linear search for the highest level whose total does not exceed the points: 400 gives 17
     * because level 18 needs 441, and a negative input gives 0.
     */
    public static int levelForExperience(int experience) {
        int level = 0;
        while (xpAtLevel(level + 1) <= experience) {
            level++;
        }
        return level;
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt(STORED_LIQUID_EXPERIENCE_TAG, storedLiquidExperienceMb);
        tag.putInt("SelectedAmount", selectedAmount);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Newer saves store millibuckets directly, while older saves hold only points, which are
        // converted and capped.
        if (tag.contains(STORED_LIQUID_EXPERIENCE_TAG)) {
            storedLiquidExperienceMb = Math.max(0, tag.getInt(STORED_LIQUID_EXPERIENCE_TAG));
        } else {
            storedLiquidExperienceMb = pointsToMillibucketsCapped(tag.getInt(LEGACY_STORED_EXPERIENCE_TAG));
        }
        selectedAmount = Math.max(0, tag.getInt("SelectedAmount"));
        // Runs after the tank is loaded because the bound depends on it; lastPlayerExperience is
        // not saved, so the bound here may rest on the stored points alone.
        clampSelectedAmount();
    }
}
