// Stand-in for Minecraft's MinecraftServer: one server with its levels, players and world folder (a temporary directory).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldPath;
    private final RegistryAccess.Frozen registryAccess;
    private final RecipeManager recipeManager;
    private final ResourceManager resourceManager = new ClasspathResourceManager("data", "vanilla", MinecraftServer.class.getClassLoader());
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(resourceManager);
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private int tickCount;

    /** A server with an overworld, saving into a fresh temporary world folder. */
    public MinecraftServer(RegistryAccess.Frozen registryAccess, RecipeManager recipeManager) {
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
        try {
            this.worldPath = Files.createTempDirectory("oblelix-world");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public RegistryAccess.Frozen registryAccess() { return registryAccess; }

    public RecipeManager getRecipeManager() { return recipeManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }

    public PlayerList getPlayerList() { return playerList; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public Path getWorldPath(LevelResource resource) { return worldPath.resolve(resource.getId()).normalize(); }

    public int getTickCount() { return tickCount; }

    /** One server tick: every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        // Only levels are ticked here, whereas the game's server tick also handles connections,
        // players and autosaving.
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }

    /** Writes every level's dirty saved data into the world folder. */
    public void saveAll() {
        // Only saved data is written, whereas the game's save also writes chunks, players and
        // level data.
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
