/*
 * Carries one of two edits for an open ItemMemoryMenu: a list mode toggle, or setting one of ten
 * stored item slots to a single-item copy of a stack. The two factory methods fill the fields each
 * kind of edit leaves unused. The server applies the edit only when the player's current menu has
 * the same containerId.
 */
package com.oblelix.network;

import com.oblelix.menu.ItemMemoryMenu;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Переключает режим меню или обновляет один сохранённый предмет. */
public record ItemMemoryUpdatePacket(
        int containerId, int slot, boolean toggleMode, ItemStack stack)
        implements CustomPacketPayload {

    public static final Type<ItemMemoryUpdatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "item_memory_update"));

    /**
     * The codec uses a RegistryFriendlyByteBuf because item stacks need registry access to encode.
     * OPTIONAL_STREAM_CODEC also accepts the empty stack that toggle sends.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemMemoryUpdatePacket> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> encode(packet, buffer),
                    ItemMemoryUpdatePacket::decode);

    /**
     * Slot -1 and an empty stack fill the fields that the toggle path never reads.
     */
    public static ItemMemoryUpdatePacket toggle(int containerId) {
        return new ItemMemoryUpdatePacket(containerId, -1, true, ItemStack.EMPTY);
    }

    public static ItemMemoryUpdatePacket setSlot(int containerId, int slot, ItemStack stack) {
        return new ItemMemoryUpdatePacket(containerId, slot, false, stack);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void encode(ItemMemoryUpdatePacket packet, RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.slot);
        buffer.writeBoolean(packet.toggleMode);
        ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, packet.stack);
    }

    public static ItemMemoryUpdatePacket decode(RegistryFriendlyByteBuf buffer) {
        return new ItemMemoryUpdatePacket(buffer.readVarInt(), buffer.readVarInt(),
                buffer.readBoolean(), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
    }

    public static void handle(ItemMemoryUpdatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null || player.containerMenu.containerId != packet.containerId) return;
            if (!(player.containerMenu instanceof ItemMemoryMenu menu)) return;

            if (packet.toggleMode) {
                menu.toggleListMode();
            } else if (packet.slot >= 0 && packet.slot < 10) {
                // The stack is copied and, unless empty, cut to a count of 1. A client sending 64
                // stones stores one stone, and the packet's own stack is left as received.
                ItemStack sanitized = packet.stack.copy();
                if (!sanitized.isEmpty()) sanitized.setCount(1);
                menu.setStoredItem(packet.slot, sanitized);
            }
            player.containerMenu.broadcastChanges();
        });
    }
}
