// Stand-in for NeoForge's loader and the game's start: builds the buses, constructs the @Mod class, fires the loading events and runs one server and one client.
package standin;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.IContainerFactory;
import com.google.gson.JsonParser;
import net.minecraft.core.Holder;
import java.util.Set;
import java.util.HashSet;
import net.minecraft.tags.TagKey;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.enchantment.Enchantment;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Runs the mod, one server and one client in a single JVM on the caller's thread, with no network.
 * Each tick is a server tick and then a client tick. The server mirrors blocks, entities and menus
 * into the client by direct calls rather than by packets, unlike the game, whose integrated server
 * runs on its own thread.
 */
public final class Host {
    public static final String MOD_ID = "oblelix";
    private static final String MOD_PACKAGE = "com/oblelix/";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** Default attributes collected from EntityAttributeCreationEvent, for the entity stand-ins. */
    public static final Map<EntityType<?>, AttributeSupplier> ENTITY_ATTRIBUTES = new HashMap<>();

    private static Host current;

    private final IEventBus modBus;
    private final ModContainer container;
    private final Path gameDir;
    private Object mod;
    /** Chat and action-bar messages the server sent to the client player, oldest first. */
    public final List<Component> clientMessages = new ArrayList<>();
    private MinecraftServer server;
    private ServerPlayer player;

    private Host(Path gameDir) {
        this.gameDir = gameDir;
        this.modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        this.container = new ModContainer(MOD_ID, gameDir.resolve("config"));
    }

    /** Starts the game once per JVM and returns it; later calls return the running host. */
    public static synchronized Host start() {
        standin.mixin.StandinMixins.bootstrap(); // before any mixin target class loads
        if (current != null) return current;
        try {
            Host host = new Host(Files.createTempDirectory("oblelix-host"));
            current = host;
            host.load();
            return host;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Host current() {
        if (current == null) throw new IllegalStateException("Host not started");
        return current;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The started host's server, or null before the host starts. */
    public static MinecraftServer runningServer() {
        return current == null ? null : current.server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** The server side of the one connected player. */
    public ServerPlayer player() {
        return player;
    }

    /** The client player that receives what the server sends to the given player, or null when that player has no client here. */
    public Player clientPlayerFor(ServerPlayer target) {
        return target == player ? Minecraft.getInstance().player : null;
    }

    private void load() {
        List<ScannedClass> classes = scan();
        String modClass = classes.stream().filter(c -> MOD_ID.equals(c.modId)).map(c -> c.name).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class found under " + MOD_PACKAGE));
        try {
            // Only a public constructor taking exactly an IEventBus and a ModContainer is
            // accepted. FML also accepts other parameter lists for a mod's constructor.
            mod = Class.forName(modClass, true, Host.class.getClassLoader())
                    .getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + modClass, e.getCause() != null ? e.getCause() : e);
        }
        for (ScannedClass c : classes) {
            // A subscriber is registered when its dist list is empty or names CLIENT, as on a
            // physical client. The modid it names is not checked, while FML registers only the
            // subscribers of the mod it is loading.
            if (c.subscriberModId == null || !c.dists.isEmpty() && !c.dists.contains(Dist.CLIENT.name())) continue;
            try {
                Class<?> type = Class.forName(c.name, true, Host.class.getClassLoader());
                ("MOD".equals(c.bus) ? modBus : NeoForge.EVENT_BUS).register(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        fireRegistration();
        post(new RegisterPayloadHandlersEvent());
        post(new RegisterTicketControllersEvent());
        post(new RegisterCapabilitiesEvent());
        post(new EntityAttributeCreationEvent(ENTITY_ATTRIBUTES));
        post(new FMLCommonSetupEvent());
        createServer();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) loadTags(server.getResourceManager(), registry);
        createClient();
        post(new FMLClientSetupEvent());
        RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
        // The game's own screens for its menu types the mod opens; the mod binds its own through the event.
        screens.register(MenuType.CRAFTING, net.minecraft.client.gui.screens.inventory.CraftingScreen::new);
        screens.register(MenuType.MERCHANT, net.minecraft.client.gui.screens.inventory.MerchantScreen::new);
        post(screens);
        post(new EntityRenderersEvent.RegisterLayerDefinitions());
        post(new EntityRenderersEvent.AddLayers(Minecraft.getInstance().getEntityRenderDispatcher().context()));
        post(new RegisterKeyMappingsEvent());
        post(new RegisterParticleProvidersEvent());
        post(new ModelEvent.RegisterGeometryLoaders());
        post(new ModelEvent.RegisterAdditional());
        post(new RegisterClientExtensionsEvent());
        post(new RegisterColorHandlersEvent.Block());
        post(new RegisterItemDecorationsEvent());
        AddReloadListenerEvent reload = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        // Each reload listener runs once, here at start-up, against the server's resource manager.
        // Nothing runs them again, whereas the game reruns them on every data reload.
        reload.getListeners().forEach(listener -> listener.reload(server.getResourceManager()));
        RegisterClientReloadListenersEvent clientReload = post(new RegisterClientReloadListenersEvent());
        clientReload.getListeners().forEach(listener -> listener.reload(Minecraft.getInstance().getResourceManager()));
        logIn();
    }

    /** Tags read from data/<ns>/tags/<registry>/<path>.json when present (ids and #tag references), else none. */
    private static <T> void loadTags(ResourceManager resources, Registry<T> registry) {
        String dir = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, List<String>> entries = new HashMap<>();
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            String path = file.getPath();
            ResourceLocation tag = ResourceLocation.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - 5));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                    entries.computeIfAbsent(tag, t -> new ArrayList<>())
                            .add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
            } catch (IOException | RuntimeException e) {
                System.err.println("Skipping tag file " + file + ": " + e);
            }
        });
        Map<TagKey<T>, List<Holder<T>>> tags = new HashMap<>();
        for (ResourceLocation tag : entries.keySet()) {
            tags.put(TagKey.create(registry.key(), tag), resolveTag(registry, entries, tag, new HashSet<>()));
        }
        if (!tags.isEmpty()) registry.bindTags(tags);
    }

