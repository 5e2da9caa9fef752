/*
 * Defines the mod's two client key bindings, open house linker on H and linkage control on V, both
 * in the mod's key category. They are registered on the mod event bus when key mappings are
 * registered.
 */
package com.oblelix.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "oblelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ModKeyMappings {
    /**
     * The strings are translation keys for the binding name and category; the GLFW key is only the
     * default, which players can rebind.
     */
    public static final KeyMapping OPEN_HOUSE_LINKER = new KeyMapping(
            "key.oblelix.open_house_linker",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.oblelix"
    );
    public static final KeyMapping LINKAGE_CONTROL = new KeyMapping(
            "key.oblelix.linkage_control",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_V,
            "key.categories.oblelix"
    );

    private ModKeyMappings() {
    }

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_HOUSE_LINKER);
        event.register(LINKAGE_CONTROL);
    }
}
