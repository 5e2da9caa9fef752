// Stand-in for NeoForge's TicketController: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.common.world.chunk;

public class TicketController {
}
