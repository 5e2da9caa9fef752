// Stand-in for NeoForge's ServerLifecycleHooks: hands out the server the host is running, if any.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;
import org.jetbrains.annotations.Nullable;
import standin.Host;

public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() { }

    @Nullable
    public static MinecraftServer getCurrentServer() { return Host.runningServer(); }
}
