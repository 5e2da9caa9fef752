// Stand-in for Minecraft's AxeItem: an axe, and the block -> stripped block pairs (found by the "stripped_" id convention).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.jetbrains.annotations.Nullable;

public class AxeItem extends Item {
    public static final Map<Block, Block> STRIPPABLES = new HashMap<>();

    public AxeItem(Properties properties) {
        super(properties);
    }

    /**
     * Pairs are inferred from registry ids on first use (X with a registered stripped_X), not
     * taken from Minecraft's fixed table; once the map is non-empty it is never rescanned.
     */
    private static Map<Block, Block> strippables() {
        if (STRIPPABLES.isEmpty()) {
            for (Block block : BuiltInRegistries.BLOCK) {
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
                ResourceLocation stripped = id.withPath("stripped_" + id.getPath());
                if (!id.getPath().startsWith("stripped_") && BuiltInRegistries.BLOCK.containsKey(stripped)) {
                    STRIPPABLES.put(block, BuiltInRegistries.BLOCK.get(stripped));
                }
            }
        }
        return STRIPPABLES;
    }

    public static @Nullable BlockState getAxeStrippingState(BlockState state) {
        Block stripped = strippables().get(state.getBlock());
        if (stripped == null) return null;
        BlockState out = stripped.defaultBlockState();
        if (state.hasProperty(BlockStateProperties.AXIS) && out.hasProperty(BlockStateProperties.AXIS)) {
            out = out.setValue(BlockStateProperties.AXIS, state.getValue(BlockStateProperties.AXIS));
        }
        return out;
    }

    /**
     * Every axe gives 14 here; in Minecraft the value comes from the axe's tier.
     */
    @Override
    public int getEnchantmentValue() { return 14; }
}
