// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: an entity's id (no velocity is carried here).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this.id = entity.getId();
    }

    public int getId() {
        return id;
    }
}
