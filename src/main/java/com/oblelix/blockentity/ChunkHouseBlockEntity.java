/*
 * Keeps a player-chosen set of chunks in a 5×5 grid around the house force-loaded while the house
 * has a villager. A 25-bit mask records the choice, and the effective mask is that mask with a
 * villager present and zero without one. syncForcedChunks compares the effective mask with the
 * last applied one; for each changed chunk it clears both ticket kinds and then sets the exact
 * desired state. It runs on each toggle and every 20 ticks, so villager changes take effect within
 * about a second. Removing the block releases the whole grid, while a plain chunk unload leaves
 * tickets in place.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModChunkTickets;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ChunkHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int SLOT_COUNT = 1;
    public static final int CHUNK_GRID_SIZE = 5;
    public static final int CHUNK_GRID_RADIUS = CHUNK_GRID_SIZE / 2;
    public static final int CHUNK_COUNT = CHUNK_GRID_SIZE * CHUNK_GRID_SIZE;
    /**
     * Index 12, the middle cell of the grid, maps to the house's own chunk.
     */
    public static final int CENTER_CHUNK_INDEX = CHUNK_COUNT / 2;

    /**
     * The low 25 bits are set, one per grid chunk; this still fits in an int.
     */
    private static final int FULL_MASK = (1 << CHUNK_COUNT) - 1;
    private static final int WORK_INTERVAL = 20;

    private int chunkMask;
    /**
     * The mask last written to tickets; the difference with the desired mask decides which chunks
     * a sync touches.
     */
    private int appliedMask;
    private boolean appliedHasVillager;
    /**
     * False after a load, which forces the next sync to walk the whole grid and clear stale
     * tickets.
     */
    private boolean ticketsReconciled;
    private boolean chunkUnloaded;
    private int interval;

    /**
     * The mask is reported as low and high 16-bit halves so each synced value stays within 16
     * bits. get shows the effective mask, which is zero without a villager, while set edits the
     * raw chosen mask.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            int effectiveMask = getEffectiveChunkMask();
            return switch (index) {
                case 0 -> effectiveMask & 0xFFFF;
                case 1 -> (effectiveMask >>> 16) & 0xFFFF;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                chunkMask = (chunkMask & ~0xFFFF) | (value & 0xFFFF);
            } else if (index == 1) {
                // For example, set(1, 0x1FF) sets bits 16 to 24, and the mask afterwards drops
                // anything above bit 24.
                chunkMask = (chunkMask & 0xFFFF) | ((value & 0xFFFF) << 16);
            }
            chunkMask &= FULL_MASK;
        }

        @Override
        public int getCount() {
            return 2;
        }
    };

    public ChunkHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CHUNK_HOUSE.get(), MachineHouseType.CHUNK, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public int getChunkMask() {
        return getEffectiveChunkMask();
    }

    public int getLoadedChunkCount() {
        return Integer.bitCount(getEffectiveChunkMask());
    }

    public void toggleChunk(int index) {
        // Indices outside 0..24 are ignored. A valid toggle flips one bit and syncs tickets at
        // once rather than waiting for the tick.
        if (index < 0 || index >= CHUNK_COUNT) {
            return;
        }
        chunkMask ^= 1 << index;
        syncForcedChunks();
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, ChunkHouseBlockEntity blockEntity) {
        if (!(level instanceof ServerLevel)) {
            return;
        }
        // Syncs on every 20th server tick, so a villager being added or taken out is picked up
        // without a toggle.
        if (++blockEntity.interval < WORK_INTERVAL) {
            return;
        }
        blockEntity.interval = 0;
        blockEntity.syncForcedChunks();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // Recorded so setRemoved can tell a chunk unload apart from removal of the block.
        chunkUnloaded = true;
    }

    @Override
    public void setRemoved() {
        // Drops every ticket this house may hold when the block itself goes away, not on chunk unload.
        if (!chunkUnloaded) {
            releaseForcedChunks();
        }
        super.setRemoved();
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt("ChunkMask", chunkMask);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Bits above 24 are discarded, and the applied state is reset so the first sync after
        // loading reconciles every grid chunk.
        chunkMask = tag.getInt("ChunkMask") & FULL_MASK;
        appliedMask = 0;
        appliedHasVillager = false;
        ticketsReconciled = false;
    }

    private void syncForcedChunks() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        boolean active = hasVillager();
        int desiredMask = getEffectiveChunkMask();
        // Until the first reconciliation, every chunk of the grid is treated as changed.
        int changedMask = ticketsReconciled
                ? appliedMask ^ desiredMask
                : FULL_MASK;
        // With the mask unchanged, a change in villager presence alone still records the new
        // state; the loop then touches no chunks.
        if (changedMask == 0 && appliedHasVillager == active) {
            return;
        }

        for (int i = 0; i < CHUNK_COUNT; i++) {
            int bit = 1 << i;
            if ((changedMask & bit) == 0) {
                continue;
            }
            // After reconciliation only differing bits are visited: applied 0b101 against desired
            // 0b110 gives 0b011, so chunks 0 and 1 are updated.
            ChunkPos chunk = getMappedChunk(i);
            boolean load = (desiredMask & bit) != 0;
            // Remove both ticking and non-ticking tickets before applying the desired state.
            ModChunkTickets.HOUSE_TICKETS.forceChunk(
                    serverLevel,
                    worldPosition,
                    chunk.x,
                    chunk.z,
                    false,
                    true
            );
            ModChunkTickets.HOUSE_TICKETS.forceChunk(
                    serverLevel,
                    worldPosition,
                    chunk.x,
                    chunk.z,
                    false,
                    false
            );
            // After both removals, the helper applies the exact wanted state; load false leaves
            // the chunk unforced.
            ModChunkTickets.setExactChunkForced(serverLevel, worldPosition, chunk, load);
        }
        appliedMask = desiredMask;
        appliedHasVillager = active;
        ticketsReconciled = true;
    }

    /**
     * Clears every grid chunk whatever the applied mask says, then records that nothing is
     * applied.
     */
    private void releaseForcedChunks() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        for (int i = 0; i < CHUNK_COUNT; i++) {
            ChunkPos chunk = getMappedChunk(i);
            ModChunkTickets.HOUSE_TICKETS.forceChunk(
                    serverLevel,
                    worldPosition,
                    chunk.x,
                    chunk.z,
                    false,
                    true
            );
            ModChunkTickets.HOUSE_TICKETS.forceChunk(
                    serverLevel,
                    worldPosition,
                    chunk.x,
                    chunk.z,
                    false,
                    false
            );
            ModChunkTickets.setExactChunkForced(serverLevel, worldPosition, chunk, false);
        }
        appliedMask = 0;
        appliedHasVillager = false;
        ticketsReconciled = true;
    }

    /**
     * Row-major layout: column is index mod 5 and row is index div 5, each shifted by -2. Index 0
     * maps to (-2,-2), 12 to the house chunk, and 24 to (+2,+2).
     */
    private ChunkPos getMappedChunk(int index) {
        ChunkPos center = new ChunkPos(worldPosition);
        int dx = index % CHUNK_GRID_SIZE - CHUNK_GRID_RADIUS;
        int dz = index / CHUNK_GRID_SIZE - CHUNK_GRID_RADIUS;
        return new ChunkPos(center.x + dx, center.z + dz);
    }

    private int getEffectiveChunkMask() {
        // Without a villager the effective mask is zero, so a sync unforces every chosen chunk.
        return hasVillager() ? chunkMask : 0;
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.chunk(containerId, inventory, this, worldPosition);
    }
}
