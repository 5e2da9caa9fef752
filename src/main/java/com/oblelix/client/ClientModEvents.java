/*
 * Sets up the client side of the mod on NeoForge's mod event bus. Each static handler answers one
 * startup event by registering something: extra connected house models, a geometry loader, an
 * entity model layer, fluid render data, menu screens, render layers, entity and block entity
 * renderers, and a block tint. NeoForge calls the handlers itself as it posts those events, so
 * none calls another. The only shared pieces are the private constants and connectedModelLocation,
 * which names the extra models. onClientSetup defers all its work through enqueueWork, so that
 * work runs on the main thread after the parallel setup phase.
 */
package com.oblelix.client;

import com.oblelix.client.model.ConnectedHouseGeometry;
import com.oblelix.client.renderer.CartographyHouseBlockEntityRenderer;
import com.oblelix.client.renderer.CompactBlockBlockEntityRenderer;
import com.oblelix.client.renderer.DismantlingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.DisposalHouseBlockEntityRenderer;
import com.oblelix.client.renderer.EnchantHouseBlockEntityRenderer;
import com.oblelix.client.renderer.ExperienceHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FamilyHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FarmingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FishingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FluidHouseBlockEntityRenderer;
import com.oblelix.client.renderer.FurnaceHouseBlockEntityRenderer;
import com.oblelix.client.renderer.GrindstoneHouseBlockEntityRenderer;
import com.oblelix.client.renderer.HopperHouseBlockEntityRenderer;
import com.oblelix.client.renderer.HouseCamouflageRenderer;
import com.oblelix.client.renderer.IronHouseBlockEntityRenderer;
import com.oblelix.client.renderer.LoggingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MachineHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MiningHouseBlockEntityRenderer;
import com.oblelix.client.renderer.MovingHouseBlockEntityRenderer;
import com.oblelix.client.renderer.OceanMonumentTraderRenderer;
import com.oblelix.client.renderer.PlacerHouseBlockEntityRenderer;
import com.oblelix.client.renderer.ShulkerHouseBlockEntityRenderer;
import com.oblelix.client.renderer.SpawnerHouseBlockEntityRenderer;
import com.oblelix.client.renderer.StructureTraderRenderer;
import com.oblelix.client.renderer.TradingTableBlockEntityRenderer;
import com.oblelix.client.screen.CompactBlockScreen;
import com.oblelix.client.screen.CompactBoxScreen;
import com.oblelix.client.screen.CostumeHouseScreen;
import com.oblelix.client.screen.FluidHouseScreen;
import com.oblelix.client.screen.HouseChestScreen;
import com.oblelix.client.screen.HouseLinkerNoSignalScreen;
import com.oblelix.client.screen.HouseLinkerScreen;
import com.oblelix.client.screen.ItemMemoryScreen;
import com.oblelix.client.screen.MachineHouseScreen;
import com.oblelix.client.screen.MiningHouseScreen;
import com.oblelix.client.screen.MovingBoxMaterialsScreen;
import com.oblelix.client.screen.MovingHouseScreen;
import com.oblelix.client.screen.MusicMemoryScreen;
import com.oblelix.client.screen.TradingHouseScreen;
import com.oblelix.client.screen.TradingTableWarehouseScreen;
import com.oblelix.client.screen.ObleLixScreen;
import com.oblelix.client.screen.VillagerInventoryScreen;
import com.oblelix.client.screen.WorkHouseScreen;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModEntityTypes;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * bus = MOD routes the lifecycle and registration events below to these handlers, and value =
 * Dist.CLIENT keeps the class from being loaded on a dedicated server, where the renderer and
 * screen classes it imports do not exist.
 */
