/*
 * Links a machine house to a DJ house through a coordinate memory item. Once per second it
 * registers itself as that DJ house's speaker whenever the link resolves. It also holds a playback
 * volume and a hearing range that are clamped on every read and write, shown to the menu through
 * ContainerData and saved in NBT.
 */
package com.oblelix.blockentity;

import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SpeakerHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int MEMORY_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    private static final String PLAYBACK_VOLUME_TAG = "PlaybackVolume";
    private static final String HEARING_RANGE_TAG = "HearingRange";

    private int playbackVolumePercent = 100;
    private int hearingRange = 64;

    /**
     * Indices 0 and 1 always read 0. Writes to 2 and 3 go through the setters, so menu input is
     * clamped and marks the block changed; for example, set(3, 200) stores 64.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> 0;
                case 1 -> 0;
                case 2 -> getPlaybackVolumePercent();
                case 3 -> getHearingRange();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 2 -> setPlaybackVolumePercent(value);
                case 3 -> setHearingRange(value);
                default -> {
                }
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public SpeakerHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPEAKER_HOUSE.get(), MachineHouseType.SPEAKER, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public int getPlaybackVolumePercent() {
        return sanitizePlaybackVolumePercent(playbackVolumePercent);
    }

    public void setPlaybackVolumePercent(int playbackVolumePercent) {
        int sanitized = sanitizePlaybackVolumePercent(playbackVolumePercent);
        if (this.playbackVolumePercent == sanitized) {
            return;
        }
        this.playbackVolumePercent = sanitized;
        setChanged();
    }

    public int getHearingRange() {
        return sanitizeHearingRange(hearingRange);
    }

    public void setHearingRange(int hearingRange) {
        int sanitized = sanitizeHearingRange(hearingRange);
        if (this.hearingRange == sanitized) {
            return;
        }
        this.hearingRange = sanitized;
        setChanged();
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SpeakerHouseBlockEntity blockEntity) {
        // Runs only on the server and only on game ticks divisible by 20, so registration repeats
        // about once per second for as long as the link holds.
        if (!(level instanceof ServerLevel serverLevel) || serverLevel.getGameTime() % 20L != 0L) {
            return;
        }
        BlockPos linkedDjPos = blockEntity.getLinkedDjPos(serverLevel);
        if (linkedDjPos != null) {
            DjPlaybackControlPacket.registerSpeaker(serverLevel, pos, linkedDjPos);
        }
    }

    @Nullable
    public BlockPos getLinkedDjPos(ServerLevel level) {
        if (!hasVillager()) {
            return null;
        }
        ItemStack memory = getItem(MEMORY_SLOT);
        if (!isLinkedCoordinateMemory(memory)) {
            return null;
        }
        ResourceLocation dimension = CoordinateMemoryItem.getTargetDimension(memory);
        if (dimension == null || !dimension.equals(level.dimension().location())) {
            return null;
        }
        BlockPos djPos = CoordinateMemoryItem.getTargetPos(memory);
        if (djPos == null || !level.isLoaded(djPos)) {
            return null;
        }
        return level.getBlockEntity(djPos) instanceof DjHouseBlockEntity djHouse
                && djHouse.hasVillager()
                ? djPos.immutable()
                : null;
    }

    public static boolean isLinkedCoordinateMemory(ItemStack stack) {
        return stack.is(ModItems.COORDINATE_MEMORY.get())
                && CoordinateMemoryItem.targetsBlock(stack, ModBlocks.DJ_HOUSE.get());
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putInt(PLAYBACK_VOLUME_TAG, getPlaybackVolumePercent());
        tag.putInt(HEARING_RANGE_TAG, getHearingRange());
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        // Missing tags fall back to 100% volume and a range of 64; out-of-range saved values are
        // clamped instead of rejected.
        playbackVolumePercent = tag.contains(PLAYBACK_VOLUME_TAG)
                ? sanitizePlaybackVolumePercent(tag.getInt(PLAYBACK_VOLUME_TAG))
                : 100;
        hearingRange = tag.contains(HEARING_RANGE_TAG)
                ? sanitizeHearingRange(tag.getInt(HEARING_RANGE_TAG))
                : 64;
    }

    private static int sanitizePlaybackVolumePercent(int playbackVolumePercent) {
        // Volume is a percentage clamped to 0..100.
        return Math.max(0, Math.min(100, playbackVolumePercent));
    }

    private static int sanitizeHearingRange(int hearingRange) {
        // Hearing range is clamped to 16..64, so 10 becomes 16.
        return Math.max(16, Math.min(64, hearingRange));
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The villager slot keeps the base check, the memory slot takes only a memory targeting a
        // DJ house, and any other slot refuses everything.
        return slot == VILLAGER_SLOT
                ? isValidVillagerSlotStack(stack)
                : slot == MEMORY_SLOT && isLinkedCoordinateMemory(stack);
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation can insert only into the memory slot, never the villager slot.
        return slot == MEMORY_SLOT && isLinkedCoordinateMemory(stack);
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.speaker(containerId, inventory, this, worldPosition);
    }
}
