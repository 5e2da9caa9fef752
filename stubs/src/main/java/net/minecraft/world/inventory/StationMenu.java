// Stand-in helper (no Minecraft counterpart): shared body of the vanilla workstation menus - input slots, the player's inventory, shift-click between them.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

abstract class StationMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final SimpleContainer inputSlots;
    @Nullable
    private final Block block;
    private final int stationSlots;

    protected StationMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access,
                          int inputCount, @Nullable Block block) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        this.block = block;
        this.inputSlots = new SimpleContainer(inputCount) {
            @Override
            public void setChanged() {
                super.setChanged();
                StationMenu.this.slotsChanged(this);
            }
        };
        // Only input slots are built here, with no result slot or computed output like the
        // Minecraft workstations have.
        for (int i = 0; i < inputCount; i++) {
            addSlot(new Slot(inputSlots, i, 8 + i * 18, 18));
        }
        this.stationSlots = inputCount;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < stationSlots
                ? moveItemStackTo(stack, stationSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, stationSlots, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        slot.onTake(player, stack);
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return block == null || stillValid(access, player, block);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        clearContainer(player, inputSlots);
    }
}
