/*
 * Carries the result of one sound upload, keyed by its UUID, as a custom payload; the codec writes
 * the UUID then the success flag, and the handler passes the packet to SoundUploadClientHandler on
 * the game thread.
 */
package com.oblelix.network;

import com.oblelix.client.SoundUploadClientHandler;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SoundUploadResultPacket(UUID uploadId, boolean success) implements CustomPacketPayload {
   public static final Type<SoundUploadResultPacket> TYPE = new Type(ResourceLocation.fromNamespaceAndPath("oblelix", "sound_upload_result"));
   public static final StreamCodec<FriendlyByteBuf, SoundUploadResultPacket> STREAM_CODEC;

   public Type<? extends CustomPacketPayload> type() {
      return TYPE;
   }

   /**
    * Write order must match decode's read order: UUID first, then the boolean.
    */
   public static void encode(SoundUploadResultPacket packet, FriendlyByteBuf buffer) {
      buffer.writeUUID(packet.uploadId);
      buffer.writeBoolean(packet.success);
   }

   public static SoundUploadResultPacket decode(FriendlyByteBuf buffer) {
      return new SoundUploadResultPacket(buffer.readUUID(), buffer.readBoolean());
   }

   public static void handle(SoundUploadResultPacket packet, IPayloadContext context) {
      // enqueueWork moves the handling off the network thread onto the main game thread.
      context.enqueueWork(() -> {
         SoundUploadClientHandler.handle(packet);
      });
   }

   static {
      // The encoder lambda swaps its arguments because encode takes the packet before the buffer.
      STREAM_CODEC = StreamCodec.of((buffer, packet) -> encode(packet, buffer), buffer -> decode(buffer));
   }
}
