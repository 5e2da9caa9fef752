/*
 * Asks the server to apply a chosen custom skin in the open costume house menu. The handler runs
 * on the main thread and passes the skin id and the craftMaximum flag to the menu's
 * selectCustomSkin only when the sender is a server player whose open menu is a costume house menu
 * with the same container id; any other packet is ignored without a message.
 */
package com.oblelix.network;

import com.oblelix.menu.CostumeHouseMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinSelectPacket(int containerId, String skinId, boolean craftMaximum) implements CustomPacketPayload {
    public static final Type<CostumeSkinSelectPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_select"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinSelectPacket> STREAM_CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeVarInt(p.containerId);
                b.writeUtf(p.skinId, 24);
                b.writeBoolean(p.craftMaximum);
            },
            b -> new CostumeSkinSelectPacket(b.readVarInt(), b.readUtf(24), b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinSelectPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer p
                    && p.containerMenu.containerId == packet.containerId
                    && p.containerMenu instanceof CostumeHouseMenu menu) {
                menu.selectCustomSkin(p, packet.skinId, packet.craftMaximum);
            }
        });
    }
}
