// Stand-in for NeoForge's RenderTypeHelper: maps a block render type to the one used for moving blocks; nothing is drawn, so it is the same type.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    public static RenderType getMovingBlockRenderType(RenderType renderType) {
        return renderType;
    }
}
