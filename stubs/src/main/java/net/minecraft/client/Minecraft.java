// Stand-in for Minecraft's Minecraft: only the members the mod calls, written from its callers. The client side the host creates: player, level, screen, game mode and managers that accept calls.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public net.minecraft.world.phys.HitResult hitResult;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final BlockColors blockColors = new BlockColors();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(blockColors);
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this, itemRenderer, entityModels, font);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(font, entityModels, blockRenderer, itemRenderer);
    private final net.minecraft.client.renderer.RenderBuffers renderBuffers = new net.minecraft.client.renderer.RenderBuffers();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread clientThread;
    private final ResourceManager resourceManager;

    /**
     * Takes only a directory and a resource manager, and registers itself as the instance. The
     * game's constructor takes a GameConfig and builds these itself.
     */
    public Minecraft(File gameDirectory, ResourceManager resourceManager) {
        this.gameDirectory = gameDirectory;
        this.resourceManager = resourceManager;
        this.clientThread = Thread.currentThread();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * A null screen stays null here. The game instead opens the title or death screen, releases
     * held key mappings, and grabs or frees the mouse.
     */
    public void setScreen(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(this.screen, screen));
            if (opening.isCanceled()) {
                return;
            }
            screen = opening.getNewScreen();
        }
        if (this.screen != null) {
            this.screen.removed();
        }
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** A mouse press on the open screen, as the game's mouse handler delivers it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (screen == null) {
            return false;
        }
        mouseHandler.setPosition(mouseX, mouseY);
        if (NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, button)).isCanceled()) {
            return true;
        }
        // No MouseButtonPressed.Post event follows, unlike the game's mouse handler.
        return screen.mouseClicked(mouseX, mouseY, button);
    }

    /** A key going down or up, as the game's keyboard handler delivers it: a press to the open screen, else to the key mappings bound to the key. */
    public void keyPress(int keyCode, boolean down) {
        if (screen != null) {
            // Releases are dropped, and no KeyPressed events are posted. The game sends releases
            // to keyReleased and posts Pre and Post events around each key.
            if (down) screen.keyPressed(keyCode, 0, 0);
            return;
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        KeyMapping.set(key, down);
        if (down) KeyMapping.click(key);
    }

    /** Draws the open screen, as the game renderer does each frame. */
    public void renderScreen(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (screen != null) {
            Screen current = screen;
            // No Render.Pre event is posted first, unlike the game, which can skip the draw when
            // Pre is cancelled.
            current.render(graphics, mouseX, mouseY, partialTick);
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics, mouseX, mouseY, partialTick));
        }
    }

    public void execute(Runnable task) {
        if (Thread.currentThread() == clientThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void tick() {
        runAllTasks();
        if (level != null) {
            level.tickEntities();
            level.tickBlockEntities();
        }
        if (screen != null) {
            screen.tick();
        }
    }

    public net.minecraft.client.renderer.RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        if (textureManager.getTexture(location) instanceof TextureAtlas atlas) {
            return atlas::getSprite;
        }
        // An unknown location gets a new, empty atlas. The game takes atlases from its model
        // manager and creates none here.
        TextureAtlas atlas = new TextureAtlas(location);
        textureManager.register(location, atlas);
        return atlas::getSprite;
    }
}
