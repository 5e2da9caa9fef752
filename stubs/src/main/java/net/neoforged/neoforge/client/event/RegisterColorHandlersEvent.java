// Stand-in for NeoForge's RegisterColorHandlersEvent: binds block tint functions to blocks, kept in a static table for the client.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import org.jetbrains.annotations.Nullable;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        public static final Map<net.minecraft.world.level.block.Block, BlockColor> COLORS = new HashMap<>();

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            for (net.minecraft.world.level.block.Block block : blocks) COLORS.put(block, color);
        }
    }

    /** Minecraft's BlockColor: the tint of one block face. */
    @FunctionalInterface
    public interface BlockColor {
        int getColor(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex);
    }
}
