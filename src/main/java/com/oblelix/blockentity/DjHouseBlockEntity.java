/*
 * Block entity for a two-slot machine house that keeps playback settings (shuffle, repeat mode,
 * volume percent, hearing range) and a redstone power flag. It shows the four settings to menus
 * through a ContainerData view. Setters clamp their input and call setChanged only on a real
 * change, and volume and range report their defaults until they are explicitly set. A server tick
 * samples neighbor redstone every 20 game ticks and passes changes, and each powered sample, to
 * DjPlaybackControlPacket.applyRedstoneSignal. Settings persist through saveMachineData and
 * loadMachineData.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DjHouseBlockEntity extends AbstractMachineHouseBlockEntity {
    public static final int MEMORY_SLOT = 1;
    public static final int SLOT_COUNT = 2;
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;
    public static final int DEFAULT_PLAYBACK_VOLUME_PERCENT = 100;
    public static final int MIN_PLAYBACK_VOLUME_PERCENT = 0;
    public static final int MAX_PLAYBACK_VOLUME_PERCENT = 100;
    public static final int DEFAULT_HEARING_RANGE = 64;
    public static final int MIN_HEARING_RANGE = 16;
    public static final int MAX_HEARING_RANGE = 64;
    public static final int BUTTON_VOLUME_START = 300;
    public static final int BUTTON_RANGE_START = 400;

    private static final String SHUFFLE_PLAYBACK_TAG = "ShufflePlayback";
    private static final String REPEAT_MODE_TAG = "RepeatMode";
    private static final String PLAYBACK_VOLUME_TAG = "PlaybackVolume";
    private static final String HEARING_RANGE_TAG = "HearingRange";
    private static final String PLAYBACK_SETTINGS_INITIALIZED_TAG = "PlaybackSettingsInitialized";
    private static final String PLAYBACK_VOLUME_EXPLICIT_TAG = "PlaybackVolumeExplicit";
    private static final String HEARING_RANGE_EXPLICIT_TAG = "HearingRangeExplicit";
    private static final String REDSTONE_POWERED_TAG = "RedstonePowered";

    /**
     * Repeat mode holds one of the REPEAT_ constants: every path that writes it passes the value
     * through sanitizeRepeatMode.
     */
    private boolean shufflePlayback;
    private int repeatMode;
    private int playbackVolumePercent = DEFAULT_PLAYBACK_VOLUME_PERCENT;
    private int hearingRange = DEFAULT_HEARING_RANGE;
    /**
     * Set true by the volume and range setters and by every load, and written as true on every
     * save.
     */
    private boolean playbackSettingsInitialized;
    private boolean playbackVolumeExplicit;
    private boolean hearingRangeExplicit;
    private boolean redstonePowered;
    /**
     * Tells updateRedstoneInput whether redstonePowered came from a real sample; it is false after
     * construction and after each load.
     */
    private boolean redstoneSignalKnown;
    /**
     * Index map: 0 is shuffle as 0 or 1, 1 is repeat mode, 2 is effective volume, 3 is effective
     * hearing range. Unknown indices read 0 and ignore writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> shufflePlayback ? 1 : 0;
                case 1 -> repeatMode;
                case 2 -> getPlaybackVolumePercent();
                case 3 -> getHearingRange();
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                // Shuffle and repeat mode are written straight to the fields here, so unlike the
                // public setters they do not call setChanged.
                case 0 -> shufflePlayback = value != 0;
                case 1 -> repeatMode = sanitizeRepeatMode(value);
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

    public DjHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DJ_HOUSE.get(), MachineHouseType.DJ, pos, state, SLOT_COUNT);
    }

    public ContainerData getData() {
        return data;
    }

    public boolean isShufflePlayback() {
        return shufflePlayback;
    }

    public void setShufflePlayback(boolean shufflePlayback) {
        // The early return keeps an unchanged value from marking the entity dirty.
        if (this.shufflePlayback == shufflePlayback) {
            return;
        }
        this.shufflePlayback = shufflePlayback;
        setChanged();
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        int sanitized = sanitizeRepeatMode(repeatMode);
        if (this.repeatMode == sanitized) {
            return;
        }
        this.repeatMode = sanitized;
        setChanged();
    }

    /**
     * Cycles NONE to ALL to ONE and back to NONE; any other stored value takes the default branch
     * and becomes NONE. Returns the new mode.
     */
    public int cycleRepeatMode() {
        int nextMode = switch (this.repeatMode) {
            case REPEAT_NONE -> REPEAT_ALL;
            case REPEAT_ALL -> REPEAT_ONE;
            default -> REPEAT_NONE;
        };
        setRepeatMode(nextMode);
        return nextMode;
    }

    /**
     * Before any explicit set this returns 100 whatever the field holds; a stored value is clamped
     * again on read.
     */
    public int getPlaybackVolumePercent() {
        return this.playbackVolumeExplicit
                ? sanitizePlaybackVolumePercent(this.playbackVolumePercent)
                : DEFAULT_PLAYBACK_VOLUME_PERCENT;
    }

    public void setPlaybackVolumePercent(int playbackVolumePercent) {
        int sanitized = sanitizePlaybackVolumePercent(playbackVolumePercent);
        // A first set counts as a change even when it equals the default: setting 100 on a fresh
        // entity still makes volume explicit and marks the entity changed.
        if (this.playbackVolumeExplicit && this.playbackVolumePercent == sanitized) {
            return;
        }
        this.playbackVolumePercent = sanitized;
        this.playbackVolumeExplicit = true;
        this.playbackSettingsInitialized = true;
        setChanged();
    }

    public int getHearingRange() {
        return this.hearingRangeExplicit
                ? sanitizeHearingRange(this.hearingRange)
                : DEFAULT_HEARING_RANGE;
    }

    public void setHearingRange(int hearingRange) {
        // Clamped to 16..64, so 8 becomes 16 and 100 becomes 64.
        int sanitized = sanitizeHearingRange(hearingRange);
        if (this.hearingRangeExplicit && this.hearingRange == sanitized) {
            return;
        }
        this.hearingRange = sanitized;
        this.hearingRangeExplicit = true;
        this.playbackSettingsInitialized = true;
        setChanged();
    }

    public boolean isRedstonePowered() {
        return redstonePowered;
    }

    /**
     * On the server, the first sample after a load or a flip in power marks the entity dirty and
     * applies the signal. A steady powered sample re-applies true, and a steady unpowered one does
     * nothing. Off the server the state is only recorded.
     */
    public void updateRedstoneInput(boolean powered) {
        if (level instanceof ServerLevel serverLevel) {
            boolean changed = !redstoneSignalKnown || redstonePowered != powered;
            redstonePowered = powered;
            redstoneSignalKnown = true;
            if (changed) {
                setChanged();
                DjPlaybackControlPacket.applyRedstoneSignal(serverLevel, worldPosition, powered);
            } else if (powered) {
                DjPlaybackControlPacket.applyRedstoneSignal(serverLevel, worldPosition, true);
            }
            return;
        }
        redstonePowered = powered;
        redstoneSignalKnown = true;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DjHouseBlockEntity blockEntity) {
        // Runs only on server levels, when the game time is divisible by 20.
        if (level instanceof ServerLevel serverLevel && serverLevel.getGameTime() % 20L == 0L) {
            blockEntity.updateRedstoneInput(serverLevel.hasNeighborSignal(pos));
        }
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        tag.putBoolean(SHUFFLE_PLAYBACK_TAG, this.shufflePlayback);
        tag.putInt(REPEAT_MODE_TAG, this.repeatMode);
        // Writes effective values, so a volume or range that was never set is saved as its
        // default.
        tag.putInt(PLAYBACK_VOLUME_TAG, getPlaybackVolumePercent());
        tag.putInt(HEARING_RANGE_TAG, getHearingRange());
        tag.putBoolean(PLAYBACK_SETTINGS_INITIALIZED_TAG, true);
        tag.putBoolean(PLAYBACK_VOLUME_EXPLICIT_TAG, this.playbackVolumeExplicit);
        tag.putBoolean(HEARING_RANGE_EXPLICIT_TAG, this.hearingRangeExplicit);
        tag.putBoolean(REDSTONE_POWERED_TAG, this.redstonePowered);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        this.shufflePlayback = tag.getBoolean(SHUFFLE_PLAYBACK_TAG);
        this.repeatMode = sanitizeRepeatMode(tag.getInt(REPEAT_MODE_TAG));
        this.playbackSettingsInitialized = tag.getBoolean(PLAYBACK_SETTINGS_INITIALIZED_TAG);
        this.playbackVolumeExplicit = tag.getBoolean(PLAYBACK_VOLUME_EXPLICIT_TAG);
        this.hearingRangeExplicit = tag.getBoolean(HEARING_RANGE_EXPLICIT_TAG);
        // The stored volume is used only when the explicit flag and the tag are both present;
        // otherwise it falls back to 100.
        this.playbackVolumePercent = this.playbackVolumeExplicit && tag.contains(PLAYBACK_VOLUME_TAG)
                ? sanitizePlaybackVolumePercent(tag.getInt(PLAYBACK_VOLUME_TAG))
                : DEFAULT_PLAYBACK_VOLUME_PERCENT;
        this.hearingRange = this.hearingRangeExplicit && tag.contains(HEARING_RANGE_TAG)
                ? sanitizeHearingRange(tag.getInt(HEARING_RANGE_TAG))
                : DEFAULT_HEARING_RANGE;
        // Overrides the value just read, so after every load the settings count as initialized.
        this.playbackSettingsInitialized = true;
        this.redstonePowered = tag.getBoolean(REDSTONE_POWERED_TAG);
        // Makes the next tick treat its sample as a change, so the loaded power state is
        // re-applied to playback.
        this.redstoneSignalKnown = false;
    }

    private static int sanitizeRepeatMode(int repeatMode) {
        // Any value other than 1 or 2, including negatives, maps to REPEAT_NONE.
        return repeatMode == REPEAT_ALL || repeatMode == REPEAT_ONE ? repeatMode : REPEAT_NONE;
    }

    private static int sanitizePlaybackVolumePercent(int playbackVolumePercent) {
        // Clamps to 0..100: -5 becomes 0 and 150 becomes 100.
        return Math.max(MIN_PLAYBACK_VOLUME_PERCENT, Math.min(MAX_PLAYBACK_VOLUME_PERCENT, playbackVolumePercent));
    }

    private static int sanitizeHearingRange(int hearingRange) {
        return Math.max(MIN_HEARING_RANGE, Math.min(MAX_HEARING_RANGE, hearingRange));
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // The villager slot defers to the shared stack check; slots other than the villager and
        // memory slots accept nothing.
        if (slot == VILLAGER_SLOT) {
            return isValidVillagerSlotStack(stack);
        }
        if (slot == MEMORY_SLOT) {
            return stack.is(ModItems.MUSIC_MEMORY.get());
        }
        return false;
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction direction) {
        // Automation may insert only music memory into slot 1, whatever the side.
        return slot == MEMORY_SLOT && stack.is(ModItems.MUSIC_MEMORY.get());
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The DJ menu receives this entity and its position.
        return MachineHouseMenu.dj(containerId, inventory, this, worldPosition);
    }
}
