/*
 * Passes a received upload result, its upload id and success flag, to the machine house screen.
 */
package com.oblelix.client;

import com.oblelix.client.screen.MachineHouseScreen;
import com.oblelix.network.SoundUploadResultPacket;

public final class SoundUploadClientHandler {
    private SoundUploadClientHandler() {
    }

    public static void handle(SoundUploadResultPacket packet) {
        MachineHouseScreen.handleSoundUploadResult(packet.uploadId(), packet.success());
    }
}
