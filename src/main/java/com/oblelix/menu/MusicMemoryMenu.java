/*
 * A menu with no item slots that edits the music memory item held in one of the player's hands,
 * chosen by the hand and recording flag it was built with. Each action re-reads the stack from
 * that hand and does nothing unless it is a music memory item. The menu stays open only while that
 * hand holds such an item.
 */
package com.oblelix.menu;

import com.oblelix.item.MusicMemoryItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class MusicMemoryMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final InteractionHand hand;
    private final boolean recordingMode;

    /**
     * Reads the hand enum first and then the boolean, so the sender must write them in that order.
     */
    public MusicMemoryMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, inventory, buf.readEnum(InteractionHand.class), buf.readBoolean());
    }

    /**
     * Recording mode defaults to false when only a hand is given.
     */
    public MusicMemoryMenu(int containerId, Inventory inventory, InteractionHand hand) {
        this(containerId, inventory, hand, false);
    }

    public MusicMemoryMenu(int containerId, Inventory inventory, InteractionHand hand, boolean recordingMode) {
        super(ModMenus.MUSIC_MEMORY.get(), containerId);
        this.inventory = inventory;
        this.hand = hand;
        this.recordingMode = recordingMode;
    }

    /**
     * Looks the stack up on every call instead of caching it, so switching items or emptying the
     * hand yields EMPTY.
     */
    public ItemStack getMemoryStack() {
        ItemStack stack = inventory.player.getItemInHand(hand);
        return stack.is(ModItems.MUSIC_MEMORY.get()) ? stack : ItemStack.EMPTY;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public boolean isRecordingMode() {
        return recordingMode;
    }

    /**
     * Action codes: 0 moves the entry at index by -1, 1 moves it by +1, 2 selects it, 3 removes
     * it, and any other value is ignored.
     */
    public void apply(int action, int index) {
        ItemStack stack = getMemoryStack();
        if (stack.isEmpty()) {
            return;
        }
        if (action == 0) {
            MusicMemoryItem.moveMusic(stack, index, -1);
        } else if (action == 1) {
            MusicMemoryItem.moveMusic(stack, index, 1);
        } else if (action == 2) {
            MusicMemoryItem.setSelectedMusic(stack, index);
        } else if (action == 3) {
            MusicMemoryItem.removeMusic(stack, index);
        }
    }

    public void rename(int index, String name) {
        ItemStack stack = getMemoryStack();
        if (!stack.isEmpty()) {
            MusicMemoryItem.renameMusic(stack, index, name);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return !getMemoryStack().isEmpty();
    }

    /**
     * There are no slots, so shift-clicking never moves anything.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
