// Stand-in for NeoForge's RegisterCapabilitiesEvent: mod-bus event binding block-entity types to capability providers.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Lacks NeoForge's registerBlock, registerEntity and registerItem; only block-entity providers
 * exist here.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type,
            ICapabilityProvider<? super BE, C, T> provider) {
        capability.register(type, (object, context) -> ((ICapabilityProvider<BE, C, T>) provider).getCapability((BE) object, context));
    }
}
