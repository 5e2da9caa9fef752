// Stand-in for Minecraft's AbstractContainerMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.jetbrains.annotations.Nullable;

/**
 * A menu: slots over containers, a cursor (carried) stack, synced ints. On the server, broadcastChanges
 * hands every changed slot, carried stack and data value to the synchronizer the host set, which copies
 * them into the client-side menu (setItem / setCarried / setData).
 */
public abstract class AbstractContainerMenu {
    /**
     * Changes reach only the host's synchronizer, since this class holds no ContainerListeners,
     * which Minecraft's menu also notifies from broadcastChanges.
     */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private ItemStack lastCarried = ItemStack.EMPTY;
    private int stateId;
    @Nullable
    private ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** True while the block at the access position is still the given block and the player is near it. */
    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
        }
    }

    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) {
            throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minCount);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            addDataSlot(DataSlot.forContainer(data, i));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public int getStateId() {
        return stateId;
    }

    public void sendAllDataToRemote() {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            lastSlots.set(i, copy);
            items.add(copy.copy());
        }
        lastCarried = carried.copy();
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer != null) {
            synchronizer.sendInitialData(this, items, carried.copy(), data);
        }
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), current)) {
                ItemStack copy = current.copy();
                lastSlots.set(i, copy);
                if (synchronizer != null) {
                    synchronizer.sendSlotChange(this, i, copy.copy());
                }
            }
        }
        if (!ItemStack.matches(lastCarried, carried)) {
            lastCarried = carried.copy();
            if (synchronizer != null) {
                synchronizer.sendCarriedChange(this, carried.copy());
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot dataSlot = dataSlots.get(i);
            if (dataSlot.checkAndClearUpdateFlag() && synchronizer != null) {
                synchronizer.sendDataChange(this, i, dataSlot.get());
            }
        }
    }

    /** Client side: a slot's stack as the server sent it. */
    public void setItem(int slotId, int stateId, ItemStack stack) {
        getSlot(slotId).set(stack);
        this.stateId = stateId;
    }

    /** Client side: every slot and the carried stack as the server sent them. */
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            getSlot(i).set(items.get(i));
        }
        this.carried = carried;
        this.stateId = stateId;
    }

    /** Client side: a synced int as the server sent it, whole. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    /**
     * Minecraft's menu does this only for a server player and drops the stack when that player is
     * dead or disconnected; this runs on either side and always tries the inventory before
     * dropping.
     */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            giveBack(player, carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Minecraft's menu drops every stack when the player is dead or disconnected; this always
     * tries the inventory first.
     */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            giveBack(player, container.removeItemNoUpdate(i));
        }
    }

    private static void giveBack(Player player, ItemStack stack) {
        if (!stack.isEmpty() && !player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /**
     * Moves stack into the slots start (inclusive) to end (exclusive), from the end when reverse: first
     * onto matching stacks up to each slot's limit, then into empty slots that accept it. True when
     * anything moved; stack keeps what did not fit.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack target = slot.getItem();
                if (!target.isEmpty() && ItemStack.isSameItemSameComponents(stack, target)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    if (room > 0) {
                        int count = Math.min(room, stack.getCount());
                        stack.shrink(count);
                        target.grow(count);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Minecraft's second pass fills only the first empty slot that accepts the stack and then
        // stops; this one keeps filling further empty slots while anything is left, which differs
        // when a slot's limit is below the stack's count.
        for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
            Slot slot = slots.get(reverse ? end - 1 - n : start + n);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                slot.setChanged();
                moved = true;
            }
        }
        return moved;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        switch (clickType) {
            case PICKUP -> clickPickup(slotId, button, player);
            case QUICK_MOVE -> clickQuickMove(slotId, player);
            case SWAP -> clickSwap(slotId, button, player);
            case THROW -> clickThrow(slotId, button, player);
            case PICKUP_ALL -> clickPickupAll(slotId, player);
            // QUICK_CRAFT drags and CLONE do nothing here, while Minecraft's menu handles both.
            default -> {
            }
        }
    }

    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
            return;
        }
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int amount = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                slot.tryRemove(amount, Integer.MAX_VALUE, player).ifPresent(taken -> {
                    carried = taken;
                    slot.onTake(player, taken);
                });
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack previous = inSlot;
                    slot.setByPlayer(carried);
                    carried = previous;
                    slot.onTake(player, previous);
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                slot.tryRemove(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player)
                        .ifPresent(taken -> {
                            carried.grow(taken.getCount());
                            slot.onTake(player, taken);
                        });
            }
        }
        slot.setChanged();
    }

    private void clickQuickMove(int slotId, Player player) {
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (!slot.mayPickup(player)) {
            return;
        }
        // Repeats while a pass moved something and the same item is still there, so one click empties the slot
        // as far as room allows.
        ItemStack moved = quickMoveStack(player, slotId);
        // Minecraft's loop has no pass cap and does not stop when a pass leaves the count
        // unchanged; it repeats while quickMoveStack returns a stack and the slot still holds the
        // same item.
        int guard = 64;
        while (!moved.isEmpty() && slot.hasItem() && slot.getItem().is(moved.getItem()) && --guard > 0) {
            int before = slot.getItem().getCount();
            moved = quickMoveStack(player, slotId);
            if (slot.getItem().getCount() == before) {
                break;
            }
        }
    }

    /** Swaps the slot with hotbar slot button (0-8) or the offhand (40). */
    private void clickSwap(int slotId, int button, Player player) {
        if (slotId < 0 || slotId >= slots.size() || (button < 0 || button > 8) && button != 40) {
            return;
        }
        Inventory inventory = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack held = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (held.isEmpty() && inSlot.isEmpty()) {
            return;
        }
        if (held.isEmpty()) {
            if (slot.mayPickup(player)) {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, inSlot);
            }
        } else if (inSlot.isEmpty()) {
            if (slot.mayPlace(held)) {
                int max = slot.getMaxStackSize(held);
                if (held.getCount() > max) {
                    slot.setByPlayer(held.split(max));
                } else {
                    inventory.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(held);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(held)) {
            int max = slot.getMaxStackSize(held);
            if (held.getCount() > max) {
                slot.setByPlayer(held.split(max));
                slot.onTake(player, inSlot);
                giveBack(player, inSlot);
            } else {
                inventory.setItem(button, inSlot);
                slot.setByPlayer(held);
                slot.onTake(player, inSlot);
            }
        }
    }

    /** Drops one item (button 0) or the whole stack (button 1) from the slot while the cursor is empty. */
    private void clickThrow(int slotId, int button, Player player) {
        if (!carried.isEmpty() || slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
        if (!taken.isEmpty()) {
            player.drop(taken, true);
        }
    }

    /** Gathers matching items from the other slots onto the cursor (double click). */
    private void clickPickupAll(int slotId, Player player) {
        if (slotId < 0 || slotId >= slots.size() || carried.isEmpty()) {
            return;
        }
        Slot clicked = slots.get(slotId);
        if (clicked.hasItem() && clicked.mayPickup(player)) {
            return;
        }
        // This makes one forward pass in slot order; Minecraft's takes from partial stacks before
        // full ones, walks backward for button 1 and skips slots that canTakeItemForPickAll
        // refuses.
        for (Slot slot : slots) {
            if (carried.getCount() >= carried.getMaxStackSize()) {
                break;
            }
            ItemStack inSlot = slot.getItem();
            if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPickup(player)) {
                ItemStack taken = slot.safeTake(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
    }
}
