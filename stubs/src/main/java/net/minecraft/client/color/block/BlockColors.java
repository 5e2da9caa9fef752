// Stand-in for Minecraft's BlockColors: only the members the mod calls, written from its callers. Keeps the colour handlers registered per block, here or through NeoForge's event.
package net.minecraft.client.color.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;

public class BlockColors {
    private final Map<Block, BlockColor> colors = new ConcurrentHashMap<>();

    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) {
            colors.put(block, color);
        }
    }

    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.getBlock());
        if (color != null) {
            return color.getColor(state, level, pos, tintIndex);
        }
        RegisterColorHandlersEvent.BlockColor registered = RegisterColorHandlersEvent.Block.COLORS.get(state.getBlock());
        return registered == null ? -1 : registered.getColor(state, level, pos, tintIndex);
    }
}
