/*
 * Spawns mobs from spawn eggs held in a machine house that has a villager, either near the house
 * itself or across a caller-supplied area. The static tick reads only egg slot 1 and scatters
 * spawns around the house. tickMultiSpawner draws a random type from up to nine egg slots for each
 * spawn and places it inside the given box. Both paths share one progress counter, the speed and
 * amount modes and the running flag. The ContainerData and clickButton let the menu read and
 * change those settings, and saveMachineData and loadMachineData keep them across reloads.
 */
package com.oblelix.blockentity;

import com.oblelix.entity.StructureTraderVariant;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModChunkTickets;
import com.oblelix.registry.ModEntityTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class SpawnerHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int EGG_SLOT = 1;
    public static final int EGG_SLOT_START = 1;
    public static final int EGG_SLOT_COUNT = 9;
    public static final int SLOT_COUNT = 10;
    public static final String XP_TAG = "ObleLixSpawnerXp";
    /**
     * Ticks per spawn wave, indexed by speedMode; the default mode 1 waits 400 ticks.
     */
    private static final int[] SPEED_TICKS = {800, 400, 200};
    /**
     * MIN_COUNTS and MAX_COUNTS are paired by amount mode and give the inclusive range of spawns
     * per wave. Only the first three modes are reachable unless the house is linked to a multi
     * house.
     */
    private static final int[] MIN_COUNTS = {1, 2, 3, 5, 8};
    private static final int[] MAX_COUNTS = {2, 3, 4, 8, 12};
    private static final int SINGLE_SPAWNER_AMOUNT_MODE_COUNT = 3;

    private int progress;
    private int speedMode = 1;
    private int amountMode = 1;
    private boolean forceExperience;
    private boolean ignorePlayers;
    private boolean active = true;
    private boolean running;
    private boolean legacyChunkTicketsCleaned;

    /**
     * Index 1 reports the wave length for the current speed and is ignored by set because it is
     * derived. Modes written through set wrap with floorMod, so set(2, -1) stores speed mode 2.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> progress;
                case 1 -> SPEED_TICKS[speedMode];
                case 2 -> speedMode;
                case 3 -> getEffectiveAmountMode();
                case 4 -> forceExperience ? 1 : 0;
                case 5 -> ignorePlayers ? 1 : 0;
                case 6 -> active ? 1 : 0;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> progress = value;
                case 2 -> speedMode = Math.floorMod(value, SPEED_TICKS.length);
                case 3 -> amountMode = Math.floorMod(value, getAmountModeCount());
                case 4 -> forceExperience = value != 0;
                case 5 -> ignorePlayers = value != 0;
                case 6 -> active = value != 0;
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 7;
        }
    };

    public SpawnerHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPAWNER_HOUSE.get(), MachineHouseType.SPAWNER, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpawnerHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        blockEntity.removeLegacyChunkTickets(serverLevel);
        boolean hasPlayer = blockEntity.ignorePlayers
                || serverLevel.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 16.0, false) != null;
        EntityType<?> entityType = blockEntity.getSpawnEntityType();
        boolean shouldRun = blockEntity.hasVillager()
                && blockEntity.active
                && !serverLevel.hasNeighborSignal(pos)
                && hasPlayer
                && entityType != null;
        blockEntity.setRunning(shouldRun);
        if (!shouldRun) {
            blockEntity.progress = 0;
            return;
        }

        blockEntity.progress++;
        if (blockEntity.progress < SPEED_TICKS[blockEntity.speedMode]) {
            return;
        }
        blockEntity.progress = 0;

        int amountMode = blockEntity.getEffectiveAmountMode();
        // Picks a count in the inclusive MIN..MAX range; amount mode 1 gives 2 + nextInt(2), so 2
        // or 3 spawns.
        int count = MIN_COUNTS[amountMode] + serverLevel.random.nextInt(MAX_COUNTS[amountMode] - MIN_COUNTS[amountMode] + 1);
        for (int i = 0; i < count; i++) {
            blockEntity.trySpawn(serverLevel, entityType);
        }
        blockEntity.setChanged();
    }

    @Nullable
    public EntityType<?> getSpawnEntityType() {
        ItemStack stack = items.get(EGG_SLOT);
        if (!(stack.getItem() instanceof SpawnEggItem eggItem)) {
            return null;
        }
        return eggItem.getType(stack);
    }

    public List<EntityType<?>> getSpawnEntityTypes(int limit) {
        // Clamps the limit to 1..9, so a limit of 0 still reads slot 1 and a limit of 20 reads
        // slots 1 to 9.
        int cappedLimit = Math.max(1, Math.min(EGG_SLOT_COUNT, limit));
        List<EntityType<?>> result = new ArrayList<>();
        for (int slot = EGG_SLOT_START; slot < EGG_SLOT_START + cappedLimit; slot++) {
            ItemStack stack = items.get(slot);
            if (!(stack.getItem() instanceof SpawnEggItem eggItem)) {
                continue;
            }
            EntityType<?> type = eggItem.getType(stack);
            // Duplicate eggs add their type only once, so each distinct type has an equal chance
            // of being drawn in tickMultiSpawner.
            if (type != null && !result.contains(type)) {
                result.add(type);
            }
        }
        return result;
    }

    public boolean isLinkedToSpawnerMulti() {
        if (level == null) {
            return false;
        }
        // Checks all six neighbours and counts as linked only when an adjacent cartography house
        // is in SPAWNER mode and its linked target is exactly this block.
        for (Direction direction : Direction.values()) {
            if (level.getBlockEntity(worldPosition.relative(direction)) instanceof CartographyHouseBlockEntity multi
                    && multi.getMode() == MultiHouseMode.SPAWNER
                    && worldPosition.equals(multi.getLinkedTarget())) {
                return true;
            }
        }
        return false;
    }

    public void tickMultiSpawner(ServerLevel serverLevel, AABB area, int maxTypes) {
        removeLegacyChunkTickets(serverLevel);
        double centerX = (area.minX + area.maxX) * 0.5;
        double centerY = (area.minY + area.maxY) * 0.5;
        double centerZ = (area.minZ + area.maxZ) * 0.5;
        // Looks for players within 16 blocks of the area's centre rather than the house, but still
        // reads the redstone signal at the house's own position.
        boolean hasPlayer = ignorePlayers
                || serverLevel.getNearestPlayer(centerX, centerY, centerZ, 16.0, false) != null;
        List<EntityType<?>> entityTypes = getSpawnEntityTypes(maxTypes);
        boolean shouldRun = hasVillager()
                && active
                && !serverLevel.hasNeighborSignal(worldPosition)
                && hasPlayer
                && !entityTypes.isEmpty();
        setRunning(shouldRun);
        if (!shouldRun) {
            progress = 0;
            return;
        }

        progress++;
        if (progress < SPEED_TICKS[speedMode]) {
            return;
        }
        progress = 0;

        // Uses the stored amountMode directly, which can reach modes 3 and 4 (up to 12 spawns),
        // because loadMachineData and the setters keep it within 0..4.
        int count = MIN_COUNTS[amountMode] + serverLevel.random.nextInt(MAX_COUNTS[amountMode] - MIN_COUNTS[amountMode] + 1);
        for (int i = 0; i < count; i++) {
            // Draws a type independently for each spawn, so one wave can repeat a type or leave
            // one out.
            EntityType<?> entityType = entityTypes.get(serverLevel.random.nextInt(entityTypes.size()));
            trySpawn(serverLevel, entityType, area);
        }
        setChanged();
    }

    private void trySpawn(ServerLevel level, EntityType<?> entityType) {
        // Scatters spawns within 2 blocks either way of the block centre in X and Z, one block
        // above the house.
        double x = worldPosition.getX() + 0.5 + (level.random.nextDouble() - 0.5) * 4.0;
        double y = worldPosition.getY() + 1.0;
        double z = worldPosition.getZ() + 0.5 + (level.random.nextDouble() - 0.5) * 4.0;
        trySpawn(level, entityType, x, y, z);
    }

    private void trySpawn(ServerLevel level, EntityType<?> entityType, AABB area) {
        // The 0.001 floor keeps the random span positive, so a flat or inverted box still yields a
        // coordinate no more than 0.001 above its minimum on that axis.
        double x = area.minX + level.random.nextDouble() * Math.max(0.001, area.maxX - area.minX);
        double y = area.minY + level.random.nextDouble() * Math.max(0.001, area.maxY - area.minY);
        double z = area.minZ + level.random.nextDouble() * Math.max(0.001, area.maxZ - area.minZ);
        trySpawn(level, entityType, x, y, z);
    }

    private void trySpawn(ServerLevel level, EntityType<?> entityType, double x, double y, double z) {
        BlockPos spawnPos = BlockPos.containing(x, y, z);
        // A wandering trader egg is swapped for a structure trader chosen for the spawn position;
        // if forEnvironment returns null, the plain entity type is created instead.
        StructureTraderVariant traderVariant = entityType == EntityType.WANDERING_TRADER
                ? StructureTraderVariant.forEnvironment(level, spawnPos)
                : null;
        Entity entity = traderVariant == null
                ? entityType.create(level)
                : ModEntityTypes.createStructureTrader(traderVariant, level);
        if (entity == null) {
            return;
        }
        entity.moveTo(x, y, z, level.random.nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.SPAWNER, null);
            if (mob instanceof WanderingTrader trader && traderVariant != null) {
                traderVariant.configure(trader, true);
            }
            // With player checks off, spawned mobs are marked persistent, which keeps them from
            // despawning.
            if (ignorePlayers) {
                mob.setPersistenceRequired();
            }
        }
        // Only tags the entity with XP_TAG; whatever reads the tag decides what it means.
        if (forceExperience) {
            entity.getPersistentData().putBoolean(XP_TAG, true);
        }
        level.addFreshEntityWithPassengers(entity);
        // Spawner particle effect at the house
        level.levelEvent(2004, worldPosition, 0);
    }

    public void clickButton(int id) {
        switch (id) {
            case 0 -> speedMode = (speedMode + 1) % SPEED_TICKS.length;
            // Steps from the effective mode, not the stored one, so an unlinked house holding mode
            // 4 goes 4 → clamped 2 → 0.
            case 1 -> amountMode = (getEffectiveAmountMode() + 1) % getAmountModeCount();
            case 2 -> forceExperience = !forceExperience;
            case 3 -> ignorePlayers = !ignorePlayers;
            case 4 -> active = !active;
            default -> {
                return;
            }
        }
        setChanged();
    }

    private int getAmountModeCount() {
        return isLinkedToSpawnerMulti() ? MIN_COUNTS.length : SINGLE_SPAWNER_AMOUNT_MODE_COUNT;
    }

    private int getEffectiveAmountMode() {
        // Clamps without rewriting the stored mode. Mode 4 reads as 2 while the house is unlinked
        // and as 4 again once it is linked.
        return Math.min(amountMode, getAmountModeCount() - 1);
    }

    public boolean isRunning() {
        return running;
    }

    // Releases any forced chunk tickets around this house, once per load.
    private void removeLegacyChunkTickets(ServerLevel level) {
        if (legacyChunkTicketsCleaned) {
            return;
        }

        // An arithmetic shift is floor division by 16, so negative coordinates map correctly; at x
        // = 15 the range 13..17 covers chunks 0 and 1.
        int minChunkX = (worldPosition.getX() - 2) >> 4;
        int maxChunkX = (worldPosition.getX() + 2) >> 4;
        int minChunkZ = (worldPosition.getZ() - 2) >> 4;
        int maxChunkZ = (worldPosition.getZ() + 2) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                ModChunkTickets.HOUSE_TICKETS.forceChunk(level, worldPosition, chunkX, chunkZ, false, true);
            }
        }

        // The flag is not saved, so the release pass runs again after each reload.
        legacyChunkTicketsCleaned = true;
    }

    private void setRunning(boolean running) {
        // Marks the block changed only on a transition, which avoids calling setChanged on every
        // tick.
        if (this.running != running) {
            this.running = running;
            setChanged();
        }
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation may drop a single spawn egg into an empty egg slot, limited to slot 1 unless
        // the house is linked, in which case slots 1 to 9 are open.
        int eggSlotCount = isLinkedToSpawnerMulti() ? EGG_SLOT_COUNT : 1;
        return slot >= EGG_SLOT_START
                && slot < EGG_SLOT_START + eggSlotCount
                && items.get(slot).isEmpty()
                && stack.getItem() instanceof SpawnEggItem;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= EGG_SLOT_START && slot < SLOT_COUNT && !stack.isEmpty()) {
            // Every egg slot holds at most one item; copyWithCount leaves the caller's stack
            // untouched.
            stack = stack.copyWithCount(1);
        }
        super.setItem(slot, stack);
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("Progress", progress);
        tag.putInt("SpeedMode", speedMode);
        tag.putInt("AmountMode", amountMode);
        tag.putBoolean("ForceExperience", forceExperience);
        tag.putBoolean("IgnorePlayers", ignorePlayers);
        tag.putBoolean("Active", active);
        tag.putBoolean("Running", running);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        progress = tag.getInt("Progress");
        speedMode = Math.floorMod(tag.getInt("SpeedMode"), SPEED_TICKS.length);
        // Wraps against the full five-mode range because link state is not checked here;
        // getEffectiveAmountMode clamps the value later.
        amountMode = Math.floorMod(tag.getInt("AmountMode"), MIN_COUNTS.length);
        forceExperience = tag.getBoolean("ForceExperience");
        ignorePlayers = tag.getBoolean("IgnorePlayers");
        // A tag saved without Active loads as active, matching the field's default.
        active = !tag.contains("Active") || tag.getBoolean("Active");
        running = tag.getBoolean("Running");
        // Trims any egg slot loaded with more than one item down to one, the same limit setItem
        // applies.
        for (int slot = EGG_SLOT_START; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.isEmpty() && stack.getCount() > 1) {
                stack.setCount(1);
            }
        }
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.spawner(containerId, inventory, this, worldPosition);
    }
}
