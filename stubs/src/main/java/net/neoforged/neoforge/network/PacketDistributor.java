// Stand-in for NeoForge's PacketDistributor: encodes a payload with its registered StreamCodec, decodes it on the other side of this JVM and runs the handler there.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import standin.Host;

/**
 * Payloads are encoded, decoded and handled inside the send call, on the caller's thread. NeoForge
 * writes them to the connection, and the other side handles them later.
 */
public final class PacketDistributor {
    private static final Deque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Host host = Host.current();
        deliver(payload, true, host.player());
        for (CustomPacketPayload p : payloads) deliver(p, true, host.player());
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Player receiver = Host.current().clientPlayerFor(player);
        if (receiver == null) return;
        deliver(payload, false, receiver);
        for (CustomPacketPayload p : payloads) deliver(p, false, receiver);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) sendToPlayer(player, payload, payloads);
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(CustomPacketPayload payload, boolean toServer, Player receiver) {
        PayloadRegistrar.Route route = PayloadRegistrar.ROUTES.get(payload.type().id());
        if (route == null || !(toServer ? route.toServer() : route.toClient())) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toServer ? "to the server" : "to the client"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), Host.current().server().registryAccess());
        route.codec().encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) route.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        PENDING.add(() -> route.handler().handle(decoded, () -> receiver));
        // A send made from inside a handler is queued and runs once that handler returns.
        if (delivering) return;
        delivering = true;
        try {
            Runnable next;
            while ((next = PENDING.poll()) != null) next.run();
        } finally {
            delivering = false;
            PENDING.clear();
        }
    }
}
