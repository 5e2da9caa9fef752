// Stand-in for Minecraft's ClientLevel: only the members the mod calls, written from its callers. The client's copy of the world, fed by the host.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, RecipeManager recipeManager) {
        super(dimension, registryAccess, true);
        this.recipeManager = recipeManager;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }
}
