package com.oblelix;

import com.oblelix.block.CompactBlockBlock;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.blockentity.CreeperHouseBlockEntity;
import com.oblelix.compat.create.CreateContraptionTraderBridge;
import com.oblelix.config.ClientConfig;
import com.oblelix.config.CommonConfig;
import com.oblelix.enchantment.LinkagePlayerData;
import com.oblelix.enchantment.LinkageTargets;
import com.oblelix.network.DjPlaybackControlPacket;
import com.oblelix.network.MovingHouseFileUploadPacket;
import com.oblelix.network.MusicPlayerControlPacket;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModBlocks;
import com.oblelix.registry.ModChunkTickets;
import com.oblelix.registry.ModCreativeTabs;
import com.oblelix.registry.ModEnchantments;
import com.oblelix.registry.ModEntityTypes;
import com.oblelix.registry.ModFluids;
import com.oblelix.registry.ModItems;
import com.oblelix.registry.ModMenus;
import com.oblelix.registry.ModNetworking;
import com.oblelix.registry.ModParticles;
import com.oblelix.registry.ModRecipes;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. It joins the parts nothing else starts: the deferred registers, the two
 * configs, the payloads, the chunk ticket controller, the block capabilities, the server hooks
 * of the DJ, music player and moving house uploads, Linkage mining, Create's hand crank, the
 * compact block's front clicks and the creeper house's fall protection.
 * Classes marked @EventBusSubscriber join themselves.
 */
@Mod("oblelix")
public class ObleLixMod {
    public static final String MOD_ID = "oblelix";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /** Set while Linkage mining breaks its extra blocks. */
    private static boolean linkageBreaking;

    public ObleLixMod(IEventBus modEventBus, ModContainer container) {
        // ModFluids adds its liquid block to ModBlocks.BLOCKS while it initialises, so it is
        // touched before the block register is bound and the block event fires.
        ModFluids.register(modEventBus);
        ModBlocks.register(modEventBus);
        ModItems.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModEntityTypes.register(modEventBus);
        ModMenus.register(modEventBus);
        ModRecipes.register(modEventBus);
        ModParticles.register(modEventBus);
        ModCreativeTabs.register(modEventBus);

        container.registerConfig(ModConfig.Type.COMMON, CommonConfig.SPEC);
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);

        modEventBus.addListener(ModNetworking::register);
        modEventBus.addListener(ModChunkTickets::register);
        modEventBus.addListener(ObleLixMod::registerCapabilities);

        NeoForge.EVENT_BUS.addListener(ObleLixMod::onServerTick);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onPlayerTick);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onPlayerLoggedOut);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onBlockBreak);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onRightClickBlock);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onLeftClickBlock);
        NeoForge.EVENT_BUS.addListener(ObleLixMod::onLivingFall);
    }

    /**
     * Exposes the handlers the block entities build themselves. Houses not listed here are reached
     * through their Container (WorldlyContainer) only. The grindstone house neither spends nor saves
     * liquid experience, so it offers no tank.
     */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.COMPACT_BLOCK.get(), (be, side) -> be.getItemHandler());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.COMPACT_HOUSE.get(), (be, side) -> be.getItemHandler());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.CRAFT_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.MINING_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.IRON_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.FARMING_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.SHULKER_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.LOGGING_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.WATER_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.LAVA_HOUSE.get(), (be, side) -> be.getItemHandler(side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.ENDER_HOUSE.get(), (be, side) -> be.getItemHandler(side));

        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.WATER_HOUSE.get(), (be, side) -> be.getFluidHandler());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.LAVA_HOUSE.get(), (be, side) -> be.getFluidHandler());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.ENDER_HOUSE.get(), (be, side) -> be.getFluidHandler(side));

        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.ENCHANT_HOUSE.get(), (be, side) -> be.getLiquidExperienceHandler());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, ModBlockEntities.EXPERIENCE_HOUSE.get(), (be, side) -> be.getLiquidExperienceHandler());
    }

    private static void onServerTick(ServerTickEvent.Post event) {
        DjPlaybackControlPacket.handleServerTick(event.getServer());
    }

    private static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DjPlaybackControlPacket.handlePlayerTick(player);
            MusicPlayerControlPacket.handlePlayerTick(player);
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        MusicPlayerControlPacket.forgetPlayer(event.getEntity().getUUID());
        MovingHouseFileUploadPacket.forgetPlayer(event.getEntity().getUUID());
    }

    /**
     * Linkage mining: while linkage is active and the tool holds Linkage, the blocks LinkageTargets
     * lists for the player's mode and face are broken too, each as the player's own break (so each
     * fires this event again, which the flag ignores).
     */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (linkageBreaking || !(event.getPlayer() instanceof ServerPlayer player) || !LinkagePlayerData.isActive(player)
                || ModEnchantments.getLevel(player.getMainHandItem(), ModEnchantments.LINKAGE) <= 0) {
            return;
        }
        linkageBreaking = true;
        try {
            for (BlockPos pos : LinkageTargets.collect(player.level(), player, event.getPos(), event.getState(),
                    LinkagePlayerData.getMiningFace(player), LinkagePlayerData.getMode(player))) {
                if (!pos.equals(event.getPos())) {
                    player.gameMode.destroyBlock(pos);
                }
            }
        } finally {
            linkageBreaking = false;
        }
    }

    /**
     * Every server-side right-click on a block reaches the bridge while Create is loaded; the bridge
     * itself checks for its hand crank. A compact block's front takes the click even from a sneaking
     * player holding an item, which stores the whole held stack.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (ModList.get().isLoaded("create") && event.getLevel() instanceof ServerLevel level) {
            CreateContraptionTraderBridge.onUse(level, event.getPos(), event.getEntity());
        }
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (state.getBlock() instanceof CompactBlockBlock && CompactBlockBlock.isFront(state, event.getFace())) {
            event.setUseBlock(TriState.TRUE);
        }
    }

    /**
     * A left click on the inner area of a compact block's front takes stored items out instead of
     * breaking the block: one item, or a stack when sneaking.
     */
    private static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START && state.getBlock() instanceof CompactBlockBlock
                && event.getEntity().pick(event.getEntity().blockInteractionRange(), 1.0F, false) instanceof BlockHitResult hit
                && CompactBlockBlock.isFrontExtractionArea(state, event.getPos(), hit)) {
            event.setCanceled(true);
            if (!event.getLevel().isClientSide && event.getLevel().getBlockEntity(event.getPos()) instanceof CompactBlockBlockEntity storage) {
                CompactBlockBlock.extractToPlayer(storage, event.getEntity(),
                        event.getEntity().isShiftKeyDown() ? storage.getStoredItem().getMaxStackSize() : 1);
            }
        }
    }

    /** A creeper house blast with damage off leaves the entities it threw safe from falls until the stored time. */
    private static void onLivingFall(LivingFallEvent event) {
        CompoundTag data = event.getEntity().getPersistentData();
        if (data.contains(CreeperHouseBlockEntity.FALL_PROTECTION_UNTIL_TAG)
                && data.getLong(CreeperHouseBlockEntity.FALL_PROTECTION_UNTIL_TAG) >= event.getEntity().level().getGameTime()) {
            event.setCanceled(true);
        }
    }
}
