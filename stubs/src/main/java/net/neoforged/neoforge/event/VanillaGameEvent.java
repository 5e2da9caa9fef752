// Stand-in for NeoForge's VanillaGameEvent: posted when a game event is emitted; cancelling drops it.
package net.neoforged.neoforge.event;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class VanillaGameEvent extends Event implements ICancellableEvent {
    private final Entity cause;

    public VanillaGameEvent(Entity cause) {
        this.cause = cause;
    }

    public Entity getCause() {
        return cause;
    }
}
