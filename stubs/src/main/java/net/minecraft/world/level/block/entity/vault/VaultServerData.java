// Stand-in for Minecraft's VaultServerData: the players a vault has rewarded (reached through the mod's accessor mixin).
package net.minecraft.world.level.block.entity.vault;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class VaultServerData {
    private final Set<UUID> rewardedPlayers = new HashSet<>();
    private boolean isDirty;

    private void markChanged() { this.isDirty = true; }
}
