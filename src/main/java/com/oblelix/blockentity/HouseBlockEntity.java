/*
 * Keeps 27 item stacks and an optional camouflage block state, writes both to the block entity's
 * NBT and mirrors them to clients. Item and camouflage changes go through setChanged, which on the
 * server also asks the level for a block update. The update packet carries getUpdateTag, which is
 * a full save, and the client reads it back through loadAdditional in onDataPacket. Menus opened
 * from this entity use it directly as their container.
 */
package com.oblelix.blockentity;

import com.oblelix.menu.HouseChestMenu;
import com.oblelix.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The painted house's chest: a plain 27-slot container. The trading table's warehouse counts it as
 * storage, and it carries the house's camouflage.
 */
public class HouseBlockEntity extends BlockEntity implements Container, MenuProvider, HouseAppearanceBlockEntity {
    public static final int ROWS = 3;
    /**
     * 27 slots; this is the size of items and the value getContainerSize reports.
     */
    public static final int SLOT_COUNT = ROWS * 9;

    /**
     * Always SLOT_COUNT long, and a NonNullList never holds null, so an empty slot is
     * ItemStack.EMPTY.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
    /**
     * Null means the house shows no camouflage.
     */
    @Nullable
    private BlockState camouflageState;

    public HouseBlockEntity(BlockPos pos, BlockState state) {
        // The type is OAK_HOUSE whatever house block holds this entity; anything that differs per
        // block is read from getBlockState().
        super(ModBlockEntities.OAK_HOUSE.get(), pos, state);
    }

    /**
     * Named after the house block it sits in, so each paint shows its own title.
     */
    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new HouseChestMenu(containerId, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOT_COUNT;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = ContainerHelper.removeItem(items, slot, amount);
        // ContainerHelper splits at most amount off the slot; an empty result means the slot was
        // unchanged, so nothing is marked or sent.
        if (!stack.isEmpty()) {
            setChanged();
        }
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Takes the whole stack without calling setChanged, so no save mark or client update
        // follows.
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The same stack object now sits in the slot, so trimming it afterwards caps what the slot
        // holds at getMaxStackSize().
        if (stack.getCount() > getMaxStackSize()) {
            stack.setCount(getMaxStackSize());
        }
        setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return Container.stillValidBlockEntity(this, player);
    }

    @Override
    public void clearContent() {
        // NonNullList.clear refills every slot with ItemStack.EMPTY and keeps the list's size.
        items.clear();
        setChanged();
    }

    @Override
    @Nullable
    public BlockState getCamouflageState() {
        return camouflageState;
    }

    @Override
    public void setCamouflageState(@Nullable BlockState state) {
        camouflageState = state;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        HouseAppearanceData.save(tag, camouflageState);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is needed because loadAllItems only fills slots named in the tag; slots
        // absent from it must end empty rather than keep old stacks.
        items = NonNullList.withSize(SLOT_COUNT, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        camouflageState = HouseAppearanceData.load(tag);
    }

    /**
     * On the server every change is also sent to clients, which render the camouflage from it.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        Level level = this.level;
        // level is null before the entity is placed in a world; passing the same state as both old
        // and new resends the block without changing it.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Nullable
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Includes the items as well as the camouflage, so a client's view of the chest follows
        // the server.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            // Overwrites the client's items and camouflage with the server's.
            loadAdditional(tag, registries);
        }
    }
}