@EventBusSubscriber(modid = "oblelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModEvents {
    /**
     * Fallback tint for the water house when the color handler has no level or position to sample
     * a biome from. It is a packed 0xRRGGBB value with no alpha byte, matching what the block
     * color handler returns.
     */
    private static final int PLAINS_WATER_COLOR = 0x3F76E4;

    /**
     * Atlas sprite location, resolved under textures/ in the oblelix namespace. If the file
     * is missing, the fluid renders with the missing-texture sprite.
     */
    private static final net.minecraft.resources.ResourceLocation LIQUID_EXPERIENCE_STILL =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("oblelix", "block/liquid_experience_still");
    /**
     * Flowing-fluid sprite, resolved the same way as the still sprite above. Both are handed to
     * the game through the fluid extension registered in onRegisterClientExtensions.
     */
    private static final net.minecraft.resources.ResourceLocation LIQUID_EXPERIENCE_FLOW =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("oblelix", "block/liquid_experience_flow");

    /**
     * Models registered here are baked even though no block state file points at them, so other
     * code can fetch them later under the same standalone location. Each paint variant adds four
     * models, one per connection shape. With three enum constants, for example, twelve models
     * would be requested.
     */
    @SubscribeEvent
    public static void onRegisterAdditionalModels(ModelEvent.RegisterAdditional event) {
        // The loop walks HousePaintVariant.values(), so adding a constant to that enum requests
        // four more model files here with no other change. Each of those files must exist, or that
        // model loads as the missing model.
        for (var paint : com.oblelix.block.HousePaintVariant.values()) {
            // Connection values 0 to 3 select the four shapes: full, left none, right none, and,
            // through the default branch for 3, both none.
            event.register(net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    connectedModelLocation(paint, 0)));
            event.register(net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    connectedModelLocation(paint, 1)));
            event.register(net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    connectedModelLocation(paint, 2)));
            event.register(net.minecraft.client.resources.model.ModelResourceLocation.standalone(
                    connectedModelLocation(paint, 3)));
        }
    }

    /**
     * Model files whose "loader" field is oblelix:connected_house are built by
     * ConnectedHouseGeometry.Loader. The id here and the id in those files must match exactly, or
     * those models fail to load.
     */
    @SubscribeEvent
    public static void onRegisterGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        // The same Loader.INSTANCE serves every model file that names this loader id, so one
        // loader object builds all connected house geometry.
        event.register(ResourceLocation.fromNamespaceAndPath("oblelix", "connected_house"),
                ConnectedHouseGeometry.Loader.INSTANCE);
    }

    /**
     * @param connection 0 full, 1 left none, 2 right none, anything else both none
     */
    private static net.minecraft.resources.ResourceLocation connectedModelLocation(
            com.oblelix.block.HousePaintVariant paint, int connection) {
        // Any value outside 0 to 2 maps to "_both_none", so an unexpected connection value never
        // throws and quietly picks the both-none shape. Example: connection 1 with serialized name
        // <name> gives oblelix:block/house_base_<name>_left_none.
        String suffix = switch (connection) {
            case 0 -> "_full";
            case 1 -> "_left_none";
            case 2 -> "_right_none";
            default -> "_both_none";
        };
        // fromNamespaceAndPath checks its path and throws on characters a resource location does
        // not allow. Every serialized paint name must therefore be a valid path piece, such as
        // lowercase letters, digits and underscores, or model registration fails during startup.
        return net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                "oblelix", "block/house_base_" + paint.getSerializedName() + suffix);
    }

    /**
     * A layer location only becomes bakeable into a ModelPart once its definition is registered.
     * Registering the layer location together with the factory that builds its mesh lets the
     * shulker house renderer bake SHELL_LAYER from its context. Baking a layer that was never
     * registered fails.
     */
    @SubscribeEvent
    public static void onRegisterLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(ShulkerHouseBlockEntityRenderer.SHELL_LAYER,
                ShulkerHouseBlockEntityRenderer::createShellLayer);
    }

    @SubscribeEvent
    public static void onRegisterClientExtensions(RegisterClientExtensionsEvent event) {
        // One anonymous extension object supplies the sprites and tint for LIQUID_EXPERIENCE_TYPE.
        // Every fluid built on that type, still and flowing alike, draws with these values.
        event.registerFluidType(new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture() {
                return LIQUID_EXPERIENCE_STILL;
            }

            @Override
            public ResourceLocation getFlowingTexture() {
                return LIQUID_EXPERIENCE_FLOW;
            }

            // The tint is ARGB. Alpha 0xDF is 223 of 255, about 87 percent opacity, and RGB FFFFFF
            // multiplies the sprite colors by one, leaving them unchanged. The partial alpha only
            // blends with what lies behind it because both liquid experience fluids are put in the
            // translucent layer in onClientSetup.
            @Override
            public int getTintColor() {
                return 0xDFFFFFFF;
            }
        }, ModFluids.LIQUID_EXPERIENCE_TYPE.get());
    }

    /**
     * Each entry tells the client which screen class to build when the server opens a menu of that
     * type. A menu type left out of this list has no screen on the client. register is generic
     * over the menu class, so the compiler rejects pairing a menu type with a screen whose
     * constructor expects a different menu class. Many types can share one screen, as long as
     * their menus share that class.
     */
    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // VILLAGER_HOUSE is the only menu type here that opens ObleLixScreen.
        event.register(ModMenus.VILLAGER_HOUSE.get(), ObleLixScreen::new);
        event.register(ModMenus.VILLAGER_INVENTORY.get(), VillagerInventoryScreen::new);
        event.register(ModMenus.MINING_HOUSE.get(), MiningHouseScreen::new);
        // Iron, farming, shulker and logging houses share WorkHouseScreen, so any change to that
        // screen shows up in all four.
        event.register(ModMenus.IRON_HOUSE.get(), WorkHouseScreen::new);
        event.register(ModMenus.FARMING_HOUSE.get(), WorkHouseScreen::new);
        event.register(ModMenus.SHULKER_HOUSE.get(), WorkHouseScreen::new);
        event.register(ModMenus.LOGGING_HOUSE.get(), WorkHouseScreen::new);
        // Water and lava houses share FluidHouseScreen, just as their block entities share
        // FluidHouseBlockEntityRenderer below.
        event.register(ModMenus.WATER_HOUSE.get(), FluidHouseScreen::new);
        event.register(ModMenus.LAVA_HOUSE.get(), FluidHouseScreen::new);
        // MachineHouseScreen is the shared screen for most house menus from here on. Only types
        // with a dedicated screen class, such as the costume, moving, trading and linker menus,
        // are pointed elsewhere.
        event.register(ModMenus.SPAWNER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.FEEDING_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.FAMILY_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.FROG_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.WOOL_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.PIGLIN_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.FURNACE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.PLACER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.BREAKER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CURE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CRAFT_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.DISMANTLING_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.ELEVATOR_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.TELEPORTER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CHUNK_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.EXPERIENCE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.ENCHANT_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.GRINDSTONE_HOUSE.get(), MachineHouseScreen::new);
        // COSTUME_HOUSE gets its own screen, while its block entity still uses the shared
        // MachineHouseBlockEntityRenderer in onClientSetup.
        event.register(ModMenus.COSTUME_HOUSE.get(), CostumeHouseScreen::new);
        event.register(ModMenus.BEEHIVE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CHICKEN_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.FISHING_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.MULTI_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.DISPOSAL_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.COLLECTION_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.ENDER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.DJ_HOUSE.get(), MachineHouseScreen::new);
        // MUSIC_PLAYER has a menu screen here but no render layer or block entity renderer entry
        // in this class.
        event.register(ModMenus.MUSIC_PLAYER.get(), MachineHouseScreen::new);
        event.register(ModMenus.SPEAKER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.SKELETON_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.PILLAGER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.GHAST_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CREEPER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.OBSERVER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.CAT_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.BLAZE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.BREEZE_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.WITCH_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.HOPPER_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.COMPACT_HOUSE.get(), MachineHouseScreen::new);
        event.register(ModMenus.COMPACT_STORAGE_HOUSE.get(), MachineHouseScreen::new);
        // The moving house has two menus with separate screens, one for the house itself and one
        // for the materials of the moving box.
        event.register(ModMenus.MOVING_HOUSE.get(), MovingHouseScreen::new);
        event.register(ModMenus.MOVING_BOX_MATERIALS.get(), MovingBoxMaterialsScreen::new);
        event.register(ModMenus.SNIFFER_HOUSE.get(), MachineHouseScreen::new);
        // TRADING_TABLE opens the shared machine screen, while TRADING_TABLE_WAREHOUSE and
        // TRADING_HOUSE each have a dedicated screen.
        event.register(ModMenus.TRADING_TABLE.get(), MachineHouseScreen::new);
        event.register(ModMenus.TRADING_TABLE_WAREHOUSE.get(), TradingTableWarehouseScreen::new);
        event.register(ModMenus.TRADING_HOUSE.get(), TradingHouseScreen::new);
        event.register(ModMenus.ITEM_MEMORY.get(), ItemMemoryScreen::new);
        event.register(ModMenus.MUSIC_MEMORY.get(), MusicMemoryScreen::new);
        // The house linker has two menu types, each with its own screen. Which of the two the
        // server opens is decided outside this class.
        event.register(ModMenus.HOUSE_LINKER.get(), HouseLinkerScreen::new);
        event.register(ModMenus.HOUSE_LINKER_NO_SIGNAL.get(), HouseLinkerNoSignalScreen::new);
        event.register(ModMenus.HOUSE_CHEST.get(), HouseChestScreen::new);
        event.register(ModMenus.COMPACT_BOX.get(), CompactBoxScreen::new);
        event.register(ModMenus.COMPACT_BLOCK.get(), CompactBlockScreen::new);
    }

    /**
     * FMLClientSetupEvent is dispatched while other mods also run their setup, possibly on other
     * threads. The vanilla registration maps touched here are not guarded for concurrent access,
     * so all the work goes into one enqueueWork lambda that runs on the main thread afterward.
     */
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // The steps in this lambda don't depend on each other, so reordering them changes nothing.
        // A registry object that is still unresolved would throw at its get() call, which is why
        // they run here rather than in a static initializer.
        event.enqueueWork(() -> {
            // Gives the compact box item a property oblelix:registered, which is 1.0 when
            // CompactBoxItem.isRegistered holds and 0.0 otherwise. Item model overrides match it
            // with a threshold: a predicate of 1 selects the registered model, and anything lower
            // falls back to the base model.
            ItemProperties.register(ModItems.COMPACT_BOX.get(),
                    ResourceLocation.fromNamespaceAndPath("oblelix", "registered"),
                    (stack, level, entity, seed) -> CompactBoxItem.isRegistered(stack) ? 1.0F : 0.0F);
            // Render layers are looked up per Fluid, so the source fluid and its flowing
            // counterpart each need their own translucent entry. Without it the 0xDF alpha of the
            // tint would not blend.
            ItemBlockRenderTypes.setRenderLayer(ModFluids.LIQUID_EXPERIENCE.get(), RenderType.translucent());
            ItemBlockRenderTypes.setRenderLayer(ModFluids.FLOWING_LIQUID_EXPERIENCE.get(), RenderType.translucent());
            // ThrownItemRenderer draws the entity as a flat camera-facing item sprite. Its type
            // bound requires the entity class to supply an item, so this line only compiles if
            // MYSTERIOUS_EGG's entity does.
            EntityRenderers.register(ModEntityTypes.MYSTERIOUS_EGG.get(), ThrownItemRenderer::new);
            // Six structure traders share StructureTraderRenderer and differ only in the string
            // key passed to its constructor: nether, end, ancient_city, trial_chamber, contraption
            // and mineshaft. How that key is used is decided inside the renderer.
            EntityRenderers.register(ModEntityTypes.NETHER_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "nether"));
            EntityRenderers.register(ModEntityTypes.END_CITY_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "end"));
            EntityRenderers.register(ModEntityTypes.ANCIENT_CITY_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "ancient_city"));
            // OCEAN_MONUMENT_TRADER is the one trader with its own renderer class rather than a
            // keyed StructureTraderRenderer.
            EntityRenderers.register(ModEntityTypes.OCEAN_MONUMENT_TRADER.get(),
                    OceanMonumentTraderRenderer::new);
            EntityRenderers.register(ModEntityTypes.TRIAL_CHAMBER_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "trial_chamber"));
            EntityRenderers.register(ModEntityTypes.CONTRAPTION_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "contraption"));
            EntityRenderers.register(ModEntityTypes.MINESHAFT_TRADER.get(),
                    context -> new StructureTraderRenderer(context, "mineshaft"));
            // Cutout drops fully transparent texels without depth sorting, so gaps in house
            // textures show what lies behind them. A block with no entry here is drawn in the
            // solid layer, where those texels would render opaque. The list runs through the wood,
            // mushroom, dyed and stone house variants, then the working houses.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MINING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.OAK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BIRCH_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.DARK_OAK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPRUCE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.JUNGLE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ACACIA_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MANGROVE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CHERRY_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CRIMSON_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WARPED_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BAMBOO_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_MUSHROOM_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BROWN_MUSHROOM_HOUSE.get(), RenderType.cutout());
            // Dyed house variants follow, one cutout entry per color block.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WHITE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIGHT_GRAY_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GRAY_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLACK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BROWN_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.RED_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ORANGE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.YELLOW_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIME_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GREEN_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CYAN_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LIGHT_BLUE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLUE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PURPLE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MAGENTA_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PINK_HOUSE.get(), RenderType.cutout());
            // Stone-type house variants follow.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.NETHER_BRICK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ANDESITE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.DIORITE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GRANITE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.STONE_BRICK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SANDSTONE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BRICK_HOUSE.get(), RenderType.cutout());
            // From here on the working houses are listed, roughly in the same order as their menu
            // screens above.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.IRON_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FARMING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SHULKER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LOGGING_HOUSE.get(), RenderType.cutout());
            // Water and lava houses use cutout here, as the other houses do.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WATER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LAVA_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPAWNER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FEEDING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FAMILY_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FROG_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WOOL_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PIGLIN_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FURNACE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PLACER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BREAKER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CURE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CRAFT_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.DISMANTLING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ELEVATOR_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.TELEPORTER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CHUNK_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.EXPERIENCE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ENCHANT_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GRINDSTONE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.COSTUME_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BEEHIVE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CHICKEN_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.FISHING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MULTI_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.DISPOSAL_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.COLLECTION_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.ENDER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.DJ_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SPEAKER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SKELETON_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.PILLAGER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GHAST_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CREEPER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.OBSERVER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.CAT_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BLAZE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.BREEZE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.WITCH_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.HOPPER_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.COMPACT_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.COMPACT_STORAGE_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.MOVING_HOUSE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.SNIFFER_HOUSE.get(), RenderType.cutout());
            // The trading table and trading house close the list. COMPACT_BLOCK gets a block
            // entity renderer and a screen in this class but no render layer entry.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.TRADING_TABLE.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.TRADING_HOUSE.get(), RenderType.cutout());

            // The provider ignores its context and returns a lambda renderer that forwards to
            // HouseCamouflageRenderer.render, dropping partialTick and packedOverlay. This works
            // because BlockEntityRenderer has a single abstract method. In this method only the
            // OAK_HOUSE block entity type is given the camouflage renderer.
            BlockEntityRenderers.register(ModBlockEntities.OAK_HOUSE.get(), context -> (house, partialTick, poseStack,
                    bufferSource, packedLight, packedOverlay) -> HouseCamouflageRenderer.render(house, poseStack, bufferSource, packedLight));
            BlockEntityRenderers.register(ModBlockEntities.MINING_HOUSE.get(),
                    MiningHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.IRON_HOUSE.get(),
                    IronHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FARMING_HOUSE.get(),
                    FarmingHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SHULKER_HOUSE.get(),
                    ShulkerHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.LOGGING_HOUSE.get(),
                    LoggingHouseBlockEntityRenderer::new);
            // Water and lava houses share one renderer class. Each registration still gets its own
            // renderer instance, because the provider runs once per block entity type.
            BlockEntityRenderers.register(ModBlockEntities.WATER_HOUSE.get(),
                    FluidHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.LAVA_HOUSE.get(),
                    FluidHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SPAWNER_HOUSE.get(),
                    SpawnerHouseBlockEntityRenderer::new);
            // MachineHouseBlockEntityRenderer is the shared fallback for every house below without
            // a dedicated renderer class. Swapping one entry to a dedicated class changes only
            // that block entity type.
            BlockEntityRenderers.register(ModBlockEntities.FEEDING_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FAMILY_HOUSE.get(),
                    FamilyHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FROG_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.WOOL_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.PIGLIN_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            // Furnace, placer, dismantling, experience, enchant, grindstone, fishing, disposal and
            // hopper houses each get a dedicated renderer class. The rest of the working houses
            // use the shared machine renderer.
            BlockEntityRenderers.register(ModBlockEntities.FURNACE_HOUSE.get(),
                    FurnaceHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.PLACER_HOUSE.get(),
                    PlacerHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BREAKER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CURE_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CRAFT_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.DISMANTLING_HOUSE.get(),
                    DismantlingHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.ELEVATOR_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.TELEPORTER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CHUNK_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.EXPERIENCE_HOUSE.get(),
                    ExperienceHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.ENCHANT_HOUSE.get(),
                    EnchantHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.GRINDSTONE_HOUSE.get(),
                    GrindstoneHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.COSTUME_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BEEHIVE_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CHICKEN_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.FISHING_HOUSE.get(),
                    FishingHouseBlockEntityRenderer::new);
            // MULTI_HOUSE is drawn by CartographyHouseBlockEntityRenderer, the only entry whose
            // renderer class name does not match its block entity name.
            BlockEntityRenderers.register(ModBlockEntities.MULTI_HOUSE.get(),
                    CartographyHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.DISPOSAL_HOUSE.get(),
                    DisposalHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.COLLECTION_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.ENDER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.DJ_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SPEAKER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SKELETON_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.PILLAGER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.GHAST_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CREEPER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.OBSERVER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.CAT_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BLAZE_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.BREEZE_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.WITCH_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.HOPPER_HOUSE.get(),
                    HopperHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.COMPACT_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.COMPACT_STORAGE_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.MOVING_HOUSE.get(),
                    MovingHouseBlockEntityRenderer::new);
            // COMPACT_BLOCK is the one non-house block entity given a dedicated renderer here.
            BlockEntityRenderers.register(ModBlockEntities.COMPACT_BLOCK.get(),
                    CompactBlockBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.SNIFFER_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
            // TRADING_TABLE has its own renderer, while TRADING_HOUSE below falls back to the
            // shared machine renderer.
            BlockEntityRenderers.register(ModBlockEntities.TRADING_TABLE.get(),
                    TradingTableBlockEntityRenderer::new);
            BlockEntityRenderers.register(ModBlockEntities.TRADING_HOUSE.get(),
                    MachineHouseBlockEntityRenderer::new);
        });
    }

    /**
     * The handler is attached only to WATER_HOUSE, so no other block reaches it. The game calls it
     * for quads that carry a tint index, and the returned 0xRRGGBB value multiplies the texture
     * color. Quads with tint index 0 take the water color, and any other index gets white, which
     * leaves the texture unchanged.
     */
    @SubscribeEvent
    public static void onRegisterBlockColors(RegisterColorHandlersEvent.Block event) {
        event.register((state, level, pos, tintIndex) -> {
            // Example: a face marked tintindex 1 in the model gets 0xFFFFFF and keeps its own
            // texture colors. A face marked 0 is recolored by the biome water.
            if (tintIndex != 0) {
                return 0xFFFFFF;
            }
            // With a level and position, getAverageWaterColor blends the water colors of nearby
            // biomes, so a water house at a swamp border shifts gradually. When either is null
            // there is no biome to read, so the fixed plains color is used.
            return level != null && pos != null
                    ? BiomeColors.getAverageWaterColor(level, pos)
                    : PLAINS_WATER_COLOR;
        }, ModBlocks.WATER_HOUSE.get());
    }

    /**
     * The private constructor keeps the class from being instantiated. All handlers are static and
     * are found through the class-level annotation, so no instance is ever needed.
     */
    private ClientModEvents() {
    }
}
