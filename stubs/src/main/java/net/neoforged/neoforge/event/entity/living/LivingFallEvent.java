// Stand-in for NeoForge's LivingFallEvent: posted when a living entity lands after a fall; cancelling spares it the fall.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingFallEvent extends LivingEvent implements ICancellableEvent {
    public LivingFallEvent(LivingEntity entity) {
        super(entity);
    }
}
