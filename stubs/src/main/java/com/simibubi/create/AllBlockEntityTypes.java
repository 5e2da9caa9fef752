// Stand-in for Create's AllBlockEntityTypes: the block entity types of the Create blocks the stand-ins carry (blaze burner, cogwheel), registered under create: ids.
package com.simibubi.create;

import com.simibubi.create.content.kinetics.simpleRelays.SimpleKineticBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class AllBlockEntityTypes {
    /**
     * Registered straight into the built-in registry when this class loads. Create itself
     * registers its block entity types through Registrate during registration.
     */
    public static final BlockEntityType<BlazeBurnerBlockEntity> HEATER = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "blaze_heater"),
            BlockEntityType.Builder.<BlazeBurnerBlockEntity>of((pos, state) -> new BlazeBurnerBlockEntity(AllBlockEntityTypes.HEATER, pos, state),
                    AllBlocks.BLAZE_BURNER.get()).build(null));
    public static final BlockEntityType<SimpleKineticBlockEntity> COGWHEEL = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("create", "cogwheel"),
            BlockEntityType.Builder.<SimpleKineticBlockEntity>of((pos, state) -> new SimpleKineticBlockEntity(AllBlockEntityTypes.COGWHEEL, pos, state),
                    AllBlocks.COGWHEEL.get()).build(null));

    private AllBlockEntityTypes() {
    }
}
