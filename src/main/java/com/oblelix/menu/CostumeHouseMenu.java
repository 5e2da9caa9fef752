/*
 * Runs a costume-crafting screen over a costume house: one villager slot, four wool slots, a
 * result slot held in a one-slot container owned by this menu, then the player's inventory. Button
 * ids either pick a costume variant or craft it, while selectCustomSkin and selectVillagerPreset
 * set another recipe source and craft at once. Crafting needs four wool stacks of distinct
 * colours, plus a villager when the house is the real block entity. It takes the same count from
 * every wool slot and adds that many costumes to the result. The variant id is synced through a
 * data slot, but customSkinId and villagerPreset live only in this menu instance.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.CostumeHouseBlockEntity;
import com.oblelix.costume.CostumeItem;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.costume.CostumeVariant;
import com.oblelix.costume.VillagerCostumePreset;
import com.oblelix.costume.VillagerCostumePresetStorage;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;

public final class CostumeHouseMenu extends AbstractContainerMenu {
    /**
     * clickMenuButton tests the variant range before these ids, so they are reached only while
     * CostumeVariant has at most 100 values.
     */
    public static final int CONFIRM_BUTTON = 100;
    public static final int RESET_BUTTON = 101;
    public static final int CONFIRM_MAX_BUTTON = 102;

    /**
     * Menu slot indices follow the constructor's addSlot order: villager 0, wool 1 to 4, output 5,
     * player inventory from 6 on.
     */
    public static final int VILLAGER_SLOT = 0;
    public static final int WOOL_SLOT_START = 1;
    public static final int OUTPUT_SLOT = 5;
    public static final int PLAYER_START = 6;

    private final Container house;
    /**
     * The result is not part of the house container, so removed hands whatever is left in it back
     * to the player instead of keeping it in the block.
     */
    private final SimpleContainer result = new SimpleContainer(1);
    private final ContainerLevelAccess access;
    /**
     * Synced to the client by addDataSlot. The constructor stores the PLAINS ordinal here,
     * clickMenuButton stores button ids, and getSelectedVariant reads the value back through
     * byButtonId.
     */
    private final DataSlot variant = DataSlot.standalone();
    /**
     * An empty string means no custom skin. craftCostumes checks this before villagerPreset and
     * the selected variant.
     */
    private String customSkinId = "";
    private VillagerCostumePreset villagerPreset;

    /**
     * Client-side path: the opening packet carries only the block position, and the container is
     * looked up in the client's world.
     */
    public CostumeHouseMenu(final int id, final Inventory inventory, final RegistryFriendlyByteBuf buffer) {
        this(id, inventory, findContainer(inventory, buffer.readBlockPos()));
    }

    /**
     * Splits one findContainer result into container and position, so the world is queried only
     * once.
     */
    private CostumeHouseMenu(final int id, final Inventory inventory, final ContainerAndPos value) {
        this(id, inventory, value.container(), value.pos());
    }

    public CostumeHouseMenu(final int id, final Inventory inventory, final Container house, final BlockPos pos) {
        super(ModMenus.COSTUME_HOUSE.get(), id);
        this.house = house;
        // The level and position are kept only for the distance and block check in stillValid.
        this.access = ContainerLevelAccess.create(inventory.player.level(), pos);
        this.variant.set(CostumeVariant.PLAINS.ordinal());
        addDataSlot(this.variant);
        // One villager item per slot, accepted only if the block entity's validity check passes.
        addSlot(new Slot(house, VILLAGER_SLOT, 15, 80) {
            @Override public boolean mayPlace(final ItemStack stack) { return CostumeHouseBlockEntity.isValidVillagerSlotStack(stack); }
            @Override public int getMaxStackSize() { return 1; }
        });
        // House slots 1 to 4 take anything in the wool tag, up to 64 per slot.
        for (int index = 0; index < 4; index++) {
            this.addSlot(new Slot(house, WOOL_SLOT_START + index, 15, 120 + index * 18) {
                @Override public boolean mayPlace(final ItemStack stack) { return stack.is(ItemTags.WOOL); }
                @Override public int getMaxStackSize() { return 64; }
            });
        }
        // Placement is always refused, so players can only take items out of the output slot.
        this.addSlot(new Slot(this.result, 0, 15, 44) {
            @Override public boolean mayPlace(final ItemStack stack) { return false; }
        });

        // Main inventory (indices 9 to 35) and then the hotbar (0 to 8) become menu slots 6 to 41.
        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++)
                this.addSlot(new Slot(inventory, column + row * 9 + 9, 44 + column * 18, 120 + row * 18));
        for (int column = 0; column < 9; column++)
            this.addSlot(new Slot(inventory, column, 44 + column * 18, 178));
        // Paired with stopOpen in removed.
        house.startOpen(inventory.player);
    }

    private static ContainerAndPos findContainer(final Inventory inventory, final BlockPos pos) {
        if (inventory.player.level().getBlockEntity(pos) instanceof CostumeHouseBlockEntity houseEntity) return new ContainerAndPos(houseEntity, pos);
        // With no costume house at the position, an empty five-slot SimpleContainer keeps the slot
        // layout intact. hasValidMaterials then skips the villager check.
        return new ContainerAndPos(new SimpleContainer(5), pos);
    }

    public CostumeVariant getSelectedVariant() { return CostumeVariant.byButtonId(this.variant.get()); }
    public String getCustomSkinId() { return this.customSkinId; }

    /**
     * Every wool slot must hold wool, and the four colours must differ. For example, white, red,
     * blue, white fails at the fourth slot because usedColors.add returns false for the repeated
     * white.
     */
    public boolean hasValidMaterials() {
        if (this.house instanceof CostumeHouseBlockEntity houseEntity && !houseEntity.hasVillager()) return false;
        final Set<DyeColor> usedColors = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            final ItemStack stack = this.house.getItem(WOOL_SLOT_START + i);
            final DyeColor color = woolColor(stack);
            if (stack.isEmpty() || !stack.is(ItemTags.WOOL) || color == null || !usedColors.add(color)) return false;
        }
        return true;
    }

    /**
     * Returns null for empty or non-wool stacks. Otherwise it matches the registry path against
     * each colour name plus "_wool" (so "red_wool" gives RED) and falls back to DyeColor.getColor
     * when no name matches.
     */
    private static DyeColor woolColor(final ItemStack stack) {
        if (stack.isEmpty() || !stack.is(ItemTags.WOOL)) return null;
        final String itemPath = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        for (final DyeColor color : DyeColor.values()) {
            if (itemPath.equals(color.getName() + "_wool")) return color;
        }
        return DyeColor.getColor(stack);
    }

    @Override
    public boolean clickMenuButton(final Player player, final int id) {
        // Ids from 0 to one less than the number of variants select a variant. They also drop any
        // custom skin or preset, so later confirms craft the plain variant.
        if (id >= 0 && id < CostumeVariant.values().length) {
            this.variant.set(id);
            this.customSkinId = "";
            this.villagerPreset = null;
            return true;
        }
        // Both confirm buttons clear the skin and preset first, so they always craft the selected
        // variant. Custom skins and presets are crafted only through the select methods.
        if (id == CONFIRM_BUTTON) { this.customSkinId = ""; this.villagerPreset = null; craftCostumes(player, false); return true; }
        if (id == CONFIRM_MAX_BUTTON) { this.customSkinId = ""; this.villagerPreset = null; craftCostumes(player, true); return true; }
        if (id == RESET_BUTTON) { this.customSkinId = ""; this.villagerPreset = null; return true; }
        return false;
    }

    public void selectCustomSkin(final Player player, final String id, final boolean craftMaximum) {
        // Does nothing without a server, as on the client, or for a skin id the storage does not
        // contain.
        if (player.getServer() == null || !CostumeSkinStorage.contains(player.getServer(), id)) return;
        this.customSkinId = id;
        this.villagerPreset = null;
        craftCostumes(player, craftMaximum);
    }

    public void selectVillagerPreset(final Player player, final String id, final boolean craftMaximum) {
        if (player.getServer() == null) return;
        final VillagerCostumePreset preset = VillagerCostumePresetStorage.find(player.getServer(), id);
        if (preset == null) return;
        this.customSkinId = "";
        this.villagerPreset = preset;
        craftCostumes(player, craftMaximum);
    }

    /**
     * The crafted item is the custom skin if one is set, otherwise the preset, otherwise the
     * selected variant. Nothing is made if the output already holds a different item. The amount
     * is the smallest wool count, or 1, capped by the space left in the output. For example, wool
     * counts 10, 5, 7, 12 and 60 of a 64-stacking costume already in the output give min(5, 4) = 4
     * for a maximum craft.
     */
    private void craftCostumes(final Player player, final boolean craftMaximum) {
        if (!this.hasValidMaterials()) return;
        final ItemStack crafted = !this.customSkinId.isEmpty()
                ? CostumeItem.createCustom(this.customSkinId, CostumeSkinStorage.settings(player.getServer(), this.customSkinId))
                : this.villagerPreset != null
                        ? CostumeItem.createVillagerPreset(this.villagerPreset)
                        : CostumeItem.create(this.getSelectedVariant());
        final ItemStack output = this.result.getItem(0);
        if (!output.isEmpty() && !ItemStack.isSameItemSameComponents(output, crafted)) return;
        final int outputSpace = crafted.getMaxStackSize() - output.getCount();
        final int amount = craftMaximum ? Math.min(maxCraftableCount(), outputSpace) : Math.min(1, outputSpace);
        // Zero happens when the output stack is full.
        if (amount <= 0) return;
        // Removes the same amount from each wool slot. hasValidMaterials ensures every slot holds
        // at least one item, and maxCraftableCount keeps a maximum craft within the smallest
        // stack.
        for (int i = 0; i < 4; i++) this.house.removeItem(WOOL_SLOT_START + i, amount);
        if (output.isEmpty()) {
            crafted.setCount(amount);
            this.result.setItem(0, crafted);
        } else {
            // Grows the existing stack in place. setItem is still called so the result container
            // marks itself changed.
            output.grow(amount);
            this.result.setItem(0, output);
        }
        // Pushes the new slot contents to the client right away instead of waiting for the next
        // tick.
        this.broadcastChanges();
    }

    /**
     * Integer.MAX_VALUE is only the starting value. After four non-empty slots the result is the
     * smallest wool stack.
     */
    private int maxCraftableCount() {
        int count = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) count = Math.min(count, this.house.getItem(WOOL_SLOT_START + i).getCount());
        return count;
    }

    @Override
    public void slotsChanged(final Container container) {
        super.slotsChanged(container);
        // Rebroadcasts immediately whenever a watched container reports a change.
        this.broadcastChanges();
    }

    @Override
    public boolean stillValid(final Player player) {
        // Uses the vanilla check that the block at the stored position is still a costume house
        // and that the player is close enough.
        return stillValid(this.access, player, ModBlocks.COSTUME_HOUSE.get());
    }

    @Override
    public void removed(final Player player) {
        super.removed(player);
        this.house.stopOpen(player);
        // Any costumes not taken from the output are returned to the player when the menu closes.
        this.clearContainer(player, this.result);
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        final Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        final ItemStack stack = slot.getItem();
        final ItemStack original = stack.copy();
        if (index == OUTPUT_SLOT) {
            if (!this.moveItemStackTo(stack, PLAYER_START, this.slots.size(), true)) return ItemStack.EMPTY;
            slot.onQuickCraft(stack, original);
        } else if (index < PLAYER_START) {
            if (!this.moveItemStackTo(stack, PLAYER_START, this.slots.size(), false)) return ItemStack.EMPTY;
        } else if (CostumeHouseBlockEntity.isValidVillagerSlotStack(stack)) {
            if (!this.moveItemStackTo(stack, VILLAGER_SLOT, VILLAGER_SLOT + 1, false)) return ItemStack.EMPTY;
        } else if (stack.is(ItemTags.WOOL)) {
            if (!this.moveItemStackTo(stack, WOOL_SLOT_START, OUTPUT_SLOT, false)) return ItemStack.EMPTY;
        } else {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        // An unchanged count means nothing moved. Returning EMPTY then ends the shift-click loop
        // that keeps calling this method.
        if (stack.getCount() == original.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, stack);
        return original;
    }

    /**
     * Lets findContainer return both values from a single lookup.
     */
    private record ContainerAndPos(Container container, BlockPos pos) {}
}
