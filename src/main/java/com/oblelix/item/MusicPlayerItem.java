/*
 * Ties a music player item to a random UUID stored in its data, so that a stack can be found again
 * in a player's inventory, and stores a single inserted memory stack inside that same data. use
 * gives the stack its ID before opening the menu. It passes only that ID to
 * MachineHouseMenu.musicPlayer and writes the same UUID into the client buffer. find maps an ID
 * back to the matching stack. The personal-priority setting is read from the same tag, and an
 * absent value counts as true.
 */
package com.oblelix.item;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.level.Level;

public class MusicPlayerItem extends Item {
    public static final BlockPos PERSONAL_PLAYBACK_POS = new BlockPos(0, -2048, 0);
    public static final String PLAYER_ID_TAG = "MusicPlayerId";
    public static final String MEMORY_TAG = "MusicMemory";
    public static final String SHUFFLE_TAG = "ShufflePlayback";
    public static final String REPEAT_TAG = "RepeatMode";
    public static final String VOLUME_TAG = "PlaybackVolume";
    public static final String PERSONAL_PRIORITY_TAG = "PersonalPriority";

    public MusicPlayerItem(Item.Properties properties) {
        super(properties);
    }

    /**
     * Creates the ID on the first call and returns the stored one afterwards, so repeated calls
     * give the same UUID; getId never writes and returns null when no ID exists.
     */
    public static UUID ensureId(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getOrCreateTag(stack);
        if (!tag.hasUUID(PLAYER_ID_TAG)) {
            tag.putUUID(PLAYER_ID_TAG, UUID.randomUUID());
        }
        return tag.getUUID(PLAYER_ID_TAG);
    }

    public static UUID getId(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.hasUUID(PLAYER_ID_TAG) ? tag.getUUID(PLAYER_ID_TAG) : null;
    }

    /**
     * Returns EMPTY when nothing is stored; otherwise rebuilds the stack from its saved compound.
     */
    public static ItemStack getMemory(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(MEMORY_TAG)
                ? ItemDataHelper.loadStack(tag.getCompound(MEMORY_TAG))
                : ItemStack.EMPTY;
    }

    /**
     * An empty memory clears the key; any other stack is saved with its count forced to 1, so
     * inserting a stack of several keeps only one.
     */
    public static void setMemory(ItemStack stack, ItemStack memory) {
        ItemDataHelper.update(stack, tag -> {
            if (memory.isEmpty()) {
                tag.remove(MEMORY_TAG);
            } else {
                tag.put(MEMORY_TAG, ItemDataHelper.saveStack(memory.copyWithCount(1)));
            }
        });
    }

    // Defaults to true when the flag has never been set
    public static boolean isPersonalPriority(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag == null || !tag.contains(PERSONAL_PRIORITY_TAG) || tag.getBoolean(PERSONAL_PRIORITY_TAG);
    }

    /**
     * Checks the main inventory list first and then the offhand, and returns the first stack there
     * that is a music player with this ID; a null ID or no match gives EMPTY.
     */
    public static ItemStack find(Player player, UUID id) {
        if (id == null) {
            return ItemStack.EMPTY;
        }
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(ModItems.MUSIC_PLAYER.get()) && id.equals(getId(stack))) {
                return stack;
            }
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(ModItems.MUSIC_PLAYER.get()) && id.equals(getId(stack))) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Runs before the side check, so the stack has an ID on both sides before the menu and its
        // buffer are built.
        UUID id = ensureId(stack);
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new Provider(id), (RegistryFriendlyByteBuf buffer) -> buffer.writeUUID(id));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * The menu receives only the UUID, not the stack or the hand.
     */
    private record Provider(UUID id) implements MenuProvider {
        @Override
        public Component getDisplayName() {
            return Component.translatable("screen.oblelix.music_player");
        }

        @Override
        public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
            return MachineHouseMenu.musicPlayer(containerId, inventory, id);
        }
    }
}
