/*
 * Declares every custom network payload to NeoForge while the payload-registration event runs,
 * pairing each payload's TYPE id with its STREAM_CODEC and a lambda that forwards to the payload's
 * static handle method. The first block of calls declares client-to-server payloads and the second
 * server-to-client ones, so each type is accepted only in the direction it is declared for. All
 * registrations share one registrar created with the PROTOCOL version string. Nothing is sent from
 * here; the method only tells the connection which payloads it can decode and where to deliver
 * them.
 */
package com.oblelix.registry;

import com.oblelix.network.CartographyHouseSettingsPacket;
import com.oblelix.network.CompactBlockSettingsPacket;
import com.oblelix.network.CompactBoxInventoryClickPacket;
import com.oblelix.network.CompactHouseTargetPacket;
import com.oblelix.network.CostumeDefinitionsPacket;
import com.oblelix.network.CostumeSkinDataPacket;
import com.oblelix.network.CostumeSkinDeletePacket;
import com.oblelix.network.CostumeSkinListPacket;
import com.oblelix.network.CostumeSkinListRequestPacket;
import com.oblelix.network.CostumeSkinSelectPacket;
import com.oblelix.network.CostumeSkinSettingsPacket;
import com.oblelix.network.CostumeSkinUploadPacket;
import com.oblelix.network.DjMusicFileChunkPacket;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.network.DjPlaybackPreparePacket;
import com.oblelix.network.DjPlaybackReadyPacket;
import com.oblelix.network.DjPlaybackSyncPacket;
import com.oblelix.network.EnderHouseFaceConfigPacket;
import com.oblelix.network.HouseLinkerInventoryOpenPacket;
import com.oblelix.network.HouseLinkerRemoteOpenPacket;
import com.oblelix.network.HouseLinkerSwitchModePacket;
import com.oblelix.network.ItemMemoryUpdatePacket;
import com.oblelix.network.LinkEnderHousePacket;
import com.oblelix.network.LinkageModeSyncPacket;
import com.oblelix.network.MusicMemorySwitchModePacket;
import com.oblelix.network.MusicMemoryUpdatePacket;
import com.oblelix.network.MusicMemoryUploadResultPacket;
import com.oblelix.network.MusicPlayerControlPacket;
import com.oblelix.network.MusicPlayerStatePacket;
import com.oblelix.network.RemoteVanillaMenuOpenPacket;
import com.oblelix.network.TradingWarehouseContentsPacket;
import com.oblelix.network.TradingWarehouseExecutePacket;
import com.oblelix.network.TradingWarehouseRequestPacket;
import com.oblelix.network.TradingWarehouseSelectPacket;
import com.oblelix.network.TradingWarehouseVillagerPacket;
import com.oblelix.network.UploadMusicChunkPacket;
import com.oblelix.network.VanillaVillageHouseListPacket;
import com.oblelix.network.VanillaVillageHousePreviewPacket;
import com.oblelix.network.VillagerCostumePresetDeletePacket;
import com.oblelix.network.VillagerCostumePresetListPacket;
import com.oblelix.network.VillagerCostumePresetSavePacket;
import com.oblelix.network.VillagerCostumePresetSelectPacket;
import com.oblelix.network.VillagerInventorySwitchPacket;
import com.oblelix.network.VillagerScreenPreferencePacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds no state; its only entry point is the static register method.
 */
public final class ModNetworking {
    /**
     * Version string given to the registrar; NeoForge compares it between client and server, so
     * changing it whenever a codec below changes its wire layout makes mismatched builds fail at
     * connection time instead of misreading bytes.
     */
    private static final String PROTOCOL = "54";

    /**
     * Private so the class is used only through its static method.
     */
    private ModNetworking() {
    }

