// Stand-in for NeoForge's RegisterTicketControllersEvent: mod-bus event that makes ticket controllers usable.
package net.neoforged.neoforge.common.world.chunk;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    public void register(TicketController controller) {
        if (controller.registered) throw new IllegalStateException("Ticket controller " + controller.id() + " registered twice");
        controller.registered = true;
    }
}
