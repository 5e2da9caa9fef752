// Stand-in for NeoForge's BlockCapability: a capability looked up on a block position, answered by the providers registered for the block entity's type.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new HashMap<>();

    private BlockCapability() {
    }

    /**
     * Ignores the name and classes and always makes a new instance, whereas NeoForge's create
     * returns the existing capability for a name already created.
     */
    public static <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> type, Class<C> context) {
        return new BlockCapability<>();
    }

    void register(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        providers.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    /** Level.getCapability's entry: the context is the capability's own context type. */
    @SuppressWarnings("unchecked")
    public T getCapabilityUnchecked(Level level, BlockPos pos, Object context) {
        return getCapability(level, pos, (C) context);
    }

    public T getCapability(Level level, BlockPos pos, C context) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return null;
        for (ICapabilityProvider<BlockEntity, C, T> provider : providers.getOrDefault(blockEntity.getType(), List.of())) {
            T found = provider.getCapability(blockEntity, context);
            if (found != null) return found;
        }
        return null;
    }
}
