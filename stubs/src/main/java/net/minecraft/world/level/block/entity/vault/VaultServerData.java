// Stand-in for Minecraft's VaultServerData: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.entity.vault;

public class VaultServerData {
}
