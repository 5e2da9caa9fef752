/*
 * Container menu for configuring one face of a cable block. It syncs four data values for that
 * face, adds a one-item memory slot only for item cables, lays out the player inventory, and turns
 * buttons 0 and 1 into amount changes on the cable. On the client the cable may resolve to null;
 * the menu then shows placeholder data and is never valid.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.CableBlockEntity;
import com.oblelix.registry.ModMenus;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class CableMenu extends AbstractContainerMenu {
    private final CableBlockEntity cable;
    private final Direction face;
    private final ContainerData data;

    public CableMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // Reads the position first and then the face, so the buffer must be written in that order;
        // a position without a cable gives a null cable.
        this(id, inv, inv.player.level().getBlockEntity(buf.readBlockPos()) instanceof CableBlockEntity c ? c : null, buf.readEnum(Direction.class));
    }

    public CableMenu(int id, Inventory inv, CableBlockEntity cable, Direction face) {
        super(ModMenus.CABLE.get(), id);
        this.cable = cable;
        this.face=face;
        // Four zeroed values stand in when there is no cable, so addDataSlots still gets the same
        // count on both sides.
        this.data=cable == null ? new SimpleContainerData(4) : cable.data(face);
        addDataSlots(data);
        // Each face owns the odd container slot face.ordinal()*2+1; for example NORTH (ordinal 2)
        // uses slot 5.
        if(cable != null && !cable.isFluidCable()) addSlot(new MemorySlot(cable, face.ordinal()*2+1, 80, 35));
        // Main inventory indices 9 to 35 in three rows at y 84, 102 and 120; the hotbar, indices 0
        // to 8, follows at y 142.
        for(int r=0;r<3;r++) for(int c=0;c<9;c++) addSlot(new Slot(inv,c+r*9+9,8+c*18,84+r*18));
        for(int c=0;c<9;c++) addSlot(new Slot(inv,c,8+c*18,142));
    }

    public int getData(int i){return data.get(i);}
    public Direction face(){return face;}

    @Override public boolean clickMenuButton(Player p, int id) {
        if(cable == null) return false;
        // Button 0 lowers and button 1 raises the face amount, in steps of 50 for fluid cables and
        // 1 for item cables.
        if(id == 0) cable.adjustAmount(face, cable.isFluidCable() ? -50 : -1);
        else if(id == 1) cable.adjustAmount(face, cable.isFluidCable() ? 50 : 1);
        else return false;
        return true;
    }

    @Override
    public boolean stillValid(Player p) {
        return cable != null && cable.stillValid(p);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        // Shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    private static class MemorySlot extends Slot {
        MemorySlot(CableBlockEntity c,int s,int x,int y){super(c,s,x,y);}
        @Override public boolean mayPlace(ItemStack s){return container.canPlaceItem(getContainerSlot(),s);}
        @Override public int getMaxStackSize(){return 1;}
    }
}
