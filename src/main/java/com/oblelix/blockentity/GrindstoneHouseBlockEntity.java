/*
 * Strips enchantments from the tool in TOOL_SLOT, either on demand onto a book or automatically
 * against a memory item, and both ways need a villager. In manual mode the menu toggles bits of
 * selectedEnchantments, one bit per entry of the tool's transferable-enchantment list, and button
 * 1200 moves the selected ones onto the book in BOOK_SLOT. In memory mode the book slot holds the
 * mod's memory item, buttons are ignored, and each server tick removes every tool enchantment
 * whose level the memory matches. The bitmask is shared by the menu data, setItem and saved state,
 * and it is cleared whenever the tool slot is written or a removal succeeds.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.MachineHouseMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GrindstoneHouseBlockEntity extends EnchantHouseBlockEntity {
    private static final String SELECTED_ENCHANTMENTS_TAG = "SelectedEnchantments";

    /**
     * Bit i selects entry i of getToolEnchantments, so only the first 32 entries can be selected.
     */
    private int selectedEnchantments;

    /**
     * Holds a single value: index 0 is the raw selection mask, stored without range checks.
     */
    private final ContainerData grindstoneData = new ContainerData() {
        @Override
        public int get(int index) {
            return index == 0 ? selectedEnchantments : 0;
        }

        @Override
        public void set(int index, int value) {
            if (index == 0) {
                selectedEnchantments = value;
            }
        }

        @Override
        public int getCount() {
            return 1;
        }
    };

    public GrindstoneHouseBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GRINDSTONE_HOUSE.get(), MachineHouseType.GRINDSTONE, pos, state);
    }

    /**
     * Memory removal runs every server tick, so a tool placed while a memory item is present is
     * stripped without any button press.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, GrindstoneHouseBlockEntity blockEntity) {
        if (level.isClientSide || !(level instanceof ServerLevel)) {
            return;
        }

        blockEntity.removeMemorySelectedEnchantments();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.oblelix.grindstone_house");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return MachineHouseMenu.grindstone(containerId, inventory, this, worldPosition);
    }

    @Override
    public ContainerData getData() {
        return grindstoneData;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        super.setItem(slot, stack);
        // Any write to the tool slot clears the mask, because the bits are positions in the old
        // tool's list and would point at other enchantments on a new one.
        if (slot == TOOL_SLOT) {
            selectedEnchantments = 0;
        }
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return switch (slot) {
            // The tool must be a single item with at least one transferable enchantment; the book
            // slot takes one plain book, enchanted book or memory item.
            case TOOL_SLOT -> stack.getCount() == 1 && !getTransferEnchantments(stack).isEmpty();
            case BOOK_SLOT -> stack.getCount() == 1 && isValidRightSlotItem(stack);
            default -> super.canPlaceItem(slot, stack);
        };
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Every face exposes the same two slots.
        return new int[] {TOOL_SLOT, BOOK_SLOT};
    }

    @Override
    protected boolean canAutomationPlace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    protected boolean canAutomationTake(int slot, ItemStack stack, Direction side) {
        // A tool can be taken out only when memory mode is off or none of its enchantments still
        // matches the memory, so automation does not pull a tool out before stripping ends.
        return slot == TOOL_SLOT && !hasMemoryRemovableEnchantments();
    }

    @Override
    public void clickButton(int id) {
        if (isMemoryMode()) {
            return;
        }

        // Buttons 1210..1241 toggle the selection bit of the tool enchantment at that index.
        if (id >= 1210 && id < 1242) {
            // For example, mask 0b0101 and button 1211 give index 1, so the mask becomes 0b0111;
            // an index past the end of the tool's list is ignored.
            int index = id - 1210;
            if (index < getToolEnchantments().size()) {
                selectedEnchantments ^= 1 << index;
                setChanged();
            }
            return;
        }

        if (id == 1200) {
            removeSelectedEnchantments();
        }
    }

    /**
     * A fresh list built from the transfer map's entries; the mask bits refer to positions in this
     * list.
     */
    private List<Map.Entry<Holder<Enchantment>, Integer>> getToolEnchantments() {
        return new ArrayList<>(getTransferEnchantments(items.get(TOOL_SLOT)).entrySet());
    }

    private void removeSelectedEnchantments() {
        if (!hasVillager()) {
            return;
        }

        ItemStack tool = items.get(TOOL_SLOT);
        ItemStack book = items.get(BOOK_SLOT);
        List<Map.Entry<Holder<Enchantment>, Integer>> enchantments = getToolEnchantments();
        // Nothing happens unless there is a tool, a book that is not the memory item, a nonzero
        // mask and at least one enchantment.
        if (tool.isEmpty() || book.isEmpty() || book.is(ModItems.ENCHANT_MEMORY.get()) || selectedEnchantments == 0 || enchantments.isEmpty()) {
            return;
        }

        ItemEnchantments.Mutable remaining = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(tool));
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY));
        boolean changed = false;

        // Each selected enchantment is set to level 0 on the tool, which removes it, and stored on
        // the book at the higher of the two levels. For example, book Sharpness II plus tool
        // Sharpness IV stores IV.
        for (int index = 0; index < enchantments.size() && index < 32; index++) {
            if ((selectedEnchantments & (1 << index)) == 0) {
                continue;
            }

            Map.Entry<Holder<Enchantment>, Integer> entry = enchantments.get(index);
            remaining.set(entry.getKey(), 0);
            stored.set(entry.getKey(), Math.max(stored.getLevel(entry.getKey()), entry.getValue()));
            changed = true;
        }

        if (!changed) {
            return;
        }

        EnchantmentHelper.setEnchantments(tool, remaining.toImmutable());
        // An enchanted book is updated in place; a plain book is replaced by a new single
        // enchanted book.
        ItemStack enchantedBook = book.is(Items.ENCHANTED_BOOK) ? book : new ItemStack(Items.ENCHANTED_BOOK);
        enchantedBook.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        items.set(BOOK_SLOT, enchantedBook);
        // The mask is cleared after a transfer because the tool's list has shrunk and the old bits
        // would point elsewhere.
        selectedEnchantments = 0;
        setChanged();
    }

    private void removeMemorySelectedEnchantments() {
        if (!hasVillager() || !isMemoryMode()) {
            return;
        }

        ItemStack tool = items.get(TOOL_SLOT);
        List<Map.Entry<Holder<Enchantment>, Integer>> toolEnchantments = getToolEnchantments();
        if (tool.isEmpty() || toolEnchantments.isEmpty()) {
            return;
        }

        Map<Holder<Enchantment>, Integer> memoryEnchantments = getMemoryEnchantments(items.get(BOOK_SLOT));
        ItemEnchantments.Mutable remaining = new ItemEnchantments.Mutable(EnchantmentHelper.getEnchantmentsForCrafting(tool));
        boolean changed = false;

        // An empty memory removes every tool enchantment; otherwise only exact level matches go.
        // For example, memory Unbreaking III strips Unbreaking III but keeps Unbreaking II and
        // Mending I.
        for (Map.Entry<Holder<Enchantment>, Integer> entry : toolEnchantments) {
            int memoryLevel = memoryEnchantments.getOrDefault(entry.getKey(), 0);
            if (!memoryEnchantments.isEmpty() && memoryLevel != entry.getValue()) {
                continue;
            }

            remaining.set(entry.getKey(), 0);
            changed = true;
        }

        if (changed) {
            EnchantmentHelper.setEnchantments(tool, remaining.toImmutable());
            selectedEnchantments = 0;
            setChanged();
        }
    }

    private boolean isMemoryMode() {
        return items.get(BOOK_SLOT).is(ModItems.ENCHANT_MEMORY.get());
    }

    /**
     * Applies the same level-match rule as removeMemorySelectedEnchantments but without the
     * villager check, so with no villager a matching tool stays locked against automated
     * extraction.
     */
    private boolean hasMemoryRemovableEnchantments() {
        if (!isMemoryMode()) {
            return false;
        }

        Map<Holder<Enchantment>, Integer> memoryEnchantments = getMemoryEnchantments(items.get(BOOK_SLOT));
        for (Map.Entry<Holder<Enchantment>, Integer> entry : getToolEnchantments()) {
            if (memoryEnchantments.isEmpty() || memoryEnchantments.getOrDefault(entry.getKey(), 0) == entry.getValue().intValue()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Accepted right-slot items are a plain book, an enchanted book or the memory item.
     */
    public static boolean isValidRightSlotItem(ItemStack stack) {
        return stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK) || stack.is(ModItems.ENCHANT_MEMORY.get());
    }

    @Override
    protected void saveMachineData(CompoundTag tag) {
        // Only the selection mask is stored; a missing key loads as 0, which means nothing is
        // selected.
        tag.putInt(SELECTED_ENCHANTMENTS_TAG, selectedEnchantments);
    }

    @Override
    protected void loadMachineData(CompoundTag tag) {
        selectedEnchantments = tag.getInt(SELECTED_ENCHANTMENTS_TAG);
    }
}
