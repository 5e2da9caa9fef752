package com.oblelix.menu;

import com.oblelix.blockentity.MiningHouseBlockEntity;
import com.oblelix.item.PackedVillagerItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MiningHouseMenu extends AbstractContainerMenu implements RemoteHouseMenu {
    private final Container container;
    private final ContainerLevelAccess access;
    private final ContainerData data;
    /**
     * Set when the menu was opened through a remote link; it switches stillValid from the reach
     * check to the loaded-target check.
     */
    private boolean remoteHouseLinker;

    public MiningHouseMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Reads the block position before the remote flag, so the buffer must be written in that
        // same order.
        this(containerId, playerInventory, buffer.readBlockPos(), RemoteHouseMenu.readRemoteFlag(buffer));
    }

    private MiningHouseMenu(int containerId, Inventory playerInventory, BlockPos pos, boolean remote) {
        this(containerId, playerInventory, pos);
        // Assigned after the delegating constructor finishes, so the flag is still false while the
        // slots are built.
        this.remoteHouseLinker = remote;
    }

    private MiningHouseMenu(int containerId, Inventory playerInventory, BlockPos pos) {
        this(containerId, playerInventory, getContainer(playerInventory, pos), getData(playerInventory, pos), pos);
    }

    public MiningHouseMenu(int containerId, Inventory playerInventory, Container container, BlockPos pos) {
        // A container that is not a mining house gets a fresh two-value holder, which passes the
        // count check but never carries real progress.
        this(containerId, playerInventory, container,
                container instanceof MiningHouseBlockEntity miningHouse ? miningHouse.getData() : new SimpleContainerData(2), pos);
    }

    private MiningHouseMenu(int containerId, Inventory playerInventory, Container container, ContainerData data, BlockPos pos) {
        super(ModMenus.MINING_HOUSE.get(), containerId);
        this.container = container;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), pos);
        checkContainerSize(container, MiningHouseBlockEntity.SLOT_COUNT);
        checkContainerDataCount(data, 2);
        this.data = data;
        container.startOpen(playerInventory.player);
        // Registers both values as data slots so the server's progress and generation time reach
        // the client menu.
        addDataSlots(data);

        // Villager, output and bucket slots are added in that order and before any player slot, so
        // quickMoveStack can treat the first SLOT_COUNT menu indices as the house's own. Slots
        // step 18 pixels; e.g. the third villager slot sits at x = 44 + 2 * 18 = 80.
        for (int i = 0; i < MiningHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
            addSlot(new VillagerSlot(container, MiningHouseBlockEntity.VILLAGER_SLOT_START + i, 44 + i * 18, 14));
        }
        for (int i = 0; i < MiningHouseBlockEntity.OUTPUT_SLOT_COUNT; i++) {
            addSlot(new OutputSlot(container, MiningHouseBlockEntity.OUTPUT_SLOT_START + i, 44 + i * 18, 50));
        }
        for (int i = 0; i < MiningHouseBlockEntity.BUCKET_SLOT_COUNT; i++) {
            // The first bucket slot sits at y 20 and every later one at y 42.
            addSlot(new InputSlot(container, MiningHouseBlockEntity.BUCKET_SLOT_START + i, 24, i == 0 ? 20 : 42));
        }

        int inventoryTop = 84;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9 to 35; e.g. row 1, column 2 maps to 2 + 9 + 9
                // = 20.
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, inventoryTop + row * 18));
            }
        }
        int hotbarTop = 142;
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 are added last, so they close the menu's slot list.
            addSlot(new Slot(playerInventory, col, 8 + col * 18, hotbarTop));
        }
    }

    private static Container getContainer(Inventory playerInventory, BlockPos pos) {
        Level level = playerInventory.player.level();
        // On the client the block entity is found only if it is loaded there; otherwise an empty
        // container of SLOT_COUNT slots keeps the slot layout intact.
        if (level.getBlockEntity(pos) instanceof MiningHouseBlockEntity blockEntity) {
            return blockEntity;
        }
        return new SimpleContainer(MiningHouseBlockEntity.SLOT_COUNT);
    }

    private static ContainerData getData(Inventory playerInventory, BlockPos pos) {
        Level level = playerInventory.player.level();
        if (level.getBlockEntity(pos) instanceof MiningHouseBlockEntity blockEntity) {
            return blockEntity.getData();
        }
        return new SimpleContainerData(2);
    }

    public int getProgress() {
        // Index 0 holds progress and index 1 generation time; both read zero from the fallback
        // holder.
        return this.data.get(0);
    }

    public int getGenerationTime() {
        return this.data.get(1);
    }

    @Override
    public boolean stillValid(Player player) {
        if (this.remoteHouseLinker) {
            return RemoteHouseMenu.isRemoteTargetLoaded(this.container);
        }
        // Vanilla check that the mining house block still stands at the position and the player is
        // within reach of it.
        return stillValid(this.access, player, ModBlocks.MINING_HOUSE.get());
    }

    @Override
    public void setRemoteHouseLinker(boolean remote) {
        this.remoteHouseLinker = remote;
    }

    @Override
    public boolean isRemoteHouseLinker() {
        return this.remoteHouseLinker;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Pairs with startOpen in the constructor so each open is matched by a close.
        this.container.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stackInSlot = slot.getItem();
        ItemStack copied = stackInSlot.copy();
        int containerSlots = MiningHouseBlockEntity.SLOT_COUNT;

        // Out of the house, items go to player slots in reverse, trying the hotbar's end first.
        // Into the house, a packed villager goes only to villager slots and only if the house
        // accepts it; anything else goes to the range from BUCKET_SLOT_START to SLOT_COUNT.
        if (index < containerSlots) {
            if (!moveItemStackTo(stackInSlot, containerSlots, this.slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (stackInSlot.getItem() instanceof PackedVillagerItem) {
            if (!MiningHouseBlockEntity.isValidVillagerSlotStack(stackInSlot)) {
                return ItemStack.EMPTY;
            }
            if (!moveItemStackTo(stackInSlot, MiningHouseBlockEntity.VILLAGER_SLOT_START, MiningHouseBlockEntity.OUTPUT_SLOT_START, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stackInSlot, MiningHouseBlockEntity.BUCKET_SLOT_START, MiningHouseBlockEntity.SLOT_COUNT, false)) {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is cleared and a partly moved one marked changed; the pre-move
        // copy is returned.
        if (stackInSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copied;
    }

    private static class VillagerSlot extends Slot {
        public VillagerSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Defers to the block entity's villager rule and holds one item.
            return MiningHouseBlockEntity.isValidVillagerSlotStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    private static class OutputSlot extends Slot {
        public OutputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Players can take from output slots but never place into them.
            return false;
        }
    }

    private static class InputSlot extends Slot {
        public InputSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Bucket slots take any item, one at a time.
            return true;
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
