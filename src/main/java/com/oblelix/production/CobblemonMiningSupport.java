/*
 * Finds the block state to show for a mining result from the MOD_ID namespace. Each of the three
 * tumblestone items maps to its cluster block, so sky_tumblestone maps to sky_tumblestone_cluster.
 * Any other item, or a cluster block that is not registered, yields empty.
 */
package com.oblelix.production;

import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class CobblemonMiningSupport {
    private static final String MOD_ID = "cobblemon";
    private static final Map<String, String> CLUSTER_BY_RESULT = Map.of(
            "tumblestone", "tumblestone_cluster",
            "sky_tumblestone", "sky_tumblestone_cluster",
            "black_tumblestone", "black_tumblestone_cluster"
    );

    private CobblemonMiningSupport() {
    }

    public static Optional<BlockState> getDisplayState(ItemStack resultStack) {
        ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(resultStack.getItem());
        if (resultId == null || !resultId.getNamespace().equals(MOD_ID)) {
            return Optional.empty();
        }

        String clusterPath = CLUSTER_BY_RESULT.get(resultId.getPath());
        if (clusterPath == null) {
            return Optional.empty();
        }

        ResourceLocation clusterId = ResourceLocation.fromNamespaceAndPath(MOD_ID, clusterPath);
        if (!BuiltInRegistries.BLOCK.containsKey(clusterId)) {
            return Optional.empty();
        }

        BlockState state = BuiltInRegistries.BLOCK.get(clusterId).defaultBlockState();
        // A cluster with a FACING property is turned to point up; other states keep their
        // defaults.
        if (state.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, Direction.UP);
        }
        return Optional.of(state);
    }
}
