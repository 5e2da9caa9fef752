/*
 * Builds the container menu for a world house block from one villager slot backed by the house,
 * followed by the player's 27 main and 9 hotbar slots. The server constructor passes the block
 * entity and its own data, while the client constructor reads the position and trait id from the
 * opening buffer. It then looks up the block entity at that position, falling back to a one-slot
 * container, and gets four-value data that addDataSlots keeps filled from the server. Those four
 * values decide whether slot 0 can be changed by hand or by quickMoveStack.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.WorldHouseBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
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

import org.jetbrains.annotations.Nullable;

public class WorldHouseMenu extends AbstractContainerMenu {
    private final BlockPos housePos;
    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;
    /**
     * Trait id captured when the menu opens; getWorldTraitId returns it first and only asks the
     * block entity when it is null.
     */
    @Nullable private final ResourceLocation openingTraitId;

    /** Client-side constructor; reads the house position and world trait from the opening buffer. */
    public WorldHouseMenu(int id, Inventory inventory, FriendlyByteBuf buffer) {
        this(id, inventory, readOpeningData(buffer));
    }

    private WorldHouseMenu(int id, Inventory inventory, OpeningData openingData) {
        // Four values, matching the indices 0 to 3 read by isGenerated, isReturnHouse,
        // getRegistrationCount and isPreparationComplete.
        this(id, inventory, getHouse(inventory, openingData.pos()), new SimpleContainerData(4),
                openingData.pos(), openingData.traitId());
    }

    /** Server-side constructor shares the same slot layout as the client menu. */
    public WorldHouseMenu(int id, Inventory inventory, WorldHouseBlockEntity house, BlockPos pos) {
        this(id, inventory, house, house.getData(), pos, house.getWorldTraitId());
    }

    private WorldHouseMenu(int id, Inventory inventory, Container container, ContainerData data,
            BlockPos pos, @Nullable ResourceLocation openingTraitId) {
        super(ModMenus.WORLD_HOUSE.get(), id);
        // immutable() keeps a mutable position passed in from changing the stored one later.
        this.housePos = pos.immutable();
        this.container = container; this.data = data;
        this.openingTraitId = openingTraitId;
        access = ContainerLevelAccess.create(inventory.player.level(), pos);
        // Registering the data slots is what carries the server values to the client copy;
        // startOpen here is paired with stopOpen in removed.
        addDataSlots(data); container.startOpen(inventory.player);
        // Slot order fixes the menu indices: 0 is the villager slot, 1 to 27 the main inventory
        // (inventory indices 9 to 35), 28 to 36 the hotbar (inventory 0 to 8); quickMoveStack
        // depends on this.
        addSlot(new VillagerSlot(container, 0, 26, 32));
        // Example: row 1, column 2 uses inventory index 2 + 1*9 + 9 = 20, drawn at x 44, y 138.
        for (int row=0; row<3; row++) for (int col=0; col<9; col++) addSlot(new Slot(inventory, col+row*9+9, 8+col*18, 120+row*18));
        for (int col=0; col<9; col++) addSlot(new Slot(inventory, col, 8+col*18, 178));
    }

    /**
     * When no world house is at the position, a one-slot empty container still backs slot 0.
     */
    private static Container getHouse(Inventory inventory, BlockPos pos) { return inventory.player.level().getBlockEntity(pos) instanceof WorldHouseBlockEntity house ? house : new SimpleContainer(1); }

    private static OpeningData readOpeningData(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.readBlockPos();
        String encodedTrait = buffer.readUtf();
        // A blank string means no trait, and text that tryParse cannot read also gives null.
        ResourceLocation traitId = encodedTrait.isBlank() ? null : ResourceLocation.tryParse(encodedTrait);
        return new OpeningData(pos, traitId);
    }

    private record OpeningData(BlockPos pos, @Nullable ResourceLocation traitId) {}

    public BlockPos getHousePos() { return housePos; }
    public boolean isGenerated() { return data.get(0)!=0; }
    public boolean isReturnHouse() { return data.get(1)!=0; }
    /**
     * Never reports less than 1, so a stored 0 reads as 1.
     */
    public int getRegistrationCount() { return Math.max(1, data.get(2)); }
    public boolean isPreparationComplete() { return data.get(3)!=0; }
    /**
     * Returns 5 whenever the backing container is not a world house block entity.
     */
    public int getWorldRadius() { return container instanceof WorldHouseBlockEntity house ? house.getWorldRadius() : 5; }
    public boolean hasValidVillager() { return AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(container.getItem(0)); }
    public String getWorldName() { return container instanceof WorldHouseBlockEntity house ? house.getWorldName() : ""; }
    @Nullable public ResourceLocation getWorldTraitId() {
        if (openingTraitId != null) return openingTraitId;
        return container instanceof WorldHouseBlockEntity house ? house.getWorldTraitId() : null;
    }
    /**
     * Fails once the player is too far from the position or the block there is no longer a world
     * house.
     */
    @Override public boolean stillValid(Player player) { return stillValid(access,player,ModBlocks.WORLD_HOUSE.get()); }
    @Override public void removed(Player player) { super.removed(player); container.stopOpen(player); }

    /**
     * From slot 0 the stack moves into the player slots, filling from the end; from any player
     * slot only slot 0 is tried. Both directions are refused once the house is generated or a
     * return house. Returns the copy taken before moving, or EMPTY when nothing moved.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem(); ItemStack copy = stack.copy();
        if (index == 0) {
            if (isGenerated() || isReturnHouse()) return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, 1, slots.size(), true)) return ItemStack.EMPTY;
        } else if (isGenerated() || isReturnHouse() || !moveItemStackTo(stack, 0, 1, false)) return ItemStack.EMPTY;
        // A fully moved slot is cleared; a partial move only marks the remainder changed.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    /**
     * Holds at most one valid villager item and locks both placing and taking once the house is
     * generated or a return house.
     */
    private class VillagerSlot extends Slot {
        VillagerSlot(Container container, int slot, int x, int y) { super(container, slot, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return !isReturnHouse() && !isGenerated() && AbstractMachineHouseBlockEntity.isValidVillagerSlotStack(stack); }
        @Override public boolean mayPickup(Player player) { return !isReturnHouse() && !isGenerated(); }
        @Override public int getMaxStackSize() { return 1; }
    }
}
