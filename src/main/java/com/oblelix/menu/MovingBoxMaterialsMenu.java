/*
 * Shows a moving box's material requirements in a scrollable 9 by 6 grid of read-only slots, and
 * lets the player feed materials into the box from the carried stack or by shift-clicking
 * inventory items. The box comes from one of two sources: slot 1 of a moving house at a stored
 * position, or a moving box held in a given hand. Requirements are computed from the box and
 * cached until the box changes or a deposit clears the cache. A house-sourced menu can also switch
 * the house's mode and reopen the house menu in place of this one.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class MovingBoxMaterialsMenu extends AbstractContainerMenu {
    public static final int MATERIAL_SLOT_COUNT = 54;
    public static final int MATERIAL_COLUMNS = 9;
    public static final int MATERIAL_X = 8;
    public static final int MATERIAL_Y = 23;

    public static final int PLAYER_X = 15;
    public static final int PLAYER_Y = 152;
    public static final int HOTBAR_Y = 210;

    private final Inventory inventory;
    private final InteractionHand hand;
    private final BlockPos housePos;
    private int materialScrollRow;
    /**
     * Copy of the box the cache was built from; getRequirements compares the live box with it to
     * decide whether to recompute.
     */
    private ItemStack requirementsSource = ItemStack.EMPTY;
    private List<MovingBoxItem.MaterialRequirement> cachedRequirements = List.of();

    public MovingBoxMaterialsMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        // A leading true means a house position follows; a hand is read only if bytes remain after
        // that, so either value may end up null.
        this(id, inventory, buffer.readBoolean() ? buffer.readBlockPos() : null,
                buffer.readableBytes() > 0 ? buffer.readEnum(InteractionHand.class) : null);
    }

    public MovingBoxMaterialsMenu(int id, Inventory inventory, InteractionHand hand) {
        this(id, inventory, null, hand);
    }

    public MovingBoxMaterialsMenu(int id, Inventory inventory, MovingHouseBlockEntity house, BlockPos pos) {
        this(id, inventory, pos, null);
    }

    private MovingBoxMaterialsMenu(int id, Inventory inventory, BlockPos housePos, InteractionHand hand) {
        super(ModMenus.MOVING_BOX_MATERIALS.get(), id);
        this.inventory = inventory;
        this.hand = hand;
        this.housePos = housePos;

        // The backing container is never read, because every slot overrides getItem to show a
        // requirement; it only gives the slots their indices.
        SimpleContainer display = new SimpleContainer(MATERIAL_SLOT_COUNT);
        for (int index = 0; index < MATERIAL_SLOT_COUNT; index++) {
            int requirementIndex = index;
            this.addSlot(new Slot(display, index, MATERIAL_X + (index % MATERIAL_COLUMNS) * 18, MATERIAL_Y + (index / MATERIAL_COLUMNS) * 18) {
                @Override
                public ItemStack getItem() {
                    List<MovingBoxItem.MaterialRequirement> requirements = getRequirements();
                    // Scrolling shifts by whole rows: slot 10 at scroll row 2 shows requirement 10
                    // + 2 * 9 = 28, and slots past the end of the list show nothing.
                    int scrolledIndex = requirementIndex + materialScrollRow * MATERIAL_COLUMNS;
                    // Each requirement is shown as a single item, whatever count it asks for.
                    return scrolledIndex < requirements.size() ? requirements.get(scrolledIndex).stack().copyWithCount(1) : ItemStack.EMPTY;
                }

                @Override
                public boolean hasItem() {
                    return !this.getItem().isEmpty();
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    // With placing and pickup both refused, the grid never holds or loses real
                    // items; clicks on it are handled in clicked.
                    return false;
                }

                @Override
                public boolean mayPickup(Player player) {
                    return false;
                }
            });
        }

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player slots start at menu index 54, right after the requirement slots, which
                // quickMoveStack and clicked depend on.
                this.addSlot(new Slot(inventory, column + row * 9 + 9, PLAYER_X + column * 18, PLAYER_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            this.addSlot(new Slot(inventory, column, PLAYER_X + column * 18, HOTBAR_Y));
        }
    }

    public ItemStack getBoxStack() {
        // A present house wins; otherwise the held stack counts only while it is a moving box, so
        // swapping the hand item yields an empty stack.
        if (housePos != null && inventory.player.level().getBlockEntity(housePos) instanceof MovingHouseBlockEntity house) {
            return house.getItem(1);
        }
        if (hand == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = inventory.player.getItemInHand(hand);
        return stack.is(ModItems.MOVING_BOX.get()) ? stack : ItemStack.EMPTY;
    }

    public List<MovingBoxItem.MaterialRequirement> getRequirements() {
        ItemStack box = getBoxStack();
        // Recomputes only when the live box stops matching the stored copy; storing a copy means
        // in-place changes to the live stack are still noticed.
        if (!ItemStack.matches(requirementsSource, box)) {
            requirementsSource = box.copy();
            cachedRequirements = MovingBoxItem.getMaterialRequirements(box, inventory.player.level().registryAccess());
        }
        return cachedRequirements;
    }

    public int getMaterialScrollRow() {
        return materialScrollRow;
    }

    public boolean isHouseSource() {
        return housePos != null;
    }

    public MovingHouseBlockEntity getHouse() {
        if (housePos != null && inventory.player.level().getBlockEntity(housePos) instanceof MovingHouseBlockEntity house) {
            return house;
        }
        return null;
    }

    public void setMaterialScrollRow(int row) {
        // Rounds up to whole rows and allows scrolling only past the six visible ones. For
        // example, 70 requirements give 8 rows, so the scroll row is clamped to 0 through 2; with
        // 54 or fewer requirements it stays 0.
        int totalRows = (this.getRequirements().size() + MATERIAL_COLUMNS - 1) / MATERIAL_COLUMNS;
        this.materialScrollRow = Math.max(0, Math.min(row, Math.max(0, totalRows - 6)));
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only a house-sourced menu whose house is still present handles the no-mode button and
        // the pivot button (MODE_BUTTON_BASE + 3); every other id goes to the default.
        if (housePos == null || (id != MovingHouseMenu.MODE_BUTTON_NONE && id != MovingHouseMenu.MODE_BUTTON_BASE + MovingHouseMenu.MODE_PIVOT)
                || !(player.level().getBlockEntity(housePos) instanceof MovingHouseBlockEntity house)) {
            return super.clickMenuButton(player, id);
        }
        // Pivot sets the house to its pivot mode and the no-mode button sets -1. On the server the
        // screen is then replaced by the house menu, writing the position its buffer constructor
        // reads.
        int mode = id == MovingHouseMenu.MODE_BUTTON_NONE ? -1 : MovingHouseMenu.MODE_PIVOT;
        house.setGuiMode(mode);
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider((windowId, inventory, ignored) -> new MovingHouseMenu(windowId, inventory, house, housePos), house.getDisplayName()),
                    (Consumer<RegistryFriendlyByteBuf>) buffer -> buffer.writeBlockPos(housePos));
        }
        return true;
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= 0 && slotId < MATERIAL_SLOT_COUNT) {
            ItemStack carried = this.getCarried();
            // A material supply fills every requirement at once. One supply is used up unless the
            // player builds instantly, and the cache is cleared because the box changed.
            if (carried.is(ModItems.MATERIAL_SUPPLY.get())
                    && MovingBoxItem.fillAllMaterials(getBoxStack(), player.level().registryAccess())) {
                if (!player.getAbilities().instabuild) {
                    carried.shrink(1);
                }
                this.setCarried(carried);
                this.invalidateRequirementsCache();
                this.setSourceChanged();
                this.broadcastChanges();
                return;
            }
            // Right click (button 1) offers one item and other buttons offer the whole carried
            // stack; only as many as the box reports accepted leave the carried stack.
            int amount = button == 1 ? 1 : carried.getCount();
            int accepted = MovingBoxItem.addMaterial(getBoxStack(), carried, amount, player.level().registryAccess());
            if (accepted > 0) {
                carried.shrink(accepted);
                this.setCarried(carried);
                this.invalidateRequirementsCache();
                this.setSourceChanged();
                this.broadcastChanges();
            }
            // Clicks on requirement slots never reach the default handling, even when nothing was
            // accepted.
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Only player slots can be shift-clicked; requirement slots and out-of-range indices do
        // nothing.
        if (index < MATERIAL_SLOT_COUNT || index >= this.slots.size()) {
            return ItemStack.EMPTY;
        }
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (stack.is(ModItems.MATERIAL_SUPPLY.get())) {
            if (!MovingBoxItem.fillAllMaterials(getBoxStack(), player.level().registryAccess())) {
                return ItemStack.EMPTY;
            }
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            this.setSourceChanged();
            this.invalidateRequirementsCache();
            this.broadcastChanges();
            return copy;
        }
        // Offers the whole stack and removes only what the box took; if the box takes none, the
        // stack is left unchanged.
        int accepted = MovingBoxItem.addMaterial(getBoxStack(), stack, stack.getCount(), player.level().registryAccess());
        if (accepted <= 0) {
            return ItemStack.EMPTY;
        }
        stack.shrink(accepted);
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        this.setSourceChanged();
        this.invalidateRequirementsCache();
        this.broadcastChanges();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // A house source must stay within 8 blocks (64 squared). In both cases the box must still
        // exist and hold a structure.
        if (housePos != null && player.distanceToSqr(housePos.getCenter()) > 64.0D) {
            return false;
        }
        return !this.getBoxStack().isEmpty() && MovingBoxItem.hasStructure(this.getBoxStack());
    }

    private void setSourceChanged() {
        // Marks whichever source owns the box as changed so the edited stack is saved.
        if (housePos != null && inventory.player.level().getBlockEntity(housePos) instanceof MovingHouseBlockEntity house) {
            house.setChanged();
        } else {
            inventory.setChanged();
        }
    }

    private void invalidateRequirementsCache() {
        // Clearing the stored copy forces the next getRequirements call to rebuild the list.
        this.requirementsSource = ItemStack.EMPTY;
        this.cachedRequirements = List.of();
    }
}
