// Stand-in for Minecraft's Sniffer: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer {
}
