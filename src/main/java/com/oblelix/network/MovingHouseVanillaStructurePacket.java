/*
 * Registers a built-in village house structure, chosen by id on the client, into the moving box in
 * the house's slot 1. handle runs on the server thread and requires a matching MovingHouseMenu
 * with a house that is not capturing and has a villager, with a moving box in slot 1 that has
 * neither a block nor a structure stored. The structure comes from VanillaVillageHouseData.load,
 * is stored into the box with storeStructure, and the result is reported on the action bar.
 */
package com.oblelix.network;

import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.MovingStructureData;
import com.oblelix.util.VanillaVillageHouseData;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MovingHouseVanillaStructurePacket(int containerId, ResourceLocation structureId) implements CustomPacketPayload {
    public static final Type<MovingHouseVanillaStructurePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_vanilla_structure"));

    /**
     * Wire order is the container id as a VarInt, then the structure id as a resource location.
     */
    public static final StreamCodec<FriendlyByteBuf, MovingHouseVanillaStructurePacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeVarInt(packet.containerId);
                buffer.writeResourceLocation(packet.structureId);
            },
            buffer -> new MovingHouseVanillaStructurePacket(buffer.readVarInt(), buffer.readResourceLocation()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MovingHouseVanillaStructurePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || player.containerMenu.containerId != packet.containerId
                    || !(player.containerMenu instanceof MovingHouseMenu menu)
                    || menu.getHouse() == null) {
                return;
            }
            MovingHouseBlockEntity house = menu.getHouse();
            ItemStack box = house.getItem(1);
            // These refusals return silently, while a failed load or store below shows the failure
            // message.
            if (house.isCaptureMode() || !house.hasVillager() || !box.is(ModItems.MOVING_BOX.get())
                    || MovingBoxItem.hasBlock(box) || MovingBoxItem.hasStructure(box)) {
                return;
            }
            MovingStructureData structure = VanillaVillageHouseData.load(player.getServer(), packet.structureId);
            // A null result from load, such as for an id that does not resolve, and a false result
            // from storeStructure both show the failure message.
            boolean loaded = structure != null && MovingBoxItem.storeStructure(box, structure, player.registryAccess());
            if (loaded) {
                // setChanged marks the block entity as modified only after the box has actually
                // been written.
                house.setChanged();
            }
            player.displayClientMessage(Component.translatable(loaded
                    ? "message.oblelix.moving_house.vanilla_registered"
                    : "message.oblelix.moving_house.vanilla_failed"), true);
        });
    }
}
