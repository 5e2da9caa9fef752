/*
 * Steers nearby mobs of one chosen kind toward the house or away from it, but only while the house
 * has a villager and its target slot holds a spawn egg or a mob memory that records a mob. The
 * tick and controlArea run the same loop. Each one filters entities by target and age mode and
 * finds a flat direction. It then sends the mob's navigation either to a center point (friendly)
 * or to a point seven blocks further away (repel), and pushes babies directly. The friendly flag,
 * variant and age mode are fields that the menu reads and writes through the ContainerData, that
 * the toggle and cycle methods change, and that NBT save and load restore.
 */
package com.oblelix.blockentity;

import com.oblelix.item.MobMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class CatHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int EGG_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    public static final int MODE_BUTTON = 830;
    public static final int VARIANT_BUTTON = 831;
    public static final int AGE_MODE_BUTTON = 832;
    public static final int AGE_MODE_ALL = 0;
    public static final int AGE_MODE_ADULTS = 1;
    public static final int AGE_MODE_CHILDREN = 2;
    public static final int AGE_MODE_COUNT = 3;
    /**
     * Every write reduces variant into 0..10, whether through the menu data, cycling or loading.
     */
    public static final int VARIANT_COUNT = 11;

    /**
     * AABB(pos) is the one-block box of the house, so inflating it by 8 scans a cube 17 blocks
     * wide around it.
     */
    private static final double RANGE = 8.0D;
    private static final double NAVIGATION_SPEED = 1.15D;
    /**
     * In repel mode the navigation target lies this many blocks beyond the mob, along the
     * direction away from the center.
     */
    private static final double REPEL_DISTANCE = 7.0D;
    /**
     * Horizontal speed written straight into a baby mob's motion, on top of its pathfinding.
     */
    private static final double CHILD_MOVEMENT_ASSIST = 0.18D;

    /**
     * Starts true, so a new house attracts mobs; loading also falls back to true when the key is
     * absent.
     */
    private boolean friendly = true;
    private int variant;
    private int ageMode;

    /**
     * Index 0 is friendly as 1 or 0, index 1 is variant, index 2 is age mode. Writes wrap with
     * floorMod, so set(1, -1) gives variant 10 and set(2, 5) gives age mode 2.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> friendly ? 1 : 0;
                case 1 -> variant;
                case 2 -> ageMode;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                friendly = value != 0;
            } else if (index == 1) {
                variant = Math.floorMod(value, VARIANT_COUNT);
            } else if (index == 2) {
                ageMode = Math.floorMod(value, AGE_MODE_COUNT);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public CatHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CAT_HOUSE.get(), MachineHouseType.CAT, pos, state, SLOT_COUNT);
        // A fresh house gets a random variant in 0..10; loadMachineData overwrites it when saved
        // data exists.
        variant = RandomSource.create().nextInt(VARIANT_COUNT);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, CatHouseBlockEntity blockEntity) {
        // Mobs are moved only on the server side, and only while a villager is present and the
        // target slot holds a usable item.
        if (level.isClientSide || !blockEntity.hasVillager()) {
            return;
        }

        ItemStack egg = blockEntity.getItem(EGG_SLOT);
        if (!isTargetStack(egg)) {
            return;
        }

        AABB area = new AABB(pos).inflate(RANGE);
        Vec3 center = Vec3.atCenterOf(pos);

        // The filter captures this tick's egg stack and age mode, and only Mob instances are moved
        // because navigation needs a Mob.
        for (LivingEntity entity : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                candidate -> blockEntity.matchesTarget(egg, candidate)
                        && blockEntity.matchesAgeMode(candidate))) {
            if (entity instanceof Mob mob) {
                // Friendly points from the mob to the center. Repel points from the center to the
                // mob, with the stable fallback so that a mob standing on the center is still
                // pushed somewhere.
                Vec3 direction = blockEntity.friendly
                        ? horizontalDirection(entity.position(), center, entity, false)
                        : horizontalDirection(center, entity.position(), entity, true);
                // A zero vector can come only from the friendly case, for a mob already within 0.1
                // blocks of the center horizontally; repel directions are always unit length.
                if (direction.lengthSqr() < 0.01D) {
                    continue;
                }

                // Friendly targets the house center, including its height. Repel targets a point
                // further out: a mob 3 blocks east of the center gets direction (1,0,0) and a
                // target 10 blocks east.
                Vec3 target = blockEntity.friendly
                        ? center
                        : entity.position().add(direction.scale(REPEL_DISTANCE));
                mob.getNavigation().moveTo(target.x, target.y, target.z, NAVIGATION_SPEED);
                if (entity.isBaby()) {
                    assistChildMovement(mob, direction);
                }
            }
        }
    }

    /**
     * Runs the same steering over a caller-given box and its midpoint instead of the house range.
     * Returns true when at least one mob received a move order; mobs skipped as already centred do
     * not count.
     */
    public boolean controlArea(Level level, AABB area) {
        if (level.isClientSide || !hasVillager()) {
            return false;
        }
        ItemStack egg = getItem(EGG_SLOT);
        if (!isTargetStack(egg)) {
            return false;
        }

        // The midpoint of the box; for example, x from 0 to 10 gives 5.
        Vec3 center = new Vec3(
                (area.minX + area.maxX) * 0.5D,
                (area.minY + area.maxY) * 0.5D,
                (area.minZ + area.maxZ) * 0.5D
        );
        boolean moved = false;
        for (LivingEntity entity : level.getEntitiesOfClass(
                LivingEntity.class,
                area,
                candidate -> matchesTarget(egg, candidate) && matchesAgeMode(candidate))) {
            if (entity instanceof Mob mob) {
                Vec3 direction = friendly
                        ? horizontalDirection(entity.position(), center, entity, false)
                        : horizontalDirection(center, entity.position(), entity, true);
                if (direction.lengthSqr() < 0.01D) {
                    continue;
                }

                Vec3 target = friendly
                        ? center
                        : entity.position().add(direction.scale(REPEL_DISTANCE));
                mob.getNavigation().moveTo(target.x, target.y, target.z, NAVIGATION_SPEED);
                if (entity.isBaby()) {
                    assistChildMovement(mob, direction);
                }
                moved = true;
            }
        }

        return moved;
    }

    /**
     * Ignores height, normalises the x/z difference, and treats anything shorter than 0.1 blocks
     * as coincident, returning either zero or a per-entity fallback.
     */
    private static Vec3 horizontalDirection(
            Vec3 from,
            Vec3 to,
            LivingEntity entity,
            boolean useStableFallback
    ) {
        Vec3 direction = new Vec3(to.x - from.x, 0.0D, to.z - from.z);
        if (direction.lengthSqr() >= 0.01D) {
            return direction.normalize();
        }
        if (!useStableFallback) {
            return Vec3.ZERO;
        }
        // Derive a per-entity stable direction from the UUID when the points coincide.
        long seed = entity.getUUID().getMostSignificantBits() ^ entity.getUUID().getLeastSignificantBits();
        // floorMod folds any seed, including a negative one, into whole degrees 0..359, so the
        // same entity always gets the same heading.
        double angle = Math.floorMod(seed, 360L) * (Math.PI / 180.0D);
        return new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
    }

    /**
     * Replaces horizontal motion with the unit direction times 0.18 and keeps vertical motion, so
     * jumps and falls are unaffected. hurtMarked makes the new velocity get sent to clients.
     */
    private static void assistChildMovement(Mob mob, Vec3 direction) {
        Vec3 movement = mob.getDeltaMovement();
        mob.setDeltaMovement(
                direction.x * CHILD_MOVEMENT_ASSIST,
                movement.y,
                direction.z * CHILD_MOVEMENT_ASSIST
        );
        mob.hurtMarked = true;
    }

    public ContainerData getData() {
        return data;
    }

    public int getVariant() {
        return variant;
    }

    public void toggleFriendly() {
        friendly = !friendly;
        setChanged();
    }

    public void cycleVariant() {
        // Wraps from 10 back to 0; setChanged marks the new value for saving.
        variant = (variant + 1) % VARIANT_COUNT;
        setChanged();
    }

    public void cycleAgeMode() {
        ageMode = (ageMode + 1) % AGE_MODE_COUNT;
        setChanged();
    }

    /**
     * ageMode always stays within 0..2, so exactly one branch applies: 0 passes every entity, 1
     * only non-babies, 2 only babies.
     */
    private boolean matchesAgeMode(LivingEntity entity) {
        return ageMode == AGE_MODE_ALL
                || (ageMode == AGE_MODE_ADULTS && !entity.isBaby())
                || (ageMode == AGE_MODE_CHILDREN && entity.isBaby());
    }

    /**
     * A spawn egg matches on exact entity type. Any other stack must be a mob memory, and the
     * comparison is left to MobMemoryItem.matches.
     */
    private boolean matchesTarget(ItemStack stack, LivingEntity entity) {
        if (stack.getItem() instanceof SpawnEggItem spawnEgg) {
            return entity.getType() == spawnEgg.getType(stack);
        }
        return stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.matches(stack, entity);
    }

    /**
     * Any spawn egg qualifies, but a mob memory only when it records a mob; an empty slot fails
     * both tests, which stops the tick early.
     */
    public static boolean isTargetStack(ItemStack stack) {
        return stack.getItem() instanceof SpawnEggItem
                || stack.is(ModItems.MOB_MEMORY.get()) && MobMemoryItem.hasMob(stack);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The target slot accepts only valid target items; every other slot follows the base class
        // rules.
        return slot == EGG_SLOT ? isTargetStack(stack) : super.canPlaceItem(slot, stack);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation from any side may insert only into the target slot.
        return slot == EGG_SLOT && isTargetStack(stack);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean("Friendly", friendly);
        tag.putInt("Variant", variant);
        tag.putInt("AgeMode", ageMode);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // getInt returns 0 for missing keys, and floorMod keeps any saved value inside the allowed
        // ranges.
        friendly = !tag.contains("Friendly") || tag.getBoolean("Friendly");
        variant = Math.floorMod(tag.getInt("Variant"), VARIANT_COUNT);
        ageMode = Math.floorMod(tag.getInt("AgeMode"), AGE_MODE_COUNT);
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.cat(containerId, inventory, this, worldPosition);
    }
}
