/*
 * Moves a villager item between the trading table's slot 0 and the stack on the player's cursor in
 * an open TradingTableWarehouseMenu. With a villager in the slot and an empty cursor, it stores
 * the displayed villager and moves one item from the slot to the cursor. With an empty slot and a
 * valid villager stack on the cursor, it moves one item the other way. Any other combination does
 * nothing, and changes are broadcast only after a move.
 */
package com.oblelix.network;

import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.menu.TradingTableWarehouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TradingWarehouseVillagerPacket(int containerId) implements CustomPacketPayload {
    public static final Type<TradingWarehouseVillagerPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "trading_warehouse_villager"));
    public static final StreamCodec<FriendlyByteBuf, TradingWarehouseVillagerPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> buf.writeVarInt(packet.containerId),
            buf -> new TradingWarehouseVillagerPacket(buf.readVarInt())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TradingWarehouseVillagerPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == packet.containerId
                    && player.containerMenu instanceof TradingTableWarehouseMenu menu
                    && menu.getTable() != null) {
                ItemStack villager = menu.getTable().getItem(0);
                ItemStack carried = menu.getCarried();
                if (!villager.isEmpty() && carried.isEmpty()) {
                    // storeDisplayedVillager runs while the villager item is still in slot 0,
                    // before removeItem empties it.
                    menu.getTable().storeDisplayedVillager();
                    villager = menu.getTable().removeItem(0, 1);
                    // If removeItem yields nothing, the handler returns before setCarried and
                    // broadcastChanges, so the cursor stays empty.
                    if (villager.isEmpty()) {
                        return;
                    }
                    menu.setCarried(villager);
                } else if (villager.isEmpty() && TradingTableBlockEntity.isValidTradingVillagerStack(carried)) {
                    // Only a one-item copy goes into the slot. A carried stack of 3 leaves 1 in
                    // the table and, after the shrink, 2 on the cursor.
                    menu.getTable().setItem(0, carried.copyWithCount(1));
                    carried.shrink(1);
                    // The same stack is set back after shrinking. When the count was 1, it is now
                    // empty and the cursor is cleared.
                    menu.setCarried(carried);
                } else {
                    return;
                }
                // This line is reached only after one of the two moves, so a request that changes
                // nothing triggers no sync.
                menu.broadcastChanges();
            }
        });
    }
}
