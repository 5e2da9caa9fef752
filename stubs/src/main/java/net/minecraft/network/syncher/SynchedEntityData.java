// Stand-in for Minecraft's SynchedEntityData: only the members the mod calls, written from its callers.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
