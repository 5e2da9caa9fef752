// Stand-in for Minecraft's ServerPlayer: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.trading.MerchantOffers;

public class ServerPlayer extends Player {
    /**
     * What the host does once a menu is opened on the server: write the extra data into a buffer,
     * build the client menu from the MenuType factory and open its screen. Set by standin.Host.
     */
    public interface MenuOpener {
        void open(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData);
    }

    /** Where the host delivers what the server sends a player (chat, action bar, merchant offers, menu closed). */
    public interface ClientLink {
        void message(ServerPlayer player, Component message, boolean actionBar);

        void merchantOffers(ServerPlayer player, int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock);

        void closeContainer(ServerPlayer player);
    }

    public static MenuOpener menuOpener;
    public static ClientLink clientLink;

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    private int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    public OptionalInt openMenu(MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    // NeoForge's openMenu with extra data: the server menu is made here, the client side by the host.
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        if (menuOpener != null) menuOpener.open(this, menu, provider.getDisplayName(), extraData);
        return OptionalInt.of(id);
    }

    /** Closed by the server: the client is told to close its screen too. */
    @Override
    public void closeContainer() {
        if (clientLink != null) clientLink.closeContainer(this);
        doCloseContainer();
    }

    /** Closed on the server only, e.g. when the client closed it. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
        if (clientLink != null) clientLink.merchantOffers(this, containerId, offers, level, xp, showProgress, canRestock);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (clientLink != null) clientLink.message(this, message, actionBar);
    }
}
