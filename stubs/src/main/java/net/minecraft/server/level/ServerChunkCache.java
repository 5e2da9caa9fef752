// Stand-in for Minecraft's ServerChunkCache: the chunk tickets of a server level.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket<?>> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { addRegionTicket(type, pos, radius, value, false); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        Ticket<T> ticket = new Ticket<>(type, pos, radius, value, forceTicks);
        // Tickets are only recorded here; in Minecraft they also load and tick the chunks around
        // pos.
        if (!tickets.contains(ticket)) tickets.add(ticket);
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { removeRegionTicket(type, pos, radius, value, false); }

    /** Removes only the ticket with the same type, position, radius, value and ticking flag. */
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        tickets.remove(new Ticket<>(type, pos, radius, value, forceTicks));
    }

    /** Whether any ticket covers the chunk. */
    public boolean hasTicket(ChunkPos pos) {
        for (Ticket<?> t : tickets) {
            if (Math.abs(t.pos().x - pos.x) <= t.radius() && Math.abs(t.pos().z - pos.z) <= t.radius()) return true;
        }
        return false;
    }

    private record Ticket<T>(TicketType<T> type, ChunkPos pos, int radius, T value, boolean forceTicks) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Ticket<?> t && t.type == type && t.pos.equals(pos) && t.radius == radius && t.forceTicks == forceTicks
                    && sameValue(t.value);
        }

        @SuppressWarnings("unchecked")
        private boolean sameValue(Object other) {
            return type.getComparator().compare(value, (T) other) == 0;
        }

        @Override
        public int hashCode() { return pos.hashCode() * 31 + radius; }
    }
}
