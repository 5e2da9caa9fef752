/*
 * Carries a button action from the Moving House screen to the server and runs it against the block
 * entity behind the player's open menu. On the wire the record is two VarInts and a UUID. handle
 * runs on the server thread, drops the packet unless the player's current container id matches,
 * then dispatches on the action code. RETURN_TO_STANDBY is the only action accepted from the
 * materials menu; every other action needs a MovingHouseMenu with a house. EXPORT_FILE serializes
 * a snapshot, splits it into chunks no larger than the upload packet's CHUNK_SIZE, and streams
 * them back as download packets under the client's transfer id; any failure sends a failure packet
 * instead.
 */
package com.oblelix.network;

import com.oblelix.ObleLixMod;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.menu.MovingHouseMenu;
import com.oblelix.util.MovingStructureData;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MovingHouseActionPacket(int containerId, int action, UUID transferId) implements CustomPacketPayload {
    /**
     * Action codes travel as the second VarInt, so these numbers are the wire format shared by
     * client and server. A code that matches no branch, or RETURN_TO_STANDBY sent while a
     * MovingHouseMenu is open, does nothing.
     */
    public static final int CAPTURE_TO_BOX = 0;
    public static final int START_BUILDING = 1;
    public static final int EXPORT_FILE = 2;
    public static final int TOGGLE_PREVIEW = 3;
    public static final int TOGGLE_MODE = 4;
    public static final int PLACEMENT_PRIMARY = 5;
    public static final int HIDE_PREVIEW = 6;
    public static final int OPEN_MATERIALS = 7;
    public static final int PIVOT_LEFT = 8;
    public static final int PIVOT_RIGHT = 9;
    public static final int PIVOT_UP = 10;
    public static final int PIVOT_DOWN = 11;
    public static final int PIVOT_ROTATE = 12;
    public static final int SHOW_PREVIEW = 13;
    public static final int PIVOT_LEFT_EDGE = 14;
    public static final int PIVOT_RIGHT_EDGE = 15;
    public static final int PIVOT_UP_EDGE = 16;
    public static final int PIVOT_DOWN_EDGE = 17;
    public static final int PIVOT_ROTATE_REVERSE = 18;
    public static final int TOGGLE_FORCE_PLACEMENT = 19;
    public static final int RETURN_TO_STANDBY = 20;

    public static final Type<MovingHouseActionPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("oblelix", "moving_house_action"));

    public static final StreamCodec<FriendlyByteBuf, MovingHouseActionPacket> STREAM_CODEC = StreamCodec.of(
            MovingHouseActionPacket::encode, MovingHouseActionPacket::decode);

    /**
     * Field order here must match decode exactly: container id, action, transfer id.
     */
    private static void encode(FriendlyByteBuf buffer, MovingHouseActionPacket packet) {
        buffer.writeVarInt(packet.containerId);
        buffer.writeVarInt(packet.action);
        buffer.writeUUID(packet.transferId);
    }

    private static MovingHouseActionPacket decode(FriendlyByteBuf buffer) {
        return new MovingHouseActionPacket(buffer.readVarInt(), buffer.readVarInt(), buffer.readUUID());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MovingHouseActionPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The container id check drops packets that were sent for a screen the player has
            // since closed or replaced.
            if (!(context.player() instanceof ServerPlayer player) || player.containerMenu.containerId != packet.containerId) {
                return;
            }
            // Handled before the MovingHouseMenu check because this action arrives while the
            // materials menu is open. Mode -1 is set before the house menu is reopened, and the
            // extra data is only the block position, unlike OPEN_MATERIALS, which writes a boolean
            // first.
            if (packet.action == RETURN_TO_STANDBY
                    && player.containerMenu instanceof MovingBoxMaterialsMenu menu
                    && menu.getHouse() instanceof MovingHouseBlockEntity house) {
                house.setGuiMode(-1);
                player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                        new MovingHouseMenu(id, inventory, house, house.getBlockPos()),
                        house.getDisplayName()), buffer -> buffer.writeBlockPos(house.getBlockPos()));
                return;
            }
            // Every remaining action needs the main house menu and its block entity, so a
            // materials menu or a null house ends here.
            if (!(player.containerMenu instanceof MovingHouseMenu menu) || menu.getHouse() == null) {
                return;
            }
            MovingHouseBlockEntity house = menu.getHouse();
            if (packet.action == CAPTURE_TO_BOX) {
                boolean captured = house.captureIntoBox(player);
                player.displayClientMessage(Component.translatable(captured
                        ? "message.oblelix.moving_house.captured"
                        : "message.oblelix.moving_house.capture_failed"), true);
                // Capturing can change the house's slots, so broadcastChanges sends them to the
                // client now instead of waiting for the regular sync.
                player.containerMenu.broadcastChanges();
            } else if (packet.action == START_BUILDING) {
                boolean started = house.startBuilding();
                player.displayClientMessage(Component.translatable(started
                        ? "message.oblelix.moving_house.started"
                        : "message.oblelix.moving_house.cannot_start"), true);
            } else if (packet.action == EXPORT_FILE) {
                // transferId is only used by this action; the client matches returned chunks
                // against it.
                export(player, house, packet.transferId);
            } else if (packet.action == TOGGLE_PREVIEW) {
                house.togglePreviewVisible();
            } else if (packet.action == TOGGLE_MODE) {
                house.togglePlacementMode();
            } else if (packet.action == PLACEMENT_PRIMARY) {
                house.runPlacementAction();
            } else if (packet.action == HIDE_PREVIEW) {
                house.hidePreview();
            } else if (packet.action == OPEN_MATERIALS) {
                // Slot 1 holds the box. The materials menu opens only when the box reports
                // insufficient materials; otherwise the action does nothing and shows no message.
                ItemStack box = house.getItem(1);
                if (MovingBoxItem.isMaterialsInsufficient(box)) {
                    house.setGuiMode(2);
                    player.openMenu(new SimpleMenuProvider((id, inventory, ignored) ->
                                    new MovingBoxMaterialsMenu(id, inventory, house, house.getBlockPos()),
                            Component.translatable("screen.oblelix.moving_box_materials")),
                            buffer -> {
                        // The extra data for the materials menu is a boolean followed by the block
                        // position, and the client side must read it in that order.
                        buffer.writeBoolean(true);
                        buffer.writeBlockPos(house.getBlockPos());
                    });
                }
            } else if (packet.action == PIVOT_LEFT) {
                // The arguments are (x, y) steps of one: left and right change the first argument,
                // up and down the second.
                house.adjustPivot(-1, 0);
            } else if (packet.action == PIVOT_RIGHT) {
                house.adjustPivot(1, 0);
            } else if (packet.action == PIVOT_UP) {
                house.adjustPivot(0, 1);
            } else if (packet.action == PIVOT_DOWN) {
                house.adjustPivot(0, -1);
            } else if (packet.action == PIVOT_ROTATE) {
                house.rotatePivot();
            } else if (packet.action == SHOW_PREVIEW) {
                house.showPreview();
            } else if (packet.action == PIVOT_LEFT_EDGE) {
                // The edge variants repeat the same steps with a third argument of true.
                house.adjustPivot(-1, 0, true);
            } else if (packet.action == PIVOT_RIGHT_EDGE) {
                house.adjustPivot(1, 0, true);
            } else if (packet.action == PIVOT_UP_EDGE) {
                house.adjustPivot(0, 1, true);
            } else if (packet.action == PIVOT_DOWN_EDGE) {
                house.adjustPivot(0, -1, true);
            } else if (packet.action == PIVOT_ROTATE_REVERSE) {
                house.rotatePivot(true);
            } else if (packet.action == TOGGLE_FORCE_PLACEMENT) {
                house.toggleForcePlacement();
            }
        });
    }

    /**
     * Checks run cheapest first: the villager, then the snapshot, then the compressed size. Each
     * failure sends a failure packet so the client can close the transfer.
     */
    private static void export(ServerPlayer player, MovingHouseBlockEntity house, UUID transferId) {
        if (!house.hasVillager()) {
            failExport(player, transferId, "message.oblelix.moving_house.need_villager");
            return;
        }
        MovingStructureData structure = house.createPortableSnapshot();
        if (structure == null || structure.isEmpty()) {
            failExport(player, transferId, "message.oblelix.moving_house.export_failed");
            return;
        }
        try {
            byte[] output = structure.toCompressedBytes(player.level().registryAccess());
            // The upload limit is used here, so a file that passes this check also fits the import
            // path's byte limit and its 171-chunk limit.
            if (output.length > MovingHouseFileUploadPacket.MAX_FILE_BYTES) {
                failExport(player, transferId, "message.oblelix.moving_house.file_too_large");
                return;
            }
            // Ceiling division. For example, 50000 bytes gives (50000 + 24575) / 24576 = 3 chunks
            // of 24576, 24576 and 848 bytes. Math.max keeps at least one packet, so an empty
            // output is still sent as one empty chunk.
            int totalChunks = Math.max(1, (output.length + MovingHouseFileUploadPacket.CHUNK_SIZE - 1)
                    / MovingHouseFileUploadPacket.CHUNK_SIZE);
            for (int index = 0; index < totalChunks; index++) {
                int offset = index * MovingHouseFileUploadPacket.CHUNK_SIZE;
                // Only the last chunk can be shorter than CHUNK_SIZE; offset + length never passes
                // output.length.
                int length = Math.min(MovingHouseFileUploadPacket.CHUNK_SIZE, output.length - offset);
                byte[] chunk = Arrays.copyOfRange(output, offset, offset + length);
                // Every chunk is queued in this one loop on the server thread, each tagged with
                // its index and the shared total.
                PacketDistributor.sendToPlayer(player, new MovingHouseFileDownloadPacket(
                        transferId, index, totalChunks, chunk));
            }
            player.displayClientMessage(Component.translatable(
                    "message.oblelix.moving_house.exported"), true);
        } catch (IOException exception) {
            // Only the IOException from compression is caught here; the player gets the generic
            // export failure message.
            ObleLixMod.LOGGER.warn("Could not export Moving House building", exception);
            failExport(player, transferId, "message.oblelix.moving_house.export_failed");
        }
    }

    /**
     * The failure packet carries chunk index -1 and is sent before the action-bar message.
     */
    private static void failExport(ServerPlayer player, UUID transferId, String key) {
        PacketDistributor.sendToPlayer(player, MovingHouseFileDownloadPacket.failure(transferId));
        player.displayClientMessage(Component.translatable(key), true);
    }
}
