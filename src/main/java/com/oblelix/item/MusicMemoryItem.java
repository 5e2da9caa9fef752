/*
 * Keeps a playlist of music entries inside an item stack's custom data and opens a menu for it.
 * Each entry is a compound in one list tag holding display and file names, file path, lower-cased
 * extension, an optional duration, a font color and a 0–200 volume. getMusicEntries turns those
 * compounds into MusicEntry records and fills defaults for absent keys. A selection index and a
 * Recorded flag sit beside the list: addMusic and removeMusic update the flag, while moveMusic and
 * removeMusic shift the selection to follow the list. Using the item on the server opens
 * MusicMemoryMenu in recording mode, or in the playlist view when sneaking.
 */
package com.oblelix.item;

import com.oblelix.menu.MusicMemoryMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class MusicMemoryItem extends Item {
    /**
     * Capacity limit: addMusic refuses once this many entries exist, and getMusicCount and
     * getMusicEntries never report more, even if the stored list is longer.
     */
    public static final int MAX_MUSIC_COUNT = 50;
    public static final String MUSIC_LIST_TAG = "MusicFiles";
    public static final String RECORDED_TAG = "Recorded";
    public static final String DISPLAY_NAME_TAG = "DisplayName";
    public static final String FILE_NAME_TAG = "FileName";
    public static final String FILE_PATH_TAG = "FilePath";
    public static final String FORMAT_TAG = "Format";
    public static final String DURATION_SECONDS_TAG = "DurationSeconds";
    public static final String FONT_COLOR_TAG = "FontColor";
    public static final String VOLUME_PERCENT_TAG = "VolumePercent";
    public static final String SELECTED_MUSIC_TAG = "SelectedMusic";
    /**
     * Equal to the first FONT_COLORS entry, so an entry with the default color starts cycling from
     * the beginning of the palette.
     */
    public static final int DEFAULT_FONT_COLOR = 0x404040;
    public static final int DEFAULT_VOLUME_PERCENT = 100;
    public static final int MIN_VOLUME_PERCENT = 0;
    /**
     * sanitizeVolumePercent clamps volumes into MIN..MAX wherever they are read, written or put
     * into a MusicEntry.
     */
    public static final int MAX_VOLUME_PERCENT = 200;
    /**
     * Fixed palette cycled by nextFontColor and previousFontColor; entries are 24-bit values,
     * matching the 0xFFFFFF mask applied to incoming colors.
     */
    private static final int[] FONT_COLORS = {
            0x404040, 0xAA0000, 0xB05A00, 0x008000,
            0x008080, 0x0000AA, 0x800080, 0xC2185B
    };

    public MusicMemoryItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * One playlist entry as read from the stack; a durationSeconds of -1 means no duration was
     * stored.
     */
    public record MusicEntry(String displayName, String fileName, String filePath, String format,
                             long durationSeconds, int fontColor, int volumePercent) {
        /**
         * The shorter constructors fill in, in this order, an unknown duration (-1), the default
         * font color and 100% volume.
         */
        public MusicEntry(String displayName, String fileName, String filePath, String format) {
            this(displayName, fileName, filePath, format, -1L, DEFAULT_FONT_COLOR, DEFAULT_VOLUME_PERCENT);
        }

        public MusicEntry(String displayName, String fileName, String filePath, String format,
                          long durationSeconds) {
            this(displayName, fileName, filePath, format, durationSeconds, DEFAULT_FONT_COLOR, DEFAULT_VOLUME_PERCENT);
        }

        public MusicEntry(String displayName, String fileName, String filePath, String format,
                          long durationSeconds, int fontColor) {
            this(displayName, fileName, filePath, format, durationSeconds, fontColor, DEFAULT_VOLUME_PERCENT);
        }

        /**
         * The compact constructor runs on every construction path, so even withVolumePercent(500)
         * yields an entry with volume 200.
         */
        public MusicEntry {
            volumePercent = MusicMemoryItem.sanitizeVolumePercent(volumePercent);
        }

        /**
         * Records are immutable, so changing the volume builds a new entry and keeps the other six
         * components.
         */
        public MusicEntry withVolumePercent(int volumePercent) {
            return new MusicEntry(this.displayName, this.fileName, this.filePath, this.format,
                    this.durationSeconds, this.fontColor, volumePercent);
        }
    }

    /**
     * Missing data counts as an empty playlist; a stored list longer than the cap is reported as
     * 50.
     */
    public static int getMusicCount(ItemStack stack) {
        CompoundTag customData = ItemDataHelper.getTag(stack);
        if (customData == null) {
            return 0;
        }
        return Math.min(customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND).size(), MAX_MUSIC_COUNT);
    }

    /**
     * The Recorded flag alone can make this true while the list is empty; removeMusic clears that
     * flag when the last entry is removed.
     */
    public static boolean hasRecordedMusic(ItemStack stack) {
        CompoundTag customData = ItemDataHelper.getTag(stack);
        return getMusicCount(stack) > 0 || (customData != null && customData.getBoolean(RECORDED_TAG));
    }

    public static boolean canRecord(ItemStack stack) {
        return getMusicCount(stack) < MAX_MUSIC_COUNT;
    }

    /**
     * Builds a new list of new records on each call, so editing the result does not change the
     * stack; at most MAX_MUSIC_COUNT compounds are read.
     */
    public static List<MusicEntry> getMusicEntries(ItemStack stack) {
        List<MusicEntry> entries = new ArrayList<>();
        CompoundTag customData = ItemDataHelper.getTag(stack);
        if (customData == null) {
            return entries;
        }

        ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size() && i < MAX_MUSIC_COUNT; i++) {
            CompoundTag entry = list.getCompound(i);
            String fileName = entry.getString(FILE_NAME_TAG);
            String displayName = entry.getString(DISPLAY_NAME_TAG);
            // A blank display name, such as one saved by renameMusic from a name made only of
            // spaces, falls back to the file name.
            if (displayName.isBlank()) {
                displayName = fileName;
            }
            // Absent keys map to the same defaults the MusicEntry constructors use, and a stored
            // volume is clamped again in case the tag holds an out-of-range value.
            long durationSeconds = entry.contains(DURATION_SECONDS_TAG) ? entry.getLong(DURATION_SECONDS_TAG) : -1L;
            int fontColor = entry.contains(FONT_COLOR_TAG) ? entry.getInt(FONT_COLOR_TAG) : DEFAULT_FONT_COLOR;
            int volumePercent = entry.contains(VOLUME_PERCENT_TAG)
                    ? sanitizeVolumePercent(entry.getInt(VOLUME_PERCENT_TAG))
                    : DEFAULT_VOLUME_PERCENT;
            entries.add(new MusicEntry(displayName, fileName, entry.getString(FILE_PATH_TAG),
                    entry.getString(FORMAT_TAG), durationSeconds, fontColor, volumePercent));
        }
        return entries;
    }

    /**
     * Overload chain: the display name defaults to the file name, then the duration to -1, then
     * the font color to the default.
     */
    public static boolean addMusic(ItemStack stack, String fileName, String filePath) {
        return addMusic(stack, fileName, fileName, filePath);
    }

    public static boolean addMusic(ItemStack stack, String displayName, String fileName, String filePath) {
        return addMusic(stack, displayName, fileName, filePath, -1L);
    }

    public static boolean addMusic(ItemStack stack, String displayName, String fileName, String filePath,
                                   long durationSeconds) {
        return addMusic(stack, displayName, fileName, filePath, durationSeconds, DEFAULT_FONT_COLOR);
    }

    public static boolean addMusic(ItemStack stack, String displayName, String fileName, String filePath,
                                   long durationSeconds, int fontColor) {
        // Returns false without touching the stack once 50 entries are stored.
        if (!canRecord(stack)) {
            return false;
        }

        CompoundTag customData = ItemDataHelper.getOrCreateTag(stack);
        // getList returns a new empty list when the key is absent, so the put after add is what
        // attaches the list to the data.
        ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
        CompoundTag entry = new CompoundTag();
        entry.putString(DISPLAY_NAME_TAG, displayName);
        entry.putString(FILE_NAME_TAG, fileName);
        entry.putString(FILE_PATH_TAG, filePath);
        // The format comes from the file name, e.g. "Song.MP3" is stored as "mp3".
        entry.putString(FORMAT_TAG, getFileExtension(fileName));
        // A negative duration leaves the key out, and getMusicEntries reads that back as -1.
        if (durationSeconds >= 0L) {
            entry.putLong(DURATION_SECONDS_TAG, durationSeconds);
        }
        // Masking drops any alpha byte, e.g. 0xFF404040 is stored as 0x404040.
        entry.putInt(FONT_COLOR_TAG, fontColor & 0xFFFFFF);
        entry.putInt(VOLUME_PERCENT_TAG, DEFAULT_VOLUME_PERCENT);
        list.add(entry);
        customData.put(MUSIC_LIST_TAG, list);
        customData.putBoolean(RECORDED_TAG, true);
        return true;
    }

    /**
     * Returns the palette entry after the matching one and wraps from the last entry (index 7) to
     * index 0 via (7 + 1) % 8; a color that is not in the palette yields the first entry.
     */
    public static int nextFontColor(int currentColor) {
        int normalized = currentColor & 0xFFFFFF;
        for (int i = 0; i < FONT_COLORS.length; i++) {
            if (FONT_COLORS[i] == normalized) {
                return FONT_COLORS[(i + 1) % FONT_COLORS.length];
            }
        }
        return FONT_COLORS[0];
    }

    /**
     * Mirror of nextFontColor: index 0 maps to (0 - 1 + 8) % 8 = 7, and a color that is not in the
     * palette yields the last entry.
     */
    public static int previousFontColor(int currentColor) {
        int normalized = currentColor & 0xFFFFFF;
        for (int i = 0; i < FONT_COLORS.length; i++) {
            if (FONT_COLORS[i] == normalized) {
                return FONT_COLORS[(i - 1 + FONT_COLORS.length) % FONT_COLORS.length];
            }
        }
        return FONT_COLORS[FONT_COLORS.length - 1];
    }

    /**
     * Returns the text after the last dot, lower-cased; a null name, a name with no dot or a
     * trailing dot as in "track." gives an empty string.
     */
    private static String getFileExtension(String fileName) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot >= 0 && dot + 1 < fileName.length()
                ? fileName.substring(dot + 1).toLowerCase()
                : "";
    }

    /**
     * Returns -1 for an empty playlist; otherwise the stored index (0 when unset) is clamped into
     * range, e.g. a stored 7 with three entries gives 2.
     */
    public static int getSelectedMusic(ItemStack stack) {
        int count = getMusicCount(stack);
        if (count == 0) {
            return -1;
        }
        CompoundTag customData = ItemDataHelper.getTag(stack);
        int selected = customData != null && customData.contains(SELECTED_MUSIC_TAG) ? customData.getInt(SELECTED_MUSIC_TAG) : 0;
        return Math.max(0, Math.min(selected, count - 1));
    }

    /**
     * Out-of-range indexes are ignored rather than clamped, so the previous selection stays in
     * place.
     */
    public static void setSelectedMusic(ItemStack stack, int index) {
        if (index < 0 || index >= getMusicCount(stack)) {
            return;
        }
        ItemDataHelper.getOrCreateTag(stack).putInt(SELECTED_MUSIC_TAG, index);
    }

    /**
     * Moves the entry at index to index + direction and does nothing if either position lies
     * outside the list. For a one-step move the selection follows the moved entry, and the
     * displaced entry takes the old slot: with index 2 and direction -1, a selection of 2 becomes
     * 1 and a selection of 1 becomes 2.
     */
    public static void moveMusic(ItemStack stack, int index, int direction) {
        ItemDataHelper.update(stack, customData -> {
            ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
            int target = index + direction;
            if (index < 0 || index >= list.size() || target < 0 || target >= list.size()) {
                return;
            }

            // Clamped before the move so that a stale stored value cannot point past the end of
            // the list.
            int selected = customData.contains(SELECTED_MUSIC_TAG)
                    ? Math.max(0, Math.min(customData.getInt(SELECTED_MUSIC_TAG), list.size() - 1))
                    : 0;
            // Removing the entry and then inserting it at target shifts the entries between the
            // two positions by one.
            Tag moved = list.remove(index);
            list.add(target, moved);

            if (selected == index) {
                selected = target;
            } else if (selected == target) {
                selected = index;
            }
            customData.putInt(SELECTED_MUSIC_TAG, selected);
            customData.put(MUSIC_LIST_TAG, list);
        });
    }

    /**
     * After a removal, a selection above the removed index moves down one so it stays on the same
     * entry: with four entries and selection 3, removing index 1 leaves selection 2. Removing the
     * selected entry keeps its index, clamped, so selection 3 becomes 2 after index 3 is removed.
     */
    public static void removeMusic(ItemStack stack, int index) {
        ItemDataHelper.update(stack, customData -> {
            ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
            if (index < 0 || index >= list.size()) {
                return;
            }

            int selected = customData.contains(SELECTED_MUSIC_TAG)
                    ? Math.max(0, Math.min(customData.getInt(SELECTED_MUSIC_TAG), list.size() - 1))
                    : 0;
            list.remove(index);
            customData.put(MUSIC_LIST_TAG, list);
            // Recorded tracks whether any entry remains, so hasRecordedMusic turns false once this
            // empties the list.
            customData.putBoolean(RECORDED_TAG, !list.isEmpty());
            if (list.isEmpty()) {
                customData.remove(SELECTED_MUSIC_TAG);
            } else {
                if (selected > index) {
                    selected--;
                }
                customData.putInt(SELECTED_MUSIC_TAG, Math.min(selected, list.size() - 1));
            }
        });
    }

    /**
     * The name is trimmed and cut to 128 characters; null becomes empty, and getMusicEntries then
     * shows the file name instead.
     */
    public static void renameMusic(ItemStack stack, int index, String displayName) {
        String savedName = displayName == null ? "" : displayName.trim();
        if (savedName.length() > 128) {
            savedName = savedName.substring(0, 128);
        }
        // A final copy is needed because a lambda can only capture effectively final variables,
        // and savedName is reassigned above.
        String targetName = savedName;
        ItemDataHelper.update(stack, customData -> {
            ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
            if (index < 0 || index >= list.size()) {
                return;
            }
            CompoundTag entry = list.getCompound(index);
            entry.putString(DISPLAY_NAME_TAG, targetName);
            customData.put(MUSIC_LIST_TAG, list);
        });
    }

    /**
     * Clamps before storing, so 250 is saved as 200 and -5 as 0; an out-of-range index changes
     * nothing.
     */
    public static void setMusicVolume(ItemStack stack, int index, int volumePercent) {
        int targetVolume = sanitizeVolumePercent(volumePercent);
        ItemDataHelper.update(stack, customData -> {
            ListTag list = customData.getList(MUSIC_LIST_TAG, Tag.TAG_COMPOUND);
            if (index < 0 || index >= list.size()) {
                return;
            }
            CompoundTag entry = list.getCompound(index);
            entry.putInt(VOLUME_PERCENT_TAG, targetVolume);
            customData.put(MUSIC_LIST_TAG, list);
        });
    }

    public static int sanitizeVolumePercent(int volumePercent) {
        return Math.max(MIN_VOLUME_PERCENT, Math.min(MAX_VOLUME_PERCENT, volumePercent));
    }

    /**
     * Passes unless the held stack is the registered music memory item. Only the server opens the
     * menu. The extra-data writer sends the hand first and then the mode flag, so whatever reads
     * that buffer must read them in the same order. sidedSuccess reports success on the client and
     * consume on the server.
     */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(ModItems.MUSIC_MEMORY.get())) {
            return InteractionResultHolder.pass(stack);
        }
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // Sneaking opens the playlist view instead of recording mode
            boolean recordingMode = !player.isShiftKeyDown();
            serverPlayer.openMenu(
                    new Provider(hand, recordingMode),
                    (RegistryFriendlyByteBuf buffer) -> {
                        buffer.writeEnum(hand);
                        buffer.writeBoolean(recordingMode);
                    }
            );
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * The glint shows whenever hasRecordedMusic is true, including when only the Recorded flag is
     * set.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return hasRecordedMusic(stack);
    }

    /**
     * Always shows the count over the capacity in gray, and adds an aqua line when music is
     * recorded.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.oblelix.music_memory.capacity",
                getMusicCount(stack),
                MAX_MUSIC_COUNT).withStyle(ChatFormatting.GRAY));
        if (hasRecordedMusic(stack)) {
            tooltip.add(Component.translatable("tooltip.oblelix.music_memory.recorded").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Carries the hand and mode into the server-side menu; the mode also picks the title key for
     * the recording or playlist screen.
     */
    private record Provider(InteractionHand hand, boolean recordingMode) implements MenuProvider {
        @Override
        public Component getDisplayName() {
            return Component.translatable(recordingMode
                    ? "screen.oblelix.music_memory_recording"
                    : "screen.oblelix.music_memory");
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
            return new MusicMemoryMenu(id, inventory, hand, recordingMode);
        }
    }
}
