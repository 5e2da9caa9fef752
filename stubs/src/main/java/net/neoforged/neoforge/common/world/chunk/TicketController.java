// Stand-in for NeoForge's TicketController: forces chunks for owners (block positions) once registered; the tickets are held here.
package net.neoforged.neoforge.common.world.chunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final Map<ServerLevel, Map<BlockPos, Set<Ticket>>> forced = new HashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Only records or drops the ticket in this map and loads no chunk, unlike NeoForge, where the
     * level keeps the chunk loaded and, when asked, ticking.
     */
    public boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException("Ticket controller " + id + " is not registered");
        Map<BlockPos, Set<Ticket>> byOwner = forced.computeIfAbsent(level, l -> new HashMap<>());
        Ticket ticket = new Ticket(new ChunkPos(chunkX, chunkZ), ticking);
        if (add) return byOwner.computeIfAbsent(owner.immutable(), o -> new HashSet<>()).add(ticket);
        Set<Ticket> tickets = byOwner.get(owner);
        boolean removed = tickets != null && tickets.remove(ticket);
        if (tickets != null && tickets.isEmpty()) byOwner.remove(owner);
        return removed;
    }

    private record Ticket(ChunkPos chunk, boolean ticking) {
    }
}
