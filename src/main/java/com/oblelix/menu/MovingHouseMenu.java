/*
 * Drives the moving house screen: house slots 0 and 1 above the player's inventory, plus a
 * selected mode that is mirrored into the house and decides which moving boxes slot 1 accepts.
 * Mode buttons arrive as menu button ids, and static checks sort a box as empty, short of
 * materials or stocked. While the house reports placement busy, clicks, shift-clicks and pickups
 * on its two slots are refused. Before a box with a structure but no building materials leaves
 * slot 1, the house is asked to prepare it for extraction.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MovingHouseMenu extends AbstractContainerMenu {
    public static final int MODE_NONE = -1;
    public static final int MODE_PLACEMENT = 0;
    public static final int MODE_LOADING = 1;
    public static final int MODE_MATERIALS = 2;
    public static final int MODE_PIVOT = 3;
    /**
     * Button ids are MODE_BUTTON_BASE plus the mode for modes 0 to 3, i.e. 32100 to 32103, with
     * 32104 meaning no mode.
     */
    public static final int MODE_BUTTON_BASE = 32100;
    public static final int MODE_BUTTON_NONE = 32104;

    private final MovingHouseBlockEntity house;
    private final ContainerLevelAccess access;
    private int selectedMode = MODE_NONE;

    public MovingHouseMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, buffer.readBlockPos());
    }

    private MovingHouseMenu(int containerId, Inventory inventory, BlockPos pos) {
        // A missing block entity gives a null house, in which case only the 36 player slots are
        // added.
        this(containerId, inventory, inventory.player.level().getBlockEntity(pos) instanceof MovingHouseBlockEntity moving ? moving : null, pos);
    }

    public MovingHouseMenu(int containerId, Inventory inventory, MovingHouseBlockEntity house, BlockPos pos) {
        super(ModMenus.MOVING_HOUSE.get(), containerId);
        this.house = house;
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        // Starts from the mode the house already holds, so reopening the screen keeps the last
        // choice.
        this.selectedMode = house == null ? MODE_NONE : house.getGuiMode();
        if (house != null) {
            addSlot(new ValidatedSlot(house, 0, 26, 23));
            addSlot(new ValidatedSlot(house, 1, 26, 46));
        }
        addPlayerInventory(inventory);
    }

    private void addPlayerInventory(Inventory inventory) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    public MovingHouseBlockEntity getHouse() {
        return house;
    }

    public int getSelectedMode() {
        return selectedMode;
    }

    public void setSelectedMode(int mode) {
        // Values outside -1 to 3 fall back to no mode; e.g. 7 becomes -1 before it is passed to
        // the house.
        selectedMode = mode >= MODE_NONE && mode <= MODE_PIVOT ? mode : MODE_NONE;
        if (house != null) {
            house.setGuiMode(selectedMode);
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id >= MODE_BUTTON_BASE && id <= MODE_BUTTON_NONE) {
            // For example, id 32102 gives mode 2 (materials), and 32104 gives no mode.
            setSelectedMode(id == MODE_BUTTON_NONE ? MODE_NONE : id - MODE_BUTTON_BASE);
            return true;
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    public boolean stillValid(Player player) {
        // Valid only with a house, the moving house block still at the position, and the player
        // within 8 blocks; evaluate yields false when no level is attached.
        return house != null && access.evaluate((level, pos) ->
                        level.getBlockState(pos).is(ModBlocks.MOVING_HOUSE.get())
                                && player.distanceToSqr(pos.getCenter()) <= 64.0D,
                false
        );
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        if (index < 2 && house != null && house.isPlacementBusy()) {
            return ItemStack.EMPTY;
        }

        ItemStack original = slot.getItem();
        // The box is prepared before the copy is taken, so the returned copy reflects its prepared
        // state.
        if (index == 1 && MovingBoxItem.hasStructure(original) && !MovingBoxItem.hasBuildingMaterials(original)) {
            house.prepareBoxForExtraction(original);
        }

        ItemStack copy = original.copy();
        if (index < 2) {
            // Out of the house, items go to player slots in reverse order. From the player, an
            // item goes to slot 0 if the house accepts it there, and to slot 1 otherwise.
            if (!moveItemStackTo(original, 2, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            int target = house != null && house.canPlaceItem(0, original) ? 0 : 1;
            if (!moveItemStackTo(original, target, target + 1, false)) return ItemStack.EMPTY;
        }

        // When everything moved, the slot is cleared through the player-aware setter.
        if (original.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= 0 && slotId < 2 && house != null && house.isPlacementBusy()) {
            return;
        }
        // Prepares the box in slot 1 before the default handling, so the click acts on the
        // prepared box.
        if (slotId == 1 && house != null) {
            ItemStack stack = house.getItem(1);
            if (MovingBoxItem.hasStructure(stack) && !MovingBoxItem.hasBuildingMaterials(stack)) {
                house.prepareBoxForExtraction(stack);
            }
        }
        super.clicked(slotId, button, clickType, player);
    }

    public static boolean isEmptyBox(ItemStack stack) {
        return stack.is(ModItems.MOVING_BOX.get()) && !MovingBoxItem.hasBlock(stack) && !MovingBoxItem.hasStructure(stack);
    }

    public static boolean isInsufficientBox(ItemStack stack) {
        return stack.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.isMaterialsInsufficient(stack);
    }

    /**
     * A box short of materials is never counted as stocked, even when it has a structure and
     * building materials.
     */
    public static boolean isStockedBox(ItemStack stack) {
        return stack.is(ModItems.MOVING_BOX.get()) && MovingBoxItem.hasStructure(stack)
                && MovingBoxItem.hasBuildingMaterials(stack) && !MovingBoxItem.isMaterialsInsufficient(stack);
    }

    public static boolean modeAccepts(int mode, ItemStack stack) {
        return switch (mode) {
            // No mode accepts any of the three box kinds. Placement and pivot want a stocked box,
            // loading an empty one, and materials a box that is short.
            case MODE_NONE -> isEmptyBox(stack) || isInsufficientBox(stack) || isStockedBox(stack);
            case MODE_PLACEMENT -> isStockedBox(stack);
            case MODE_LOADING -> isEmptyBox(stack);
            case MODE_MATERIALS -> isInsufficientBox(stack);
            case MODE_PIVOT -> isStockedBox(stack);
            default -> false;
        };
    }

    private final class ValidatedSlot extends Slot {
        private ValidatedSlot(MovingHouseBlockEntity container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Outside capture mode, slot 1 filters by the menu's selected mode; slot 0, and slot 1
            // in capture mode, use the house's own rule.
            if (getSlotIndex() == 1 && container instanceof MovingHouseBlockEntity moving && !moving.isCaptureMode()) {
                return modeAccepts(selectedMode, stack);
            }
            return container.canPlaceItem(getSlotIndex(), stack);
        }

        @Override
        public boolean mayPickup(Player player) {
            // Taking from either house slot is refused while placement is busy.
            return !(container instanceof MovingHouseBlockEntity house) || !house.isPlacementBusy();
        }

        @Override
        public void onTake(Player player, ItemStack stack) {
            // A box taken from slot 1 with a structure but no building materials is prepared
            // before the default take handling runs.
            if (getSlotIndex() == 1 && MovingBoxItem.hasStructure(stack) && !MovingBoxItem.hasBuildingMaterials(stack)) {
                ((MovingHouseBlockEntity) container).prepareBoxForExtraction(stack);
            }
            super.onTake(player, stack);
        }
    }
}
