/*
 * Drives the water and lava houses with one menu class. The WorkHouseType chooses the registered
 * menu type, the block stillValid accepts and the fluid rate per villager. On the client, the
 * position and a remote-linker flag are read from the opening buffer and the matching block entity
 * is looked up. The server passes the container directly. Five synced values come from the block
 * entity's ContainerData, and button 0 cycles the pipe mode on the block entity. Slots are the
 * house's villager slots, one bucket slot, the player inventory and the hotbar.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseType;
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
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FluidHouseMenu extends AbstractContainerMenu implements RemoteHouseMenu {
    private final Container container;
    private final ContainerLevelAccess access;
    private final WorkHouseType houseType;
    private final ContainerData data;
    /**
     * When true, stillValid checks only that the remote target is loaded, with no distance or
     * block check.
     */
    private boolean remoteHouseLinker;

    public static FluidHouseMenu water(final int containerId, final Inventory playerInventory, final FriendlyByteBuf buffer) {
        return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.WATER);
    }

    public static FluidHouseMenu lava(final int containerId, final Inventory playerInventory, final FriendlyByteBuf buffer) {
        return fromBuffer(containerId, playerInventory, buffer, WorkHouseType.LAVA);
    }

    /**
     * Reads the position first and then the remote flag. The order of reads must match the order
     * the opening side wrote them.
     */
    private static FluidHouseMenu fromBuffer(
            final int containerId,
            final Inventory inventory,
            final FriendlyByteBuf buffer,
            final WorkHouseType houseType) {
        final BlockPos pos = buffer.readBlockPos();
        final FluidHouseMenu menu = new FluidHouseMenu(containerId, inventory, pos, houseType);
        menu.setRemoteHouseLinker(RemoteHouseMenu.readRemoteFlag(buffer));
        return menu;
    }

    /**
     * getContainer and getData each require the block entity's type to match houseType. A house of
     * the other fluid gets an empty SimpleContainer and zeroed SimpleContainerData instead.
     */
    private FluidHouseMenu(final int containerId, final Inventory playerInventory, final BlockPos pos, final WorkHouseType houseType) {
        this(
            containerId,
            playerInventory,
            getContainer(playerInventory, pos, houseType),
            getData(playerInventory, pos, houseType),
            pos,
            houseType);
    }

    public FluidHouseMenu(
            final int containerId,
            final Inventory playerInventory,
            final Container container,
            final BlockPos pos,
            final WorkHouseType houseType) {
        // If the container is not a FluidHouseBlockEntity, the five data values are a fresh
        // SimpleContainerData that is never written on this side.
        this(
            containerId,
            playerInventory,
            container,
            container instanceof FluidHouseBlockEntity house ? house.getData() : new SimpleContainerData(5),
            pos,
            houseType);
    }

    private FluidHouseMenu(
            final int containerId,
            final Inventory playerInventory,
            final Container container,
            final ContainerData data,
            final BlockPos pos,
            final WorkHouseType houseType) {
        super(menuType(houseType), containerId);
        this.container = container;
        this.access = ContainerLevelAccess.create(playerInventory.player.level(), pos);
        this.houseType = houseType;
        // Construction fails if the container has fewer than SLOT_COUNT slots or the data has
        // fewer than 5 values.
        checkContainerSize(container, FluidHouseBlockEntity.SLOT_COUNT);
        checkContainerDataCount(data, 5);
        this.data = data;
        container.startOpen(playerInventory.player);
        // Registers every data value for syncing, so the client's copies follow the server's on
        // each broadcast.
        addDataSlots(data);

        // Villager slots run in a row from x 44, one every 18 pixels; the bucket slot sits apart
        // at 140, 50.
        for (int i = 0; i < FluidHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
            addSlot(new VillagerSlot(container, FluidHouseBlockEntity.VILLAGER_SLOT_START + i, 44 + i * 18, 14));
        }
        addSlot(new BucketSlot(container, FluidHouseBlockEntity.BUCKET_SLOT, 140, 50));

        // Main inventory (indices 9 to 35), then the hotbar (0 to 8).
        final int inventoryTop = 84;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, inventoryTop + row * 18));
            }
        }

        final int hotbarTop = 142;
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInventory, col, 8 + col * 18, hotbarTop));
        }
    }

    /**
     * Only WATER and LAVA have a menu type; any other house type throws.
     */
    private static MenuType<FluidHouseMenu> menuType(final WorkHouseType houseType) {
        return switch (houseType) {
            case WATER -> ModMenus.WATER_HOUSE.get();
            case LAVA -> ModMenus.LAVA_HOUSE.get();
            default -> throw new IllegalArgumentException("Not a fluid house: " + houseType);
        };
    }

    private static Container getContainer(final Inventory playerInventory, final BlockPos pos, final WorkHouseType houseType) {
        if (playerInventory.player.level().getBlockEntity(pos) instanceof FluidHouseBlockEntity blockEntity
                && blockEntity.getHouseType() == houseType) {
            return blockEntity;
        }
        return new SimpleContainer(FluidHouseBlockEntity.SLOT_COUNT);
    }

    private static ContainerData getData(final Inventory playerInventory, final BlockPos pos, final WorkHouseType houseType) {
        if (playerInventory.player.level().getBlockEntity(pos) instanceof FluidHouseBlockEntity blockEntity
                && blockEntity.getHouseType() == houseType) {
            return blockEntity.getData();
        }
        return new SimpleContainerData(5);
    }

    public WorkHouseType getHouseType() {
        return houseType;
    }

    /**
     * Data indices 0 to 4 are progress, production time, fluid amount, fluid capacity and pipe
     * mode.
     */
    public int getProgress() {
        return data.get(0);
    }

    public int getProductionTime() {
        return data.get(1);
    }

    public int getFluidAmount() {
        return data.get(2);
    }

    public int getFluidCapacity() {
        return data.get(3);
    }

    public int getPipeMode() {
        return data.get(4);
    }

    /**
     * Counted from the items in the villager slots, not from synced data: each PackedVillagerItem
     * adds 200 in a lava house or 500 in a water house. For example, three villagers in a lava
     * house give 600.
     */
    public int getGenerationPerSecond() {
        final int amountPerVillager = this.houseType == WorkHouseType.LAVA ? 200 : 500;
        int villagers = 0;
        for (int i = 0; i < FluidHouseBlockEntity.VILLAGER_SLOT_COUNT; i++) {
            if (this.container.getItem(FluidHouseBlockEntity.VILLAGER_SLOT_START + i).getItem() instanceof PackedVillagerItem) villagers++;
        }
        return villagers * amountPerVillager;
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Button 0 only works when the container is a real block entity; with a SimpleContainer
        // the click is rejected.
        if (id == 0 && this.container instanceof FluidHouseBlockEntity fluidHouse) {
            fluidHouse.cyclePipeMode();
            return true;
        }
        return false;
    }

    @Override
    public boolean stillValid(final Player player) {
        // When opened through a linker, validity rests only on
        // RemoteHouseMenu.isRemoteTargetLoaded.
        if (this.remoteHouseLinker) {
            return RemoteHouseMenu.isRemoteTargetLoaded(this.container);
        }
        return switch (this.houseType) {
            case WATER -> stillValid(this.access, player, ModBlocks.WATER_HOUSE.get());
            case LAVA -> stillValid(this.access, player, ModBlocks.LAVA_HOUSE.get());
            // Unreachable for the water and lava houses, since menuType already throws for any
            // other type.
            default -> false;
        };
    }

    @Override
    public void setRemoteHouseLinker(final boolean remote) {
        this.remoteHouseLinker = remote;
    }

    @Override
    public boolean isRemoteHouseLinker() {
        return this.remoteHouseLinker;
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        this.container.stopOpen(player);
    }

    /**
     * House slots (indices below SLOT_COUNT) move into player slots, filling from the end. From
     * the player side, packed villagers that pass the slot check go to the villager range, and
     * valid buckets go to the bucket slot. Returning EMPTY when a move fails ends the shift-click
     * loop.
     */
    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        final ItemStack stackInSlot = slot.getItem();
        final ItemStack copied = stackInSlot.copy();
        final int containerSlots = FluidHouseBlockEntity.SLOT_COUNT;

        if (index < containerSlots) {
            if (!this.moveItemStackTo(stackInSlot, containerSlots, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (stackInSlot.getItem() instanceof PackedVillagerItem) {
            if (!FluidHouseBlockEntity.isValidVillagerSlotStack(stackInSlot)) return ItemStack.EMPTY;
            if (!this.moveItemStackTo(
                    stackInSlot,
                    FluidHouseBlockEntity.VILLAGER_SLOT_START,
                    FluidHouseBlockEntity.BUCKET_SLOT,
                    false)) return ItemStack.EMPTY;
        } else if (FluidHouseBlockEntity.isValidBucketSlotStack(stackInSlot)) {
            if (!this.moveItemStackTo(stackInSlot, FluidHouseBlockEntity.BUCKET_SLOT, FluidHouseBlockEntity.SLOT_COUNT, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }

        // An emptied source slot is set to EMPTY; a partly moved one is only marked changed.
        if (stackInSlot.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copied;
    }

    /**
     * Holds one packed villager, accepted only by the block entity's villager check.
     */
    private static class VillagerSlot extends Slot {
        public VillagerSlot(final Container container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return FluidHouseBlockEntity.isValidVillagerSlotStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }

    /**
     * Holds a single item that passes the block entity's bucket check.
     */
    private static class BucketSlot extends Slot {
        public BucketSlot(final Container container, final int slot, final int x, final int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(final ItemStack stack) {
            return FluidHouseBlockEntity.isValidBucketSlotStack(stack);
        }

        @Override
        public int getMaxStackSize() {
            return 1;
        }
    }
}
