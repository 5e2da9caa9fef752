/*
 * Client-to-server request from the world house menu to delete a house, generate its world, or run
 * the primary action that enters or returns. The server acts only when the sender's open menu has
 * the same container id and house position and a world house block entity is still there. It then
 * dispatches to WorldHouseManager, and a delete answers with a WorldHouseDeleteStatusPacket.
 */
package com.oblelix.network;

import com.oblelix.blockentity.WorldHouseBlockEntity;
import com.oblelix.menu.WorldHouseMenu;
import com.oblelix.world.WorldHouseManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WorldHouseTravelPacket(int containerId, BlockPos pos, int action, String worldName, int radiusChunks)
        implements CustomPacketPayload {
    /**
     * Action codes; any value other than DELETE or GENERATE is handled as the primary action.
     */
    public static final int PRIMARY = 0, DELETE = 1, GENERATE = 2;
    public static final Type<WorldHouseTravelPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "world_house_travel"));
    public static final StreamCodec<FriendlyByteBuf, WorldHouseTravelPacket> STREAM_CODEC = StreamCodec.of(
        (buffer, p) -> {
            buffer.writeVarInt(p.containerId); buffer.writeBlockPos(p.pos); buffer.writeVarInt(p.action);
            // The world name is capped at 64 characters on both write and read, and a longer name
            // makes encoding or decoding throw.
            buffer.writeUtf(p.worldName, 64); buffer.writeVarInt(p.radiusChunks);
        },
        buffer -> new WorldHouseTravelPacket(buffer.readVarInt(), buffer.readBlockPos(),
                buffer.readVarInt(), buffer.readUtf(64), buffer.readVarInt()));
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void handle(WorldHouseTravelPacket p, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // These checks tie the request to the menu the player actually has open, so a stale or
            // mismatched packet does nothing.
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu.containerId == p.containerId
                    && player.containerMenu instanceof WorldHouseMenu menu
                    && menu.getHousePos().equals(p.pos)
                    && player.level().getBlockEntity(p.pos) instanceof WorldHouseBlockEntity house) {
                if (p.action == DELETE) {
                    // Delete is ignored for ungenerated houses and return houses, and in that case
                    // no status is sent back.
                    if (house.isGenerated() && !house.isReturnHouse()) {
                        WorldHouseManager.DeleteStatus status = WorldHouseManager.requestDelete(player, house);
                        PacketDistributor.sendToPlayer(player, new WorldHouseDeleteStatusPacket(
                                p.containerId, status.remainingPresses(),
                                status.completeDelete(), status.blocked()));
                    }
                } else if (p.action == GENERATE) WorldHouseManager.generate(player, house, p.worldName, p.radiusChunks);
                else if (house.isReturnHouse() || WorldHouseManager.isWorldDimension(player.level().dimension())) {
                    player.closeContainer();
                    WorldHouseManager.returnToOrigin(player);
                }
                else if (house.isGenerated()) { player.closeContainer(); WorldHouseManager.enter(player,house); }
            }
        });
    }
}
