// Stand-in for Minecraft's ItemBlockRenderTypes: only the members the mod calls, written from its callers. Keeps the layer chosen per block and fluid.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    private ItemBlockRenderTypes() {
    }

    public static void setRenderLayer(Block block, RenderType type) {
        BLOCKS.put(block, type);
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        FLUIDS.put(fluid, type);
    }

    public static RenderType getRenderLayer(Block block) {
        return BLOCKS.getOrDefault(block, RenderType.solid());
    }

    public static RenderType getRenderLayer(Fluid fluid) {
        return FLUIDS.getOrDefault(fluid, RenderType.solid());
    }
}
