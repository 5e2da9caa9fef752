/*
 * Handles a client request to switch a nearby villager between its inventory menu and its trading
 * screen. handle finds the target villager in one of two ways, depending on the direction. It then
 * checks that the villager is alive, within eight blocks and has a profession other than none or
 * nitwit. Finally it records the player's screen preference and opens the requested screen.
 */
package com.oblelix.network;

import com.oblelix.menu.VillagerInventoryMenu;
import com.oblelix.menu.VillagerInventoryMenus;
import com.oblelix.menu.VillagerScreenPreference;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VillagerInventorySwitchPacket(boolean inventoryScreen, int entityId) implements CustomPacketPayload {
    public static final Type<VillagerInventorySwitchPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "villager_inventory_switch"));
    public static final StreamCodec<FriendlyByteBuf, VillagerInventorySwitchPacket> STREAM_CODEC = StreamCodec.of(
            (buffer, packet) -> {
                buffer.writeBoolean(packet.inventoryScreen);
                buffer.writeVarInt(packet.entityId);
            },
            buffer -> new VillagerInventorySwitchPacket(buffer.readBoolean(), buffer.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(VillagerInventorySwitchPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // Opening the inventory uses inventoryTarget, which accepts the villager currently
            // trading with the player or an entity id. Going back to trading uses menuVillager,
            // which requires the open VillagerInventoryMenu to belong to that exact villager.
            Villager villager = packet.inventoryScreen ? inventoryTarget(player, packet.entityId)
                    : menuVillager(player, packet.entityId);
            // 64 is a squared distance, so any villager more than 8 blocks away (8 × 8 = 64) is
            // refused, as is a dead or missing one.
            if (villager == null || !villager.isAlive() || villager.distanceToSqr(player) > 64.0D) return;
            VillagerProfession profession = villager.getVillagerData().getProfession();

            if (packet.inventoryScreen) {
                if (profession == VillagerProfession.NONE || profession == VillagerProfession.NITWIT) return;
                VillagerScreenPreference.setPrefersInventory(player, true);
                VillagerInventoryMenus.open(player, villager);
            } else {
                if (profession == VillagerProfession.NONE || profession == VillagerProfession.NITWIT) return;
                VillagerScreenPreference.setPrefersInventory(player, false);
                villager.openTradingScreen(player, villager.getDisplayName(), villager.getVillagerData().getLevel());
                // Setting the trading player is what lets tradingVillager find this villager
                // later, when the inventory is requested with a negative id.
                villager.setTradingPlayer(player);
            }
        });
    }

    private static Villager tradingVillager(ServerPlayer player) {
        // Searches only the player's bounding box grown by 8 blocks on each side, and takes the
        // first villager whose trading player is this player, or null if there is none.
        return player.serverLevel().getEntitiesOfClass(Villager.class,
                        player.getBoundingBox().inflate(8.0D),
                        villager -> villager.getTradingPlayer() == player)
                .stream().findFirst().orElse(null);
    }

    private static Villager inventoryTarget(ServerPlayer player, int entityId) {
        // A negative id means the villager the player is currently trading with
        if (entityId < 0) return tradingVillager(player);
        // With an explicit id, the player must have no other container open, because containerMenu
        // equals inventoryMenu only while the player's own inventory is the active menu.
        if (player.containerMenu != player.inventoryMenu) return null;
        return player.level().getEntity(entityId) instanceof Villager villager ? villager : null;
    }

    private static Villager menuVillager(ServerPlayer player, int entityId) {
        if (!(player.containerMenu instanceof VillagerInventoryMenu menu)
                || menu.getVillager().getId() != entityId) return null;
        return player.level().getEntity(entityId) instanceof Villager villager ? villager : null;
    }
}
