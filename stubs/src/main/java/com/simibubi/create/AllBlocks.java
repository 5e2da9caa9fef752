// Stand-in for Create's AllBlocks: Create's blocks the mod names, registered under their create: ids when Create's code first loads.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogWheelBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    /**
     * These blocks use default properties. Create's own blocks set their own strength, sound and
     * other properties.
     */
    public static final Supplier<Block> HAND_CRANK = register("hand_crank", new HandCrankBlock(BlockBehaviour.Properties.of()));
    public static final Supplier<Block> COGWHEEL = register("cogwheel", new CogWheelBlock(BlockBehaviour.Properties.of()));
    public static final Supplier<Block> BLAZE_BURNER = register("blaze_burner", new BlazeBurnerBlock(BlockBehaviour.Properties.of()));

    private AllBlocks() {
    }

    private static Supplier<Block> register(String path, Block block) {
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("create", path), block);
        return () -> block;
    }
}
