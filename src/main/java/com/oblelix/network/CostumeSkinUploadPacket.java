/*
 * Rebuilds a costume skin image that the client uploads in one to three chunks, then saves it and
 * refreshes the uploader's view. Each chunk is checked against the open menu and basic bounds,
 * then appended to a State in the shared UPLOADS map, keyed by player and transfer id. When the
 * last chunk arrives, the bytes go to CostumeSkinStorage.save, and the new list and every skin's
 * image are sent back. Any rejected chunk or failed save removes the pending transfer and shows an
 * invalid message.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.costume.CostumeSkinStorage;
import com.oblelix.menu.CostumeHouseMenu;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CostumeSkinUploadPacket(int containerId, UUID transferId, String fileName,
                                      int chunkIndex, int totalChunks, byte[] data) implements CustomPacketPayload {
    public static final int CHUNK_SIZE = 24 * 1024;
    /**
     * Holds partly received uploads; an entry leaves on completion, on failure, or when isStale
     * prunes it.
     */
    private static final Map<Key, State> UPLOADS = new ConcurrentHashMap<>();
    public static final Type<CostumeSkinUploadPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("oblelix", "costume_skin_upload"));
    public static final StreamCodec<FriendlyByteBuf, CostumeSkinUploadPacket> STREAM_CODEC = StreamCodec.of(
            CostumeSkinUploadPacket::encode, CostumeSkinUploadPacket::decode);

    private static void encode(FriendlyByteBuf b, CostumeSkinUploadPacket p) {
        b.writeVarInt(p.containerId);
        b.writeUUID(p.transferId);
        b.writeUtf(p.fileName, 64);
        b.writeVarInt(p.chunkIndex);
        b.writeVarInt(p.totalChunks);
        b.writeByteArray(p.data);
    }

    private static CostumeSkinUploadPacket decode(FriendlyByteBuf b) {
        return new CostumeSkinUploadPacket(b.readVarInt(), b.readUUID(), b.readUtf(64),
                b.readVarInt(), b.readVarInt(), b.readByteArray(CHUNK_SIZE));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CostumeSkinUploadPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof CostumeHouseMenu)) {
                return;
            }
            // Checks the chunk on its own: one to three chunks in total, an index inside that
            // count, and a payload of 1 to CHUNK_SIZE bytes.
            if (packet.totalChunks <= 0 || packet.totalChunks > 3 || packet.chunkIndex < 0
                    || packet.chunkIndex >= packet.totalChunks || packet.data.length == 0
                    || packet.data.length > CHUNK_SIZE) {
                fail(player, packet.transferId);
                return;
            }
            // Chunks must arrive in order; the upload is capped at 64 KiB in total
            Key key = new Key(player.getUUID(), packet.transferId);
            // Pruning before each chunk is stored leaves a player with at most one pending
            // transfer.
            UPLOADS.entrySet().removeIf(e -> isStale(player, key, e));
            State state = UPLOADS.computeIfAbsent(key,
                    k -> new State(packet.containerId, packet.fileName, packet.totalChunks));
            // The first chunk creates the state, so later chunks must repeat its container id and
            // chunk count and carry the next index; with totalChunks 3, indexes must arrive as 0,
            // 1, 2, and a repeated 1 fails.
            if (state.containerId != packet.containerId || state.total != packet.totalChunks
                    || state.next != packet.chunkIndex
                    || state.out.size() + packet.data.length > CostumeSkinStorage.MAX_PNG_BYTES) {
                fail(player, packet.transferId);
                return;
            }
            state.out.writeBytes(packet.data);
            state.next++;
            if (state.next < state.total) {
                return;
            }
            // The entry is removed before saving, so a save that throws leaves no finished
            // transfer behind.
            UPLOADS.remove(key);
            try {
                CostumeSkinStorage.save(player.getServer(), state.name, state.out.toByteArray());
                player.displayClientMessage(Component.translatable("message.oblelix.costume_skin.loaded"), true);
                List<CostumeSkinStorage.Entry> entries = CostumeSkinStorage.list(player.getServer());
                PacketDistributor.sendToPlayer(player, CostumeSkinListPacket.from(entries));
                for (CostumeSkinStorage.Entry entry : entries) {
                    PacketDistributor.sendToPlayer(player, new CostumeSkinDataPacket(entry.id(), entry.png()));
                }
            } catch (Exception e) {
                ObleLixMod.LOGGER.warn("Rejected costume skin upload from {}",
                        player.getGameProfile().getName(), e);
                fail(player, packet.transferId);
            }
        });
    }

    /**
     * Never drops the transfer being handled, and always drops the same player's other transfers.
     * Another player's transfer is dropped only when that player is offline or their open menu no
     * longer has the container id the upload began with.
     */
    private static boolean isStale(ServerPlayer player, Key key, Map.Entry<Key, State> e) {
        if (e.getKey().equals(key)) {
            return false;
        }
        if (e.getKey().player().equals(key.player())) {
            return true;
        }
        ServerPlayer owner = player.getServer().getPlayerList().getPlayer(e.getKey().player());
        return owner == null || owner.containerMenu.containerId != e.getValue().containerId;
    }

    private static void fail(ServerPlayer player, UUID id) {
        UPLOADS.remove(new Key(player.getUUID(), id));
        player.displayClientMessage(Component.translatable("message.oblelix.costume_skin.invalid"), true);
    }

    private record Key(UUID player, UUID transfer) {
    }

    private static final class State {
        final int containerId, total;
        final String name;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int next;

        State(int c, String n, int t) {
            containerId = c;
            name = n;
            total = t;
        }
    }
}
