package com.oblelix.menu;

import com.oblelix.costume.CostumeInventory;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A villager's belongings: its costume, the food it eats when hurt, and its own eight-slot
 * inventory, next to the player's inventory. Menu slots: 0 costume, 1 food, 2-9 villager
 * inventory, 10-45 player inventory. The screen is 276 wide with the player inventory at x 108.
 */
public class VillagerInventoryMenu extends AbstractContainerMenu {
    public static final int COSTUME_SLOT = 0;
    public static final int FOOD_SLOT = 1;
    public static final int VILLAGER_SLOT_START = 2;
    public static final int VILLAGER_SLOT_COUNT = 8;
    public static final int SLOT_COUNT = VILLAGER_SLOT_START + VILLAGER_SLOT_COUNT;
    private static final double MAX_DISTANCE_SQR = 64.0D;

    private final Villager villager;

    /**
     * Client side: the buffer holds the villager's entity id. The client does not know the
     * villager's items, so it starts from empty containers that the server fills through slot
     * sync.
     */
    public VillagerInventoryMenu(int containerId, Inventory inventory, FriendlyByteBuf buffer) {
        this(containerId, inventory, clientVillager(inventory, buffer.readVarInt()), new SimpleContainer(2), new SimpleContainer(VILLAGER_SLOT_COUNT));
    }

    public VillagerInventoryMenu(int containerId, Inventory inventory, Villager villager) {
        this(containerId, inventory, villager, new WornItems(villager), villager.getInventory());
    }

    private VillagerInventoryMenu(int containerId, Inventory inventory, Villager villager, Container worn, Container villagerInventory) {
        super(ModMenus.VILLAGER_INVENTORY.get(), containerId);
        this.villager = villager;
        addSlot(new Slot(worn, COSTUME_SLOT, 84, 18) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(ModItems.COSTUME.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        addSlot(new Slot(worn, FOOD_SLOT, 84, 54) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return isFood(stack);
            }
        });
        for (int i = 0; i < VILLAGER_SLOT_COUNT; i++) {
            addSlot(new Slot(villagerInventory, i, 108 + i % 4 * 18, 18 + i / 4 * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 108 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 108 + col * 18, 142));
        }
    }

    private static Villager clientVillager(Inventory inventory, int entityId) {
        // A villager that is not loaded on the client is replaced by a stand-in, so the screen
        // still has something to draw until the menu closes.
        return inventory.player.level().getEntity(entityId) instanceof Villager villager
                ? villager
                : new Villager(EntityType.VILLAGER, inventory.player.level());
    }

    public Villager getVillager() {
        return villager;
    }

    private static boolean isFood(ItemStack stack) {
        return stack.get(DataComponents.FOOD) != null;
    }

    @Override
    public boolean stillValid(Player player) {
        return villager.isAlive() && villager.distanceToSqr(player) <= MAX_DISTANCE_SQR;
    }

    /**
     * Villager slots go to the player inventory. From the player inventory, costumes go to the
     * costume slot, food to the food slot first, everything else to the villager's inventory.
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
        } else if (stackInSlot.is(ModItems.COSTUME.get())) {
            if (!moveItemStackTo(stackInSlot, COSTUME_SLOT, COSTUME_SLOT + 1, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!(isFood(stackInSlot) && moveItemStackTo(stackInSlot, FOOD_SLOT, FOOD_SLOT + 1, false))
                && !moveItemStackTo(stackInSlot, VILLAGER_SLOT_START, SLOT_COUNT, false)) {
            return ItemStack.EMPTY;
        }
        if (stackInSlot.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copied;
    }

    /**
     * The costume and food the villager keeps through VillagerMixin, seen as a two-slot container.
     * Reads and writes go straight to the villager.
     */
    private static final class WornItems implements Container {
        private final Villager villager;

        private WornItems(Villager villager) {
            this.villager = villager;
        }

        @Override
        public int getContainerSize() {
            return 2;
        }

        @Override
        public boolean isEmpty() {
            return getItem(COSTUME_SLOT).isEmpty() && getItem(FOOD_SLOT).isEmpty();
        }

        @Override
        public ItemStack getItem(int slot) {
            return switch (slot) {
                case COSTUME_SLOT -> ((CostumeInventory) villager).obleLix$getCostumeStack();
                case FOOD_SLOT -> ((VillagerFoodInventory) villager).obleLix$getFoodStack();
                default -> ItemStack.EMPTY;
            };
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            ItemStack current = getItem(slot);
            if (current.isEmpty() || amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack rest = current.copy();
            ItemStack taken = rest.split(amount);
            setItem(slot, rest);
            return taken;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            ItemStack current = getItem(slot).copy();
            setItem(slot, ItemStack.EMPTY);
            return current;
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            switch (slot) {
                case COSTUME_SLOT -> ((CostumeInventory) villager).obleLix$setCostumeStack(stack);
                case FOOD_SLOT -> ((VillagerFoodInventory) villager).obleLix$setFoodStack(stack);
                default -> {
                }
            }
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return villager.isAlive();
        }

        @Override
        public void clearContent() {
            setItem(COSTUME_SLOT, ItemStack.EMPTY);
            setItem(FOOD_SLOT, ItemStack.EMPTY);
        }
    }
}
