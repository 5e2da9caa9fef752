package com.oblelix.menu;

import com.oblelix.blockentity.HouseBlockEntity;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The painted house's chest: three rows of nine house slots above the player inventory, laid out
 * like a vanilla single chest.
 */
public class HouseChestMenu extends AbstractContainerMenu implements RemoteHouseMenu {
    public static final int ROWS = HouseBlockEntity.ROWS;
    public static final int SLOT_COUNT = HouseBlockEntity.SLOT_COUNT;

    private final Container container;
    private boolean remoteHouseLinker;

    /**
     * Client side: the buffer holds the position and, from a house linker, the remote flag.
     */
    public HouseChestMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, getContainer(inventory, buffer.readBlockPos()));
        setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buffer));
    }

    public HouseChestMenu(int containerId, Inventory inventory, Container container) {
        super(ModMenus.HOUSE_CHEST.get(), containerId);
        checkContainerSize(container, SLOT_COUNT);
        this.container = container;
        // Paired with stopOpen in removed.
        container.startOpen(inventory.player);

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
            }
        }
        int inventoryTop = 18 + ROWS * 18 + 14;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, inventoryTop + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, inventoryTop + 58));
        }
    }

    /**
     * Without a house chest at the position the client shows an empty local container.
     */
    private static Container getContainer(Inventory inventory, BlockPos pos) {
        return inventory.player.level().getBlockEntity(pos) instanceof HouseBlockEntity house
                ? house
                : new SimpleContainer(SLOT_COUNT);
    }

    @Override
    public boolean stillValid(Player player) {
        // A linker-opened chest only needs its block to stay loaded.
        return remoteHouseLinker ? RemoteHouseMenu.isRemoteTargetLoaded(container) : container.stillValid(player);
    }

    @Override
    public void setRemoteHouseLinker(boolean remoteHouseLinker) {
        this.remoteHouseLinker = remoteHouseLinker;
    }

    @Override
    public boolean isRemoteHouseLinker() {
        return remoteHouseLinker;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    /**
     * House slots move into the player inventory from the end; player slots move into the house.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stackInSlot = slot.getItem();
        ItemStack copied = stackInSlot.copy();
        if (index < SLOT_COUNT) {
            if (!moveItemStackTo(stackInSlot, SLOT_COUNT, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stackInSlot, 0, SLOT_COUNT, false)) {
            return ItemStack.EMPTY;
        }
        if (stackInSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copied;
    }
}
