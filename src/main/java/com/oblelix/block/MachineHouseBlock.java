/*
 * Defines one block class shared by every machine house, with a MachineHouseType enum value
 * choosing how each instance behaves. The type picks the block entity to create and the server
 * ticker to attach, and most tickers are wrapped so they stop while a house is manually stopped,
 * paused by redstone, or driven by an adjacent multi house. Player clicks go through a fixed chain
 * of handlers (moving box, painting, coordinate memory, item transfer, then the house menu).
 * Redstone input and output are handled by type: disposal, DJ and ender houses react to input, and
 * ender and observer houses emit signals. Removing the block drops stored items and experience and
 * clears links before the block entity is removed.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.AbstractMachineHouseBlockEntity;
import com.oblelix.blockentity.BeehiveHouseBlockEntity;
import com.oblelix.blockentity.BlazeHouseBlockEntity;
import com.oblelix.blockentity.BreakerHouseBlockEntity;
import com.oblelix.blockentity.BreezeHouseBlockEntity;
import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.CatHouseBlockEntity;
import com.oblelix.blockentity.ChickenHouseBlockEntity;
import com.oblelix.blockentity.ChunkHouseBlockEntity;
import com.oblelix.blockentity.CollectionHouseBlockEntity;
import com.oblelix.blockentity.CompactHouseBlockEntity;
import com.oblelix.blockentity.CompactStorageHouseBlockEntity;
import com.oblelix.blockentity.CostumeHouseBlockEntity;
import com.oblelix.blockentity.CraftHouseBlockEntity;
import com.oblelix.blockentity.CreeperHouseBlockEntity;
import com.oblelix.blockentity.CureHouseBlockEntity;
import com.oblelix.blockentity.DismantlingHouseBlockEntity;
import com.oblelix.blockentity.DisposalHouseBlockEntity;
import com.oblelix.blockentity.DjHouseBlockEntity;
import com.oblelix.blockentity.ElevatorHouseBlockEntity;
import com.oblelix.blockentity.EnchantHouseBlockEntity;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.ExperienceHouseBlockEntity;
import com.oblelix.blockentity.FamilyHouseBlockEntity;
import com.oblelix.blockentity.FeedingHouseBlockEntity;
import com.oblelix.blockentity.FishingHouseBlockEntity;
import com.oblelix.blockentity.FrogHouseBlockEntity;
import com.oblelix.blockentity.FurnaceHouseBlockEntity;
import com.oblelix.blockentity.GhastHouseBlockEntity;
import com.oblelix.blockentity.GrindstoneHouseBlockEntity;
import com.oblelix.blockentity.HopperHouseBlockEntity;
import com.oblelix.blockentity.MachineHouseType;
import com.oblelix.blockentity.MovingHouseBlockEntity;
import com.oblelix.blockentity.ObserverHouseBlockEntity;
import com.oblelix.blockentity.PiglinHouseBlockEntity;
import com.oblelix.blockentity.PillagerHouseBlockEntity;
import com.oblelix.blockentity.PlacerHouseBlockEntity;
import com.oblelix.blockentity.ProjectileHouseBlockEntity;
import com.oblelix.blockentity.SkeletonHouseBlockEntity;
import com.oblelix.blockentity.SnifferHouseBlockEntity;
import com.oblelix.blockentity.SpawnerHouseBlockEntity;
import com.oblelix.blockentity.SpeakerHouseBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.blockentity.TradingHouseBlockEntity;
import com.oblelix.blockentity.TradingTableBlockEntity;
import com.oblelix.blockentity.ObleLixTransferTarget;
import com.oblelix.blockentity.WitchHouseBlockEntity;
import com.oblelix.blockentity.WoolHouseBlockEntity;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.util.MultiHouseActions;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class MachineHouseBlock extends BaseEntityBlock {
    /**
     * Horizontal front of the house. Placement sets it to face the player, and rotate and mirror
     * keep it up to date.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Defaults to true in the constructor. This class never changes it.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /**
     * Output side for hopper houses. Unlike FACING it may point up or down. It is part of every
     * house's state, but only hopper placement sets it.
     */
    public static final DirectionProperty OUTPUT = DirectionProperty.create("output");
    /**
     * Set only by hopper placement, when a side face was clicked while the player looked up.
     */
    public static final BooleanProperty INPUT_BELOW = BooleanProperty.create("input_below");

    /**
     * Fixed at construction. Every switch and type check below reads it to choose the behaviour
     * for this block instance.
     */
    private final MachineHouseType houseType;

    /**
     * The unit codec always decodes to this same instance, so the block carries no codec fields of
     * its own.
     */
    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    /**
     * OUTPUT and INPUT_BELOW are not set here, so they keep whatever value the state definition
     * picks by default until a hopper house is placed.
     */
    public MachineHouseBlock(BlockBehaviour.Properties properties, MachineHouseType houseType) {
        super(properties);
        this.houseType = houseType;
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(OPEN, true)
                .setValue(HousePainting.PAINT, HousePaintVariant.OAK)
                .setValue(HousePainting.CAMOUFLAGED, false));
    }

    /**
     * While a moving house is busy placing, the break progress is zero, so no player can mine it
     * until placement finishes. In every other case the normal hardness-based progress applies.
     */
    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof MovingHouseBlockEntity movingMachine && movingMachine.isPlacementBusy()) {
            return 0.0F;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    /**
     * The switch expression covers every MachineHouseType constant and has no default branch, so
     * any new constant needs a case here before the code compiles. Note that MULTI creates a
     * CartographyHouseBlockEntity.
     */
    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return switch (houseType) {
            case SPAWNER -> new SpawnerHouseBlockEntity(pos, state);
            case FEEDING -> new FeedingHouseBlockEntity(pos, state);
            case FAMILY -> new FamilyHouseBlockEntity(pos, state);
            case FROG -> new FrogHouseBlockEntity(pos, state);
            case WOOL -> new WoolHouseBlockEntity(pos, state);
            case PIGLIN -> new PiglinHouseBlockEntity(pos, state);
            case FURNACE -> new FurnaceHouseBlockEntity(pos, state);
            case PLACER -> new PlacerHouseBlockEntity(pos, state);
            case BREAKER -> new BreakerHouseBlockEntity(pos, state);
            case CURE -> new CureHouseBlockEntity(pos, state);
            case CRAFT -> new CraftHouseBlockEntity(pos, state);
            case DISMANTLING -> new DismantlingHouseBlockEntity(pos, state);
            case ELEVATOR -> new ElevatorHouseBlockEntity(pos, state);
            case TELEPORTER -> new TeleporterHouseBlockEntity(pos, state);
            case CHUNK -> new ChunkHouseBlockEntity(pos, state);
            case EXPERIENCE -> new ExperienceHouseBlockEntity(pos, state);
            case ENCHANT -> new EnchantHouseBlockEntity(pos, state);
            case GRINDSTONE -> new GrindstoneHouseBlockEntity(pos, state);
            case BEEHIVE -> new BeehiveHouseBlockEntity(pos, state);
            case CHICKEN -> new ChickenHouseBlockEntity(pos, state);
            case FISHING -> new FishingHouseBlockEntity(pos, state);
            case MULTI -> new CartographyHouseBlockEntity(pos, state);
            case DISPOSAL -> new DisposalHouseBlockEntity(pos, state);
            case COLLECTION -> new CollectionHouseBlockEntity(pos, state);
            case ENDER -> new EnderHouseBlockEntity(pos, state);
            case DJ -> new DjHouseBlockEntity(pos, state);
            case SPEAKER -> new SpeakerHouseBlockEntity(pos, state);
            case SKELETON -> new SkeletonHouseBlockEntity(pos, state);
            case PILLAGER -> new PillagerHouseBlockEntity(pos, state);
            case GHAST -> new GhastHouseBlockEntity(pos, state);
            case CREEPER -> new CreeperHouseBlockEntity(pos, state);
            case OBSERVER -> new ObserverHouseBlockEntity(pos, state);
            case CAT -> new CatHouseBlockEntity(pos, state);
            case BLAZE -> new BlazeHouseBlockEntity(pos, state);
            case BREEZE -> new BreezeHouseBlockEntity(pos, state);
            case WITCH -> new WitchHouseBlockEntity(pos, state);
            case HOPPER -> new HopperHouseBlockEntity(pos, state);
            case COMPACT -> new CompactHouseBlockEntity(pos, state);
            case COMPACT_STORAGE -> new CompactStorageHouseBlockEntity(pos, state);
            case MOVING -> new MovingHouseBlockEntity(pos, state);
            case SNIFFER -> new SnifferHouseBlockEntity(pos, state);
            case TRADING_TABLE -> new TradingTableBlockEntity(pos, state);
            case TRADING_HOUSE -> new TradingHouseBlockEntity(pos, state);
            case COSTUME -> new CostumeHouseBlockEntity(pos, state);
        };
    }

    /**
     * On the client only the sniffer house ticks, through its clientTick. All other types return
     * null there. On the server each type is matched to its registered block entity type.
     * createTickerHelper returns null when the requested type differs from that registered type,
     * and the wrapper passes that null through. ELEVATOR, COMPACT and COSTUME return null, so
     * those houses never tick on the server.
     */
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) {
            if (houseType == MachineHouseType.SNIFFER) {
                return createTickerHelper(type, ModBlockEntities.SNIFFER_HOUSE.get(),
                        (tickLevel, tickPos, tickState, blockEntity) ->
                                SnifferHouseBlockEntity.clientTick(tickLevel, tickPos, tickState, blockEntity));
            }
            return null;
        }
        return switch (houseType) {
            case SPAWNER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.SPAWNER_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            SpawnerHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case FEEDING -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.FEEDING_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            FeedingHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case FAMILY -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.FAMILY_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            FamilyHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case FROG -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.FROG_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            FrogHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case WOOL -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.WOOL_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            WoolHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case PIGLIN -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.PIGLIN_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            PiglinHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case FURNACE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.FURNACE_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            FurnaceHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case PLACER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.PLACER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    PlacerHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case BREAKER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.BREAKER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    BreakerHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CURE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CURE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CureHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CRAFT -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CRAFT_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CraftHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case DISMANTLING -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.DISMANTLING_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    DismantlingHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            // The elevator house gets no server ticker at all.
            case ELEVATOR -> null;
            case TELEPORTER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.TELEPORTER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    TeleporterHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CHUNK -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CHUNK_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ChunkHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case EXPERIENCE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.EXPERIENCE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ExperienceHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case ENCHANT -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.ENCHANT_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    EnchantHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case GRINDSTONE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.GRINDSTONE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    GrindstoneHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case BEEHIVE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.BEEHIVE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    BeehiveHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CHICKEN -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CHICKEN_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ChickenHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case FISHING -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.FISHING_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    FishingHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case MULTI -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.MULTI_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CartographyHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case DISPOSAL -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.DISPOSAL_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    DisposalHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case COLLECTION -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.COLLECTION_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CollectionHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case ENDER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.ENDER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    EnderHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case DJ -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.DJ_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    DjHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case SPEAKER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.SPEAKER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    SpeakerHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            // Skeleton, ghast and witch houses share the projectile tick, so their block entities
            // must be ProjectileHouseBlockEntity subclasses or this does not compile.
            case SKELETON -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.SKELETON_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ProjectileHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case PILLAGER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.PILLAGER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    PillagerHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case GHAST -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.GHAST_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ProjectileHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CREEPER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CREEPER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CreeperHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case OBSERVER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.OBSERVER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ObserverHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case CAT -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.CAT_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    CatHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case BLAZE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.BLAZE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    BlazeHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case BREEZE -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.BREEZE_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    BreezeHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case WITCH -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.WITCH_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    ProjectileHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            case HOPPER -> skipWhenControlledByMulti(createTickerHelper(type, ModBlockEntities.HOPPER_HOUSE.get(), (tickLevel, tickPos, tickState, blockEntity) ->
                    HopperHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)));
            // The compact house has no server ticker, unlike COMPACT_STORAGE below.
            case COMPACT -> null;
            case COMPACT_STORAGE -> skipWhenControlledByMulti(createTickerHelper(
                    type,
                    ModBlockEntities.COMPACT_STORAGE_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            CompactStorageHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)
            ));
            case MOVING -> skipWhenControlledByMulti(createTickerHelper(
                    type,
                    ModBlockEntities.MOVING_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            MovingHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)
            ));
            case SNIFFER -> skipWhenControlledByMulti(createTickerHelper(
                    type,
                    ModBlockEntities.SNIFFER_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            SnifferHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)
            ));
            case TRADING_TABLE -> skipWhenControlledByMulti(createTickerHelper(
                    type,
                    ModBlockEntities.TRADING_TABLE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            TradingTableBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)
            ));
            case TRADING_HOUSE -> skipWhenControlledByMulti(createTickerHelper(
                    type,
                    ModBlockEntities.TRADING_HOUSE.get(),
                    (tickLevel, tickPos, tickState, blockEntity) ->
                            TradingHouseBlockEntity.tick(tickLevel, tickPos, tickState, blockEntity)
            ));
            // The costume house has no server ticker, so it acts only through interaction.
            case COSTUME -> null;
        };
    }

    // Wraps a ticker so it is skipped while paused by redstone or driven by an adjacent multi house.
    @Nullable
    private static <T extends BlockEntity> BlockEntityTicker<T> skipWhenControlledByMulti(@Nullable BlockEntityTicker<T> ticker) {
        // If createTickerHelper found a type mismatch, the result stays null so the game does not
        // schedule a ticker.
        if (ticker == null) {
            return null;
        }
        return (level, pos, state, blockEntity) -> {
            // The manual stop and the redstone pause are checked before multi control. The redstone
            // pause only applies to houses that opt in through pausesOnRedstoneSignal, and any
            // neighbour signal strength above zero counts.
            if (blockEntity instanceof AbstractMachineHouseBlockEntity machine
                    && (machine.isManuallyStopped() || machine.pausesOnRedstoneSignal() && level.hasNeighborSignal(pos))) {
                return;
            }
            // When an adjacent multi house controls this block entity, the house's own tick is
            // skipped, so its work is not done twice in one game tick.
            if (MultiHouseActions.isControlledByAdjacentMulti(blockEntity)) {
                return;
            }
            ticker.tick(level, pos, state, blockEntity);
        };
    }

    /**
     * Runs the shared handler and maps its result onto the item-use result type. PASS and any
     * result not listed become PASS_TO_DEFAULT_BLOCK_INTERACTION, which lets the game continue to
     * its no-item interaction path.
     */
    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        return switch (useLegacy(state, level, pos, player, hand, hit)) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            // CONSUME_PARTIAL has no matching item result, so it is treated like CONSUME.
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    /**
     * An empty-handed click always reports the main hand.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useLegacy(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * The handlers are tried in a fixed order, and the first result other than PASS ends the
     * chain. The moving box and painting steps run on both client and server. After that the
     * client returns SUCCESS, so coordinate memory, item transfer and menu opening happen only on
     * the server. For example, a click while holding a paint item that tryPaint accepts never
     * reaches the menu.
     */
    private InteractionResult useLegacy(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // The moving box check comes first so a moving box item used on a house is handled before
        // painting or opening a menu.
        InteractionResult movingBoxResult = MovingBoxItem.tryUseOnBlock(player.getItemInHand(hand), level, player, hand, hit);
        if (movingBoxResult != InteractionResult.PASS) {
            return movingBoxResult;
        }

        InteractionResult paintingResult = HousePainting.tryPaint(state, level, pos, player, hand);
        if (paintingResult != InteractionResult.PASS) {
            return paintingResult;
        }
        // The client stops here with SUCCESS, so the arm swings while all the server-only steps
        // below are skipped.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        InteractionResult memoryResult = CoordinateMemoryItem.tryUseOnHouse(player.getItemInHand(hand), level, pos, state, player);
        if (memoryResult != InteractionResult.PASS) {
            return memoryResult;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // A transfer target first gets a chance to take or give the held item. The menu opens only
        // if the transfer step passes.
        if (blockEntity instanceof ObleLixTransferTarget transferTarget) {
            InteractionResult transferResult = ObleLixTransferTarget.tryTransfer(transferTarget, player, hand);
            if (transferResult != InteractionResult.PASS) {
                return transferResult;
            }
        }

        // A menu opens only when the block entity is a MenuProvider and the player is on the
        // server. Otherwise the whole interaction returns PASS.
        if (blockEntity instanceof MenuProvider menuProvider && player instanceof ServerPlayer serverPlayer) {
            // A moving house that asks for its materials menu gets that menu, not its own. This
            // path still needs the block entity to be a MenuProvider to get here.
            if (blockEntity instanceof MovingHouseBlockEntity movingMachine && movingMachine.shouldOpenMaterialsMenu()) {
                serverPlayer.openMenu(
                        new SimpleMenuProvider(
                                (containerId, inventory, ignoredPlayer) ->
                                        new MovingBoxMaterialsMenu(containerId, inventory, movingMachine, pos),
                                Component.translatable("screen.oblelix.moving_box_materials")
                        ),
                        buf -> {
                            // The extra-data layout is a leading true, then the position. The
                            // normal branch below starts with the position, so the client-side
                            // menu readers must match each layout exactly.
                            buf.writeBoolean(true);
                            buf.writeBlockPos(pos);
                        }
                );
            } else {
                // The extra data is always the position. For spawner and collection houses only, a
                // boolean saying whether the house is linked to its multi is added after it. Other
                // houses send the position alone.
                serverPlayer.openMenu(menuProvider, buf -> {
                    buf.writeBlockPos(pos);
                    if (blockEntity instanceof SpawnerHouseBlockEntity spawnerHouse) {
                        buf.writeBoolean(spawnerHouse.isLinkedToSpawnerMulti());
                    } else if (blockEntity instanceof CollectionHouseBlockEntity collectionHouse) {
                        buf.writeBoolean(collectionHouse.isLinkedToCollectionMulti());
                    }
                });
            }
            // CONSUME after a menu opens stops any further interaction handling for this click.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /**
     * Runs on the server for every neighbour update. hasNeighborSignal is true when any side
     * receives a signal above zero.
     */
    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && level.hasNeighborSignal(pos)) {
            // The disposal house empties each time a neighbour update arrives while the block is
            // powered, not only when power first turns on. Repeated updates under steady power
            // call disposeAll again.
            if (level.getBlockEntity(pos) instanceof DisposalHouseBlockEntity disposalHouse) {
                disposalHouse.disposeAll();
            }
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof DjHouseBlockEntity djHouse) {
            // The DJ house receives the current powered state on every neighbour update, whether
            // that state is on or off, so it can detect changes itself.
            djHouse.updateRedstoneInput(level.hasNeighborSignal(pos));
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof EnderHouseBlockEntity enderHouse) {
            // The ender house reads its redstone inputs again on every neighbour update. This
            // method passes it no arguments.
            enderHouse.updateRedstoneInputs();
        }
    }

    /**
     * Only ender and observer houses report as signal sources, so redstone dust and other
     * components connect to them. All other types defer to the default.
     */
    @Override
    public boolean isSignalSource(BlockState state) {
        return houseType == MachineHouseType.ENDER || houseType == MachineHouseType.OBSERVER || super.isSignalSource(state);
    }

    /**
     * The ender house gives its own strength for each direction. The observer house gives full
     * strength 15 only on its FACING direction, and only while shouldOutputSignal is true. The
     * game passes the direction from the querying block toward this one, so the observer's signal
     * reaches the block on the side opposite FACING. Any other case uses the default, which is
     * zero.
     */
    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (houseType == MachineHouseType.ENDER && level.getBlockEntity(pos) instanceof EnderHouseBlockEntity enderHouse) {
            return enderHouse.getOutputSignal(direction);
        }
        if (houseType == MachineHouseType.OBSERVER
                && direction == state.getValue(FACING)
                && level.getBlockEntity(pos) instanceof ObserverHouseBlockEntity observerHouse
                && observerHouse.shouldOutputSignal()) {
            return 15;
        }
        return super.getSignal(state, level, pos, direction);
    }

    /**
     * Returning the weak signal as the direct signal makes the output strong, so a solid block on
     * the powered side passes the signal on as well.
     */
    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return getSignal(state, level, pos, direction);
    }

    /**
     * Cleanup runs only when the block changes to a different block. State-only changes such as
     * repainting or rotating keep the block entity and drop nothing. Each step runs before
     * super.onRemove, because the default removal deletes the block entity once the block changes.
     */
    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof AbstractMachineHouseBlockEntity machine) {
                // The displayed villager is stored before anything drops, and the warehouse
                // operation slots are dropped separately from the main contents dropped below.
                if (machine instanceof TradingTableBlockEntity tradingTable) {
                    tradingTable.storeDisplayedVillager();
                    Containers.dropContents(level, pos, tradingTable.getWarehouseOperationSlots());
                }
                // The teleporter link is cleared only on a server level, since unlinkOtherSide
                // needs a ServerLevel.
                if (machine instanceof TeleporterHouseBlockEntity teleporterHouse
                        && level instanceof ServerLevel serverLevel) {
                    teleporterHouse.unlinkOtherSide(serverLevel);
                }
                // The ender house's emitted signals are cleared before it goes, so neighbours stop
                // reading power from it.
                if (machine instanceof EnderHouseBlockEntity enderHouse) {
                    enderHouse.clearRedstoneSignals();
                }
                // Experience and enchant houses both drop their stored experience at the block
                // position.
                if (machine instanceof ExperienceHouseBlockEntity experienceHouse) {
                    experienceHouse.dropStoredExperience(level, pos);
                }
                if (machine instanceof EnchantHouseBlockEntity enchantHouse) {
                    enchantHouse.dropStoredExperience(level, pos);
                }
                // The moving house gets its contents ready before the shared drop, so that drop
                // sees whatever state this call leaves.
                if (machine instanceof MovingHouseBlockEntity movingMachine) {
                    movingMachine.prepareContentsForExternalRemoval();
                }
                // Every machine house block entity is dropped as a container, whatever its type,
                // after the type-specific steps above.
                Containers.dropContents(level, pos, machine);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * BaseEntityBlock does not render a model by default, so this override is needed for the block
     * model to appear.
     */
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /**
     * This override and the four lighting overrides that follow make the house fully see-through
     * to light. It gets no ambient-occlusion darkening, lets skylight pass down, ignores its shape
     * for light blocking, and blocks zero light.
     */
    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0F;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    public int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return 0;
    }

    /**
     * FACING is set to the opposite of the player's horizontal direction, so the front faces the
     * player. For example, a player looking north places a house facing south.
     */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
        // For hopper houses OUTPUT is the clicked face, and it may be up or down. INPUT_BELOW is
        // true only when that face is horizontal and the player's nearest looking direction is up.
        // For example, clicking the east side of a block while looking up gives OUTPUT east and
        // INPUT_BELOW true. Clicking a top face gives OUTPUT up and INPUT_BELOW false.
        if (houseType == MachineHouseType.HOPPER) {
            Direction clickedFace = context.getClickedFace();
            boolean inputBelow = clickedFace.getAxis().isHorizontal() && context.getNearestLookingDirection() == Direction.UP;
            state = state
                    .setValue(OUTPUT, clickedFace)
                    .setValue(INPUT_BELOW, inputBelow);
        }
        return state;
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // OUTPUT turns together with FACING. Rotation leaves up and down unchanged, so a vertical
        // hopper output keeps its direction. Every state here has OUTPUT, so the hasProperty check
        // always passes.
        BlockState rotated = state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
        return rotated.hasProperty(OUTPUT) ? rotated.setValue(OUTPUT, rotation.rotate(rotated.getValue(OUTPUT))) : rotated;
    }

    /**
     * Mirroring becomes the rotation that the mirror implies for the current FACING. That goes
     * through rotate, which turns OUTPUT by the same amount.
     */
    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    /**
     * All six properties belong to every house type, whether or not the type uses them, so each
     * house block has the full product of their values as its possible states.
     */
    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, OUTPUT, INPUT_BELOW, HousePainting.PAINT, HousePainting.CAMOUFLAGED);
    }
}
