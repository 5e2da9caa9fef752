/*
 * Provides two chunk-loading handles for houses. One is a NeoForge TicketController that must be
 * registered through RegisterTicketControllersEvent, and the other is a vanilla region ticket type
 * that setExactChunkForced adds or removes for one chunk.
 */
package com.oblelix.registry;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;

public final class ModChunkTickets {
	public static final TicketController HOUSE_TICKETS = new TicketController(
			ResourceLocation.fromNamespaceAndPath("oblelix", "house_tickets")
	);

	private static final TicketType<BlockPos> EXACT_HOUSE_TICKET = TicketType.create(
			"oblelix:exact_house",
			Comparator.comparingLong(BlockPos::asLong)
	);

	private ModChunkTickets() {
	}

	public static void register(RegisterTicketControllersEvent event) {
		event.register(HOUSE_TICKETS);
	}

	/**
	 * Radius 0 holds just the given chunk. The owner position is the ticket key, so removal
	 * matches only when the same chunk and owner are passed as when the ticket was added.
	 */
	public static void setExactChunkForced(ServerLevel level, BlockPos owner, ChunkPos chunk, boolean forced) {
		if (forced) {
			level.getChunkSource().addRegionTicket(EXACT_HOUSE_TICKET, chunk, 0, owner, false);
		} else {
			level.getChunkSource().removeRegionTicket(EXACT_HOUSE_TICKET, chunk, 0, owner, false);
		}
	}
}