    private static <T> List<Holder<T>> resolveTag(Registry<T> registry, Map<ResourceLocation, List<String>> entries, ResourceLocation tag, Set<ResourceLocation> seen) {
        List<Holder<T>> holders = new ArrayList<>();
        if (!seen.add(tag)) return holders;
        for (String entry : entries.getOrDefault(tag, List.of())) {
            if (entry.startsWith("#")) {
                holders.addAll(resolveTag(registry, entries, ResourceLocation.parse(entry.substring(1)), seen));
            } else {
                // An id that is not in the registry is dropped silently, even when the entry is
                // required, where the game's tag loader rejects the tag. The replace field is
                // never read.
                registry.getHolder(ResourceKey.create(registry.key(), ResourceLocation.parse(entry))).ifPresent(holders::add);
            }
        }
        return holders;
    }

    /** The player joins the server: listed and in its level, then the server's and the client's login events. */
    public void logIn() {
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(List.of(player)));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** The client leaves the server: the client's logout event, then the server's, and the player is no longer listed; logIn brings it back. */
    public void logOut() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.getPlayerList().remove(player);
    }

    /** The server with its overworld and the one player; its recipes are loaded from the classpath's data/ now. */
    private void createServer() {
        RegistryAccess.Frozen registries = loadDataRegistries();
        server = new MinecraftServer(registries, new RecipeManager(registries));
        server.getRecipeManager().getRecipes();
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player"));
        ServerPlayer.menuOpener = this::openClientMenu;
        ServerPlayer.clientLink = new ServerPlayer.ClientLink() {
            @Override
            public void message(ServerPlayer target, Component message, boolean actionBar) {
                if (target == player) clientMessages.add(message);
            }

            @Override
            public void merchantOffers(ServerPlayer target, int containerId, MerchantOffers offers, int level, int xp, boolean showProgress, boolean canRestock) {
                Player client = clientPlayerFor(target);
                if (client != null && client.containerMenu.containerId == containerId && client.containerMenu instanceof MerchantMenu merchant) {
                    merchant.setOffers(offers);
                    merchant.setShowProgressBar(showProgress);
                }
            }

            @Override
            public void closeContainer(ServerPlayer target) {
                if (clientPlayerFor(target) instanceof LocalPlayer client) client.clientSideCloseContainer();
            }
        };
    }

    /** The built-in registries plus the data-driven enchantment registry, read from the classpath's data/<namespace>/enchantment/. */
    private static RegistryAccess.Frozen loadDataRegistries() {
        // Of the data-driven registries, only enchantments are read from data files. The structure
        // registry stays empty, and registries such as biomes, which the game fills from data
        // packs, are not created.
        Registry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        List<Registry<?>> all = new ArrayList<>();
        BuiltInRegistries.REGISTRY.forEach(all::add);
        all.add(enchantments);
        all.add(new MappedRegistry<>(Registries.STRUCTURE)); // worldgen data: none ships here, so empty
        RegistryAccess.Frozen access = new RegistryAccess.ImmutableRegistryAccess(all);
        ResourceManager data = new ClasspathResourceManager("data", "vanilla", Host.class.getClassLoader());
        data.listResources("enchantment", id -> id.getPath().endsWith(".json")).forEach((location, resource) -> {
            String path = location.getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), path.substring("enchantment/".length(), path.length() - 5));
            try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
                Enchantment enchantment = Enchantment.DIRECT_CODEC.parse(RegistryOps.create(JsonOps.INSTANCE, access), JsonParser.parseReader(reader))
                        .getOrThrow(message -> new IllegalStateException("Enchantment " + id + ": " + message));
                Registry.register(enchantments, id, enchantment);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return access;
    }

    /** The client: Minecraft with its level (a mirror of the overworld's blocks, block entities and entities), player and game mode. */
    private void createClient() {
        Minecraft minecraft = new Minecraft(gameDir.resolve("client").toFile(),
                new ClasspathResourceManager("assets", "vanilla", Host.class.getClassLoader()));
        RegistryAccess registries = server.registryAccess();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, registries, new RecipeManager(registries));
        LocalPlayer localPlayer = new LocalPlayer(minecraft, clientLevel, player.blockPosition(), player.getGameProfile());
        minecraft.level = clientLevel;
        minecraft.player = localPlayer;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, new MultiPlayerGameMode.ServerLink() {
            @Override
            public void clickMenuButton(int containerId, int buttonId) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu.containerId == containerId && menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
            }

            @Override
            public void clickSlot(int containerId, int slotId, int mouseButton, ClickType clickType) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu.containerId != containerId) return;
                menu.clicked(slotId, mouseButton, clickType, player);
                menu.broadcastChanges();
            }

            @Override
            public void closeContainer(int containerId) {
                if (player.containerMenu.containerId == containerId) player.doCloseContainer();
            }
        });
        localPlayer.setId(player.getId()); // the login tells the client its player's entity id
        clientLevel.addFreshEntity(localPlayer);
        server.overworld().addEntityAddedListener(entity -> addClientCopy(clientLevel, entity));
        link(player.inventoryMenu, localPlayer.inventoryMenu);
        server.overworld().addBlockUpdateListener((level, pos, state, blockEntity) -> {
            clientLevel.setBlock(pos, state, Block.UPDATE_KNOWN_SHAPE);
            BlockEntity clientBlockEntity = clientLevel.getBlockEntity(pos);
            if (blockEntity == null || clientBlockEntity == null) return;
            ClientboundBlockEntityDataPacket packet = blockEntity.getUpdatePacket();
            // The connection argument is null, because no network connection exists.
            if (packet != null) clientBlockEntity.onDataPacket(null, packet, registries);
        });
    }

    /** The client's copy of a server entity (players have their own client side): same type, id and saved data, less the server-only persistent data. */
    private static void addClientCopy(ClientLevel clientLevel, Entity entity) {
        if (entity instanceof Player) return;
        Entity copy = entity.getType().create(clientLevel);
        if (copy == null) return;
        // The copy is loaded from the entity's full save data, so it holds fields that the game's
        // client would not have. The game's client builds an entity from a spawn packet and synced
        // data only.
        CompoundTag tag = entity.saveWithoutId(new CompoundTag());
        tag.remove("NeoForgeData");
        copy.load(tag);
        copy.setId(entity.getId());
        copy.getEntityData().assignValues(entity.getEntityData().packAll());
        clientLevel.addFreshEntity(copy);
    }

    /** What the server sends each tick about the entities the client holds: removals, positions and synced data. */
    private void updateClientCopies(ClientLevel clientLevel) {
        for (Entity copy : clientLevel.entityList()) {
            if (copy instanceof Player) continue;
            Entity entity = server.overworld().getEntity(copy.getId());
            if (entity == null) {
                copy.remove(Entity.RemovalReason.DISCARDED);
                continue;
            }
            // Positions are set directly, with no interpolation. All synced data is resent every
            // tick, not only the entries that changed.
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            copy.setDeltaMovement(entity.getDeltaMovement());
            copy.getEntityData().assignValues(entity.getEntityData().packAll());
        }
    }

    /** Builds the client twin of a menu the server opened (from the MenuType factory and the extra data) and opens its screen. */
    private void openClientMenu(ServerPlayer target, AbstractContainerMenu serverMenu, Component title, Consumer<RegistryFriendlyByteBuf> extraData) {
        Player client = clientPlayerFor(target);
        if (client == null) return;
        MenuType<?> type = serverMenu.getType();
        AbstractContainerMenu clientMenu;
        if (type.constructor() instanceof IContainerFactory<?> factory) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
            if (extraData != null) extraData.accept(buf);
            clientMenu = factory.create(serverMenu.containerId, client.getInventory(), buf);
        } else {
            clientMenu = type.create(serverMenu.containerId, client.getInventory());
        }
        client.containerMenu = clientMenu;
        link(serverMenu, clientMenu);
        // The screen opens within the server's openMenu call, before that call returns.
        Minecraft.getInstance().setScreen(RegisterMenuScreensEvent.create(type, clientMenu, client.getInventory(), title));
    }

    /** Copies every change of the server menu into the client menu, starting with the full contents. */
    private static void link(AbstractContainerMenu serverMenu, AbstractContainerMenu clientMenu) {
        serverMenu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendInitialData(AbstractContainerMenu menu, List<ItemStack> items, ItemStack carried, int[] data) {
                clientMenu.initializeContents(menu.getStateId(), items.stream().map(ItemStack::copy).toList(), carried.copy());
                for (int i = 0; i < data.length; i++) clientMenu.setData(i, data[i]);
            }

            @Override
            public void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack) {
                clientMenu.setItem(slot, menu.getStateId(), stack.copy());
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu menu, ItemStack stack) {
                clientMenu.setCarried(stack.copy());
            }

            @Override
            public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
                clientMenu.setData(id, value);
            }
        });
        serverMenu.sendAllDataToRemote();
    }

    /** Runs n game ticks: each is one server tick (with tick events) and then one client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            // Always reports time left in the tick, whereas the game's server reports whether the
            // tick's time budget remains.
            BooleanSupplier hasTime = () -> true;
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            List<ServerPlayer> players = List.copyOf(server.getPlayerList().getPlayers());
            // Player tick events fire for all players before and after the whole server tick. In
            // the game they fire around each player's own tick, inside the server tick.
            for (ServerPlayer p : players) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            server.tickServer(hasTime);
            for (ServerPlayer p : players) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
                p.containerMenu.broadcastChanges();
            }
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            Minecraft minecraft = Minecraft.getInstance();
            updateClientCopies(minecraft.level);
            minecraft.level.setGameTime(server.overworld().getGameTime());
            minecraft.level.setDayTime(server.overworld().getDayTime());
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            minecraft.tick();
            minecraft.level.tickBlockEntities();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }

    /** Starts the game, prints what the mod registered and runs a few ticks. */
    public static void main(String[] args) {
        Host host = start();
        printEntries("blocks", BuiltInRegistries.BLOCK);
        printEntries("items", BuiltInRegistries.ITEM);
        printEntries("block entity types", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        printEntries("menus", BuiltInRegistries.MENU);
        host.tick(20);
        System.out.println("Ran 20 ticks; server tick count " + host.server.getTickCount());
    }

    private static void printEntries(String what, Registry<?> registry) {
        List<String> ids = registry.keySet().stream().filter(id -> MOD_ID.equals(id.getNamespace())).map(ResourceLocation::getPath).sorted().toList();
        System.out.println(ids.size() + " " + what + ": " + String.join(", ", ids));
    }

    private <E extends Event & IModBusEvent> E post(E event) {
        return modBus.post(event);
    }

    /** Fires RegisterEvent for every registry: fluid types, fluids, blocks and items first, then the rest in the root registry's order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fireRegistration() {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> ordered = new LinkedHashMap<>();
        ordered.put(NeoForgeRegistries.Keys.FLUID_TYPES, NeoForgeRegistries.FLUID_TYPES);
        ordered.put(Registries.FLUID, BuiltInRegistries.FLUID);
        ordered.put(Registries.BLOCK, BuiltInRegistries.BLOCK);
        ordered.put(Registries.ITEM, BuiltInRegistries.ITEM);
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) ordered.putIfAbsent((ResourceKey) registry.key(), registry);
        ordered.forEach((key, registry) -> post(new RegisterEvent(key, registry)));
    }

    private record ScannedClass(String name, String modId, String subscriberModId, String bus, List<String> dists) {
    }

    /** Reads the mod's class files with ASM (without loading them) for @Mod and @EventBusSubscriber. */
    private static List<ScannedClass> scan() {
        List<ScannedClass> found = new ArrayList<>();
        try {
            Enumeration<URL> roots = Host.class.getClassLoader().getResources(MOD_PACKAGE);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                Path root;
                FileSystem jar = null;
                if ("jar".equals(url.getProtocol())) {
                    jar = FileSystems.newFileSystem(Path.of(url.toString().substring(4, url.toString().indexOf("!/")).replace("file:", "")));
                    root = jar.getPath(MOD_PACKAGE);
                } else {
                    root = Path.of(url.toURI());
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".class")).toList()) {
                        byte[] bytes = Files.readAllBytes(file);
                        // Only annotations are read; the served ASM predates Java 21 class files, so the major version is lowered.
                        if (bytes[7] > 62) bytes[7] = 62;
                        ScannedClass c = read(new ClassReader(bytes));
                        if (c != null) found.add(c);
                    }
                } finally {
                    if (jar != null) jar.close();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static ScannedClass read(ClassReader reader) {
        String[] modId = {null};
        String[] subscriber = {null};
        String[] bus = {"GAME"};
        List<String> dists = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD_ANNOTATION.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) modId[0] = (String) value;
                        }
                    };
                }
                if (SUBSCRIBER_ANNOTATION.equals(descriptor)) {
                    subscriber[0] = "";
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) subscriber[0] = (String) value;
                        }

                        @Override
                        public void visitEnum(String name, String descriptor, String value) {
                            if ("bus".equals(name)) bus[0] = value;
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String descriptor, String value) {
                                    dists.add(value);
                                }
                            };
                        }
                    };
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        if (modId[0] == null && subscriber[0] == null) return null;
        return new ScannedClass(reader.getClassName().replace('/', '.'), modId[0], subscriber[0], bus[0], dists);
    }
}
