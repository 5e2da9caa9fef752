// Stand-in for Create's AllBlocks: Create's blocks, looked up by their create: ids in the block registry (present only when a run registers them).
package com.simibubi.create;

import java.util.function.Supplier;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class AllBlocks {
    public static final Supplier<Block> HAND_CRANK = byId("hand_crank");
    public static final Supplier<Block> COGWHEEL = byId("cogwheel");

    private AllBlocks() {
    }

    private static Supplier<Block> byId(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("create", path);
        return () -> BuiltInRegistries.BLOCK.get(id);
    }
}
