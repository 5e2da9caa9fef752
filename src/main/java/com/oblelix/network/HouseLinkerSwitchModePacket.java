/*
 * Lets the client switch a linker at a given inventory slot between its item menu and remote house
 * access. The server first confirms that slot holds a linker, then opens either HouseLinkerItem's
 * menu or the first remote house through RemoteHouseAccess.
 */
package com.oblelix.network;

import com.oblelix.item.HouseLinkerItem;
import com.oblelix.item.RemoteHouseAccess;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Смена режима Link tool. */
public record HouseLinkerSwitchModePacket(int inventorySlot, boolean inventoryMode)
        implements CustomPacketPayload {

    public static final Type<HouseLinkerSwitchModePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "house_linker_switch_mode"));

    /**
     * The method references fit because encode takes the buffer first and the packet second, which
     * is the parameter order StreamCodec.of expects for its encoder.
     */
    public static final StreamCodec<FriendlyByteBuf, HouseLinkerSwitchModePacket> STREAM_CODEC =
            StreamCodec.of(HouseLinkerSwitchModePacket::encode, HouseLinkerSwitchModePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Writes the slot as a var-int followed by one boolean, and decode reads them back in the same
     * order.
     */
    private static void encode(FriendlyByteBuf buffer, HouseLinkerSwitchModePacket packet) {
        buffer.writeVarInt(packet.inventorySlot);
        buffer.writeBoolean(packet.inventoryMode);
    }

    private static HouseLinkerSwitchModePacket decode(FriendlyByteBuf buffer) {
        return new HouseLinkerSwitchModePacket(buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(HouseLinkerSwitchModePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // If the lookup at that slot is empty, the request stops before either menu is opened.
            if (HouseLinkerItem.getLinker(player.getInventory(), packet.inventorySlot).isEmpty()) return;
            if (packet.inventoryMode) {
                HouseLinkerItem.openMenu(player, packet.inventorySlot);
            } else {
                RemoteHouseAccess.openFirst(player, packet.inventorySlot);
            }
        });
    }
}