    /**
     * Must be called with the payload-registration event; the registrar it yields is meant to be
     * used only while that event is being posted, so payloads cannot be added later.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // A single registrar for the whole method gives every payload below the same version; a
        // payload that needed a different version would need its own registrar call with another
        // string.
        PayloadRegistrar registrar = event.registrar(PROTOCOL);
        // playToServer: the client encodes the payload with STREAM_CODEC, and the server decodes
        // it and calls the lambda with the decoded packet and its handling context.
        registrar.playToServer(
                LinkEnderHousePacket.TYPE,
                LinkEnderHousePacket.STREAM_CODEC,
                (packet, context) -> LinkEnderHousePacket.handle(packet, context)
        );
        // Each TYPE must carry an id no other payload uses, because the registrar rejects a second
        // registration under an id it already holds; a new payload needs a fresh id in its own
        // class.
        registrar.playToServer(
                EnderHouseFaceConfigPacket.TYPE,
                EnderHouseFaceConfigPacket.STREAM_CODEC,
                (packet, context) -> EnderHouseFaceConfigPacket.handle(packet, context)
        );
        // The lambda only forwards, so a method reference to handle would register the same
        // behaviour; handle must keep accepting the (packet, context) pair the registrar passes
        // in.
        registrar.playToServer(
                UploadMusicChunkPacket.TYPE,
                UploadMusicChunkPacket.STREAM_CODEC,
                (packet, context) -> UploadMusicChunkPacket.handle(packet, context)
        );
        // Incoming packets are matched by their TYPE id, not by the order of these calls, so
        // entries can be reordered or regrouped without changing dispatch.
        registrar.playToServer(
                DjPlaybackControlPacket.TYPE,
                DjPlaybackControlPacket.STREAM_CODEC,
                (packet, context) -> DjPlaybackControlPacket.handle(packet, context)
        );
        // The registrar needs the type, the codec and the handler together; none of the three can
        // be left out of a call.
        registrar.playToServer(
                DjPlaybackReadyPacket.TYPE,
                DjPlaybackReadyPacket.STREAM_CODEC,
                (packet, context) -> DjPlaybackReadyPacket.handle(packet, context)
        );
        // A payload's codec runs before its handler, so if decoding throws, the handler is never
        // reached for that packet.
        registrar.playToServer(
                ItemMemoryUpdatePacket.TYPE,
                ItemMemoryUpdatePacket.STREAM_CODEC,
                (packet, context) -> ItemMemoryUpdatePacket.handle(packet, context)
        );
        // A type registered for only one direction has no use on the other path; trying to send it
        // the opposite way is refused instead of being delivered.
        registrar.playToServer(
                MusicMemoryUpdatePacket.TYPE,
                MusicMemoryUpdatePacket.STREAM_CODEC,
                (packet, context) -> MusicMemoryUpdatePacket.handle(packet, context)
        );
        registrar.playToServer(
                MusicMemorySwitchModePacket.TYPE,
                MusicMemorySwitchModePacket.STREAM_CODEC,
                (packet, context) -> MusicMemorySwitchModePacket.handle(packet, context)
        );
        // Codec and handler come from static members of each payload class, so this file never
        // depends on a payload's fields; changing what a payload carries touches only its class
        // and, if older builds must be turned away, PROTOCOL.
        registrar.playToServer(
                MusicPlayerControlPacket.TYPE,
                MusicPlayerControlPacket.STREAM_CODEC,
                (packet, context) -> MusicPlayerControlPacket.handle(packet, context)
        );
        registrar.playToServer(
                CompactBoxInventoryClickPacket.TYPE,
                CompactBoxInventoryClickPacket.STREAM_CODEC,
                (packet, context) -> CompactBoxInventoryClickPacket.handle(packet, context)
        );
        // Each call runs in sequence, so an exception thrown by one registration ends the method
        // and leaves every later payload in the list unregistered.
        registrar.playToServer(
                CompactBlockSettingsPacket.TYPE,
                CompactBlockSettingsPacket.STREAM_CODEC,
                (packet, context) -> CompactBlockSettingsPacket.handle(packet, context)
        );
        registrar.playToServer(
                CompactHouseTargetPacket.TYPE,
                CompactHouseTargetPacket.STREAM_CODEC,
                (packet, context) -> CompactHouseTargetPacket.handle(packet, context)
        );
        registrar.playToServer(
                CartographyHouseSettingsPacket.TYPE,
                CartographyHouseSettingsPacket.STREAM_CODEC,
                (packet, context) -> CartographyHouseSettingsPacket.handle(packet, context)
        );
        // Every type needs a STREAM_CODEC here, even one whose payload carries no fields, because
        // the codec is a required argument of the call.
        registrar.playToServer(
                CostumeSkinListRequestPacket.TYPE,
                CostumeSkinListRequestPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinListRequestPacket.handle(packet, context)
        );
        registrar.playToServer(
                CostumeSkinSelectPacket.TYPE,
                CostumeSkinSelectPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinSelectPacket.handle(packet, context)
        );
        registrar.playToServer(
                CostumeSkinDeletePacket.TYPE,
                CostumeSkinDeletePacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinDeletePacket.handle(packet, context)
        );
        // A type is registered once however many packets of it are sent; every received instance
        // goes through the same codec and the same handler.
        registrar.playToServer(
                CostumeSkinUploadPacket.TYPE,
                CostumeSkinUploadPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinUploadPacket.handle(packet, context)
        );
        registrar.playToServer(
                CostumeSkinSettingsPacket.TYPE,
                CostumeSkinSettingsPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinSettingsPacket.handle(packet, context)
        );
        registrar.playToServer(
                VillagerCostumePresetSavePacket.TYPE,
                VillagerCostumePresetSavePacket.STREAM_CODEC,
                (packet, context) -> VillagerCostumePresetSavePacket.handle(packet, context)
        );
        registrar.playToServer(
                VillagerCostumePresetDeletePacket.TYPE,
                VillagerCostumePresetDeletePacket.STREAM_CODEC,
                (packet, context) -> VillagerCostumePresetDeletePacket.handle(packet, context)
        );
        registrar.playToServer(
                VillagerCostumePresetSelectPacket.TYPE,
                VillagerCostumePresetSelectPacket.STREAM_CODEC,
                (packet, context) -> VillagerCostumePresetSelectPacket.handle(packet, context)
        );
        // Server-bound handlers receive values chosen by the client; this registration adds no
        // checks, so any validation has to live in the handle method.
        registrar.playToServer(
                TradingWarehouseRequestPacket.TYPE,
                TradingWarehouseRequestPacket.STREAM_CODEC,
                (packet, context) -> TradingWarehouseRequestPacket.handle(packet, context)
        );
        registrar.playToServer(
                TradingWarehouseVillagerPacket.TYPE,
                TradingWarehouseVillagerPacket.STREAM_CODEC,
                (packet, context) -> TradingWarehouseVillagerPacket.handle(packet, context)
        );
        registrar.playToServer(
                TradingWarehouseSelectPacket.TYPE,
                TradingWarehouseSelectPacket.STREAM_CODEC,
                (packet, context) -> TradingWarehouseSelectPacket.handle(packet, context)
        );
        registrar.playToServer(
                TradingWarehouseExecutePacket.TYPE,
                TradingWarehouseExecutePacket.STREAM_CODEC,
                (packet, context) -> TradingWarehouseExecutePacket.handle(packet, context)
        );
        // No thread choice is configured on any registration here, so every handler runs on
        // whatever thread the registrar uses by default.
        registrar.playToServer(
                VillagerInventorySwitchPacket.TYPE,
                VillagerInventorySwitchPacket.STREAM_CODEC,
                (packet, context) -> VillagerInventorySwitchPacket.handle(packet, context)
        );
        registrar.playToServer(
                VillagerScreenPreferencePacket.TYPE,
                VillagerScreenPreferencePacket.STREAM_CODEC,
                (packet, context) -> VillagerScreenPreferencePacket.handle(packet, context)
        );
        registrar.playToServer(
                HouseLinkerInventoryOpenPacket.TYPE,
                HouseLinkerInventoryOpenPacket.STREAM_CODEC,
                (packet, context) -> HouseLinkerInventoryOpenPacket.handle(packet, context)
        );
        // The context passed to handle lets a server-bound handler look up the player who sent the
        // packet, so the payload itself need not carry the sender.
        registrar.playToServer(
                HouseLinkerRemoteOpenPacket.TYPE,
                HouseLinkerRemoteOpenPacket.STREAM_CODEC,
                (packet, context) -> HouseLinkerRemoteOpenPacket.handle(packet, context)
        );
        registrar.playToServer(
                HouseLinkerSwitchModePacket.TYPE,
                HouseLinkerSwitchModePacket.STREAM_CODEC,
                (packet, context) -> HouseLinkerSwitchModePacket.handle(packet, context)
        );
        // The next six payloads are written with fully qualified names because their classes are
        // not imported at the top; the registration works the same way.
        registrar.playToServer(
                com.oblelix.network.LinkageControlPacket.TYPE,
                com.oblelix.network.LinkageControlPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.LinkageControlPacket.handle(packet, context)
        );
        registrar.playToServer(
                com.oblelix.network.MovingHouseActionPacket.TYPE,
                com.oblelix.network.MovingHouseActionPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.MovingHouseActionPacket.handle(packet, context)
        );
        // File-carrying payloads are registered like any other; whatever splitting or size checks
        // exist are inside the payload class, not in this call.
        registrar.playToServer(
                com.oblelix.network.MovingHouseFileUploadPacket.TYPE,
                com.oblelix.network.MovingHouseFileUploadPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.MovingHouseFileUploadPacket.handle(packet, context)
        );
        registrar.playToServer(
                com.oblelix.network.MovingHouseVanillaStructurePacket.TYPE,
                com.oblelix.network.MovingHouseVanillaStructurePacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.MovingHouseVanillaStructurePacket.handle(packet, context)
        );
        registrar.playToServer(
                com.oblelix.network.VanillaVillageHouseListRequestPacket.TYPE,
                com.oblelix.network.VanillaVillageHouseListRequestPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.VanillaVillageHouseListRequestPacket.handle(packet, context)
        );
        registrar.playToServer(
                com.oblelix.network.VanillaVillageHousePreviewRequestPacket.TYPE,
                com.oblelix.network.VanillaVillageHousePreviewRequestPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.VanillaVillageHousePreviewRequestPacket.handle(packet, context)
        );
        // From here on, playToClient: the server encodes and the client decodes and runs the
        // handler, even though this registration code runs on both sides.
        registrar.playToClient(
                DjMusicFileChunkPacket.TYPE,
                DjMusicFileChunkPacket.STREAM_CODEC,
                (packet, context) -> DjMusicFileChunkPacket.handle(packet, context)
        );
        // Registering a type only makes it known; the server code that sends it relies on the
        // client having registered the same TYPE under the same PROTOCOL.
        registrar.playToClient(
                DjPlaybackPreparePacket.TYPE,
                DjPlaybackPreparePacket.STREAM_CODEC,
                (packet, context) -> DjPlaybackPreparePacket.handle(packet, context)
        );
        registrar.playToClient(
                DjPlaybackSyncPacket.TYPE,
                DjPlaybackSyncPacket.STREAM_CODEC,
                (packet, context) -> DjPlaybackSyncPacket.handle(packet, context)
        );
        registrar.playToClient(
                MusicPlayerStatePacket.TYPE,
                MusicPlayerStatePacket.STREAM_CODEC,
                (packet, context) -> MusicPlayerStatePacket.handle(packet, context)
        );
        // Client-bound handlers run on the receiving client and are never invoked by the server,
        // which only encodes and sends these payloads.
        registrar.playToClient(
                MusicMemoryUploadResultPacket.TYPE,
                MusicMemoryUploadResultPacket.STREAM_CODEC,
                (packet, context) -> MusicMemoryUploadResultPacket.handle(packet, context)
        );
        registrar.playToClient(
                LinkageModeSyncPacket.TYPE,
                LinkageModeSyncPacket.STREAM_CODEC,
                (packet, context) -> LinkageModeSyncPacket.handle(packet, context)
        );
        registrar.playToClient(
                RemoteVanillaMenuOpenPacket.TYPE,
                RemoteVanillaMenuOpenPacket.STREAM_CODEC,
                (packet, context) -> RemoteVanillaMenuOpenPacket.handle(packet, context)
        );
        // The only client-bound entry written with its full package path, since its class is not
        // imported either.
        registrar.playToClient(
                com.oblelix.network.MovingHouseFileDownloadPacket.TYPE,
                com.oblelix.network.MovingHouseFileDownloadPacket.STREAM_CODEC,
                (packet, context) -> com.oblelix.network.MovingHouseFileDownloadPacket.handle(packet, context)
        );
        // Names that differ only by a Request suffix are separate types with separate ids, so each
        // side of such a pair needs its own call in its own direction block.
        registrar.playToClient(
                VanillaVillageHouseListPacket.TYPE,
                VanillaVillageHouseListPacket.STREAM_CODEC,
                (packet, context) -> VanillaVillageHouseListPacket.handle(packet, context)
        );
        registrar.playToClient(
                VanillaVillageHousePreviewPacket.TYPE,
                VanillaVillageHousePreviewPacket.STREAM_CODEC,
                (packet, context) -> VanillaVillageHousePreviewPacket.handle(packet, context)
        );
        registrar.playToClient(
                TradingWarehouseContentsPacket.TYPE,
                TradingWarehouseContentsPacket.STREAM_CODEC,
                (packet, context) -> TradingWarehouseContentsPacket.handle(packet, context)
        );
        // CostumeSkinListPacket is delivered to clients, while CostumeSkinListRequestPacket is
        // accepted only by the server; they share no registration.
        registrar.playToClient(
                CostumeSkinListPacket.TYPE,
                CostumeSkinListPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinListPacket.handle(packet, context)
        );
        registrar.playToClient(
                CostumeSkinDataPacket.TYPE,
                CostumeSkinDataPacket.STREAM_CODEC,
                (packet, context) -> CostumeSkinDataPacket.handle(packet, context)
        );
        registrar.playToClient(
                VillagerCostumePresetListPacket.TYPE,
                VillagerCostumePresetListPacket.STREAM_CODEC,
                (packet, context) -> VillagerCostumePresetListPacket.handle(packet, context)
        );
        // Last registration; a new payload goes into the block that matches its direction, as one
        // more call with the same three arguments.
        registrar.playToClient(
                CostumeDefinitionsPacket.TYPE,
                CostumeDefinitionsPacket.STREAM_CODEC,
                (packet, context) -> CostumeDefinitionsPacket.handle(packet, context)
        );
    }
}
