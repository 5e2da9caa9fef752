// Stand-in for Minecraft's EnchantmentMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.block.Blocks;

/**
 * Item slot 0, lapis slot 1. Offer i (cost i + 1) is the list getEnchantmentList returns for it (the mod's
 * mixin replaces that method); clue/level show its first entry; clicking button i applies the list and
 * draws a new seed.
 */
public class EnchantmentMenu extends AbstractContainerMenu {
    private final Container enchantSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            EnchantmentMenu.this.slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;
    private final RandomSource random = RandomSource.create();
    private final DataSlot enchantmentSeed = DataSlot.standalone();
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    public EnchantmentMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public EnchantmentMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ENCHANTMENT, containerId);
        this.access = access;
        addSlot(new Slot(enchantSlots, 0, 15, 47) {
            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        // Minecraft's second slot accepts only lapis lazuli; this one takes any item.
        addSlot(new Slot(enchantSlots, 1, 35, 47));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
        for (int i = 0; i < 3; i++) {
            addDataSlot(DataSlot.shared(costs, i));
            addDataSlot(DataSlot.shared(enchantClue, i));
            addDataSlot(DataSlot.shared(levelClue, i));
        }
        // Minecraft seeds from the player's enchantment seed; this draws a random one for each
        // menu.
        addDataSlot(enchantmentSeed).set(random.nextInt());
    }

    @Override
    public void slotsChanged(Container container) {
        if (container == enchantSlots) {
            ItemStack stack = enchantSlots.getItem(0);
            access.execute((level, pos) -> {
                for (int i = 0; i < 3; i++) {
                    // Costs are fixed at 1, 2 and 3 here and ignore bookshelves and whether the
                    // item is enchantable, unlike Minecraft.
                    costs[i] = stack.isEmpty() ? 0 : i + 1;
                    List<EnchantmentInstance> offer = stack.isEmpty() ? List.of()
                            : getEnchantmentList(level.registryAccess(), stack, i, costs[i]);
                    EnchantmentInstance first = offer.isEmpty() ? null : offer.getFirst();
                    enchantClue[i] = first == null ? -1
                            : level.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getId(first.enchantment.value());
                    levelClue[i] = first == null ? -1 : first.level;
                }
                broadcastChanges();
            });
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= costs.length || costs[id] <= 0) {
            return false;
        }
        ItemStack stack = enchantSlots.getItem(0);
        // Unlike Minecraft, this checks and consumes no lapis or experience levels and turns no
        // book into an enchanted book.
        access.execute((level, pos) -> {
            for (EnchantmentInstance instance : getEnchantmentList(level.registryAccess(), stack, id, costs[id])) {
                stack.enchant(instance.enchantment, instance.level);
            }
            enchantmentSeed.set(random.nextInt());
            enchantSlots.setChanged();
        });
        return true;
    }

    /** The table's enchantments the item takes at the cost, drawn from the seed and the offer slot; the mod's mixin overwrites this. */
    private List<EnchantmentInstance> getEnchantmentList(RegistryAccess registryAccess, ItemStack stack, int slot, int cost) {
        random.setSeed(enchantmentSeed.get() + slot);
        Optional<HolderSet.Named<Enchantment>> table = registryAccess.registryOrThrow(Registries.ENCHANTMENT).getTag(EnchantmentTags.IN_ENCHANTING_TABLE);
        return table.isEmpty() ? List.of() : EnchantmentHelper.selectEnchantment(random, stack, cost, table.get().stream());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        boolean moved = index < 2 ? moveItemStackTo(stack, 2, slots.size(), true) : moveItemStackTo(stack, 0, 2, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(access, player, Blocks.ENCHANTING_TABLE);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, enchantSlots));
    }
}
