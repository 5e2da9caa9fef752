/*
 * Switches the music memory screen between its normal and recording modes by opening a new
 * MusicMemoryMenu in the requested mode. The packet is a VarInt container id and a boolean. The
 * server checks that the current menu matches and holds a memory stack, then reopens the menu for
 * the same hand with a title chosen by mode.
 */
package com.oblelix.network;

import com.oblelix.menu.MusicMemoryMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MusicMemorySwitchModePacket(int containerId, boolean recordingMode) implements CustomPacketPayload {
    public static final Type<MusicMemorySwitchModePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "music_memory_switch_mode"));

    public static final StreamCodec<FriendlyByteBuf, MusicMemorySwitchModePacket> STREAM_CODEC = StreamCodec.of(
            MusicMemorySwitchModePacket::encode, MusicMemorySwitchModePacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private static void encode(FriendlyByteBuf buffer, MusicMemorySwitchModePacket packet) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeBoolean(packet.recordingMode);
    }

    private static MusicMemorySwitchModePacket decode(FriendlyByteBuf buffer) {
        return new MusicMemorySwitchModePacket(buffer.readVarInt(), buffer.readBoolean());
    }

    public static void handle(MusicMemorySwitchModePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Requests for the mode already shown are ignored, so repeated clicks do not reopen
            // the menu; stale container ids and an empty memory stack are also ignored.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.containerMenu instanceof MusicMemoryMenu menu)
                    || menu.containerId != packet.containerId
                    || menu.getMemoryStack().isEmpty()
                    || menu.isRecordingMode() == packet.recordingMode) {
                return;
            }

            // The hand is read from the old menu before opening the new one, so the new menu uses
            // the same held stack.
            InteractionHand hand = menu.getHand();
            Component title = Component.translatable(packet.recordingMode
                    ? "screen.oblelix.music_memory_recording"
                    : "screen.oblelix.music_memory");
            // The extra data is the hand enum followed by the mode boolean, the same two values
            // given to the server-side constructor.
            player.openMenu(new SimpleMenuProvider((containerId, inventory, ignored) ->
                    new MusicMemoryMenu(containerId, inventory, hand, packet.recordingMode), title), buffer -> {
                buffer.writeEnum(hand);
                buffer.writeBoolean(packet.recordingMode);
            });
        });
    }
}
