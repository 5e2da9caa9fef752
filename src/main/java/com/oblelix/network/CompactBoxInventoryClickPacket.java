/*
 * Client-to-server click that puts the cursor stack into a compact box item lying in a slot of the
 * open menu. The handler checks the container id and the slot range. The click acts only when
 * something is carried and the slot holds a compact box. The box must accept the carried item; it
 * then stores it, and the cursor is emptied. Every other click does nothing.
 */
package com.oblelix.network;

import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModItems;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompactBoxInventoryClickPacket(int containerId, int slotId, int mouseButton) implements CustomPacketPayload {
    public static final Type<CompactBoxInventoryClickPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "compact_box_inventory_click"));

    /**
     * encode takes the payload first, so the lambda swaps the arguments into the buffer-first
     * order StreamCodec.of expects.
     */
    public static final StreamCodec<FriendlyByteBuf, CompactBoxInventoryClickPacket> STREAM_CODEC =
            StreamCodec.of((buffer, payload) -> encode(payload, buffer), CompactBoxInventoryClickPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(CompactBoxInventoryClickPacket payload, FriendlyByteBuf buffer) {
        buffer.writeVarInt(payload.containerId);
        buffer.writeVarInt(payload.slotId);
        buffer.writeVarInt(payload.mouseButton);
    }

    public static CompactBoxInventoryClickPacket decode(FriendlyByteBuf buffer) {
        return new CompactBoxInventoryClickPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt());
    }

    public static void handle(CompactBoxInventoryClickPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The cast assumes the sender is a server player, since this handler runs on the
            // server.
            ServerPlayer player = (ServerPlayer) context.player();
            // The range check comes before getSlot, because getSlot indexes the slot list directly
            // and an out-of-range id would throw.
            if (player == null
                    || player.containerMenu.containerId != payload.containerId()
                    || payload.slotId() < 0
                    || payload.slotId() >= player.containerMenu.slots.size()) {
                return;
            }
            handleClick(player, player.containerMenu, payload.slotId(), payload.mouseButton());
        });
    }

    private static void handleClick(ServerPlayer player, AbstractContainerMenu menu, int slotId, int mouseButton) {
        Slot slot = menu.getSlot(slotId);
        ItemStack carried = menu.getCarried();
        ItemStack slotItem = slot.getItem();

        if (!carried.isEmpty() && slotItem.is(ModItems.COMPACT_BOX.get())) {
            insertCarried(menu, carried, slotItem);
            // Marking the slot and broadcasting sends the box's new contents and the emptied
            // cursor to the client.
            slot.setChanged();
            menu.broadcastChanges();
            return;
        }
    }

    private static void insertCarried(AbstractContainerMenu menu, ItemStack carried, ItemStack box) {
        // The box must already be registered and able to store the carried item; otherwise the
        // cursor keeps its stack.
        if (!CompactBoxItem.isRegistered(box) || !CompactBoxItem.canStore(box, carried)) {
            return;
        }
        CompactBoxItem.registerOrInsert(box, carried);
        menu.setCarried(ItemStack.EMPTY);
    }
}
