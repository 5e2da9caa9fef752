// Stand-in for Minecraft's LocalPlayer: only the members the mod calls, written from its callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, BlockPos pos, GameProfile profile) {
        super(level, pos, 0.0F, profile);
        this.minecraft = minecraft;
    }

    @Override
    public void closeContainer() {
        if (minecraft.gameMode != null) {
            minecraft.gameMode.closeContainer(containerMenu.containerId);
        }
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        super.closeContainer();
        minecraft.setScreen(null);
    }
}
