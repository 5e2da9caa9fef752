// Stand-in for Create's SeatBlock: only the members the mod calls, written from its callers.
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatBlock {
}
