/*
 * Registers DataDrivenCostumeModels.INSTANCE as a client reload listener on the mod event bus, so
 * the costume model files are parsed and baked each time client resources load or reload.
 */
package com.oblelix.client.costume;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "oblelix", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DataDrivenCostumeClientEvents {
    private DataDrivenCostumeClientEvents() {
    }

    @SubscribeEvent
    public static void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // The instance is a singleton, so models baked by its apply are the ones its static get
        // returns.
        event.registerReloadListener(DataDrivenCostumeModels.INSTANCE);
    }
}
