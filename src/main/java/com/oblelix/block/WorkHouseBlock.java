/*
 * A horizontally facing, paintable block whose block entity, and whose server-side ticker, is
 * picked by the WorkHouseType given at construction, so one class serves several house kinds.
 * Clicks go through useLegacy, which tries in a fixed order a moving box, house paint, the
 * coordinate memory item, villager transfer with a villager house item, and finally opening the
 * block entity's menu. The first handler that does not PASS decides the result. Removing the block
 * for a different block drops the contents of work and fluid house entities. Lighting overrides
 * let skylight through, block no light and add no shading.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.FarmingHouseBlockEntity;
import com.oblelix.blockentity.FluidHouseBlockEntity;
import com.oblelix.blockentity.IronHouseBlockEntity;
import com.oblelix.blockentity.LavaHouseBlockEntity;
import com.oblelix.blockentity.LoggingHouseBlockEntity;
import com.oblelix.blockentity.ShulkerHouseBlockEntity;
import com.oblelix.blockentity.WaterHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseBlockEntity;
import com.oblelix.blockentity.WorkHouseType;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.MovingBoxItem;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class WorkHouseBlock extends BaseEntityBlock {
    /**
     * Reuses the horizontal facing property, so only the four horizontal directions are valid.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Fixed for this block instance; it decides both newBlockEntity and getTicker.
     */
    private final WorkHouseType houseType;

    /**
     * The codec always gives back this same instance and encodes no fields, houseType included.
     */
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    public WorkHouseBlock(BlockBehaviour.Properties properties, WorkHouseType houseType) {
        super(properties);
        this.houseType = houseType;
        // Every property set here must also be added in createBlockStateDefinition, or setValue
        // would fail for an unknown property.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(HousePainting.PAINT, HousePaintVariant.OAK)
                .setValue(HousePainting.CAMOUFLAGED, false));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // WorkHouseType breaks compilation here until a case is added. WATER and LAVA create fluid
        // house entities rather than work house entities.
        return switch (houseType) {
            case IRON -> new IronHouseBlockEntity(pos, state);
            case FARMING -> new FarmingHouseBlockEntity(pos, state);
            case SHULKER -> new ShulkerHouseBlockEntity(pos, state);
            case LOGGING -> new LoggingHouseBlockEntity(pos, state);
            case WATER -> new WaterHouseBlockEntity(pos, state);
            case LAVA -> new LavaHouseBlockEntity(pos, state);
        };
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so the house logic only ever runs on the server.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns a ticker only when the requested type equals the registered
        // type for this house, and null otherwise. Water and lava share the FluidHouseBlockEntity
        // tick.
        return switch (houseType) {
            case IRON -> createTickerHelper(type, ModBlockEntities.IRON_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> IronHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
            case FARMING -> createTickerHelper(type, ModBlockEntities.FARMING_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> FarmingHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
            case SHULKER -> createTickerHelper(type, ModBlockEntities.SHULKER_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> ShulkerHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
            case LOGGING -> createTickerHelper(type, ModBlockEntities.LOGGING_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> LoggingHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
            case WATER -> createTickerHelper(type, ModBlockEntities.WATER_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> FluidHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
            case LAVA -> createTickerHelper(type, ModBlockEntities.LAVA_HOUSE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> FluidHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
        };
    }

    /**
     * Maps the legacy result onto the item result. PASS becomes PASS_TO_DEFAULT_BLOCK_INTERACTION,
     * after which the game calls useWithoutItem for the main hand, so useLegacy can run a second
     * time for the same click.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return switch (useLegacy(state, level, pos, player, hand, hit)) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    /**
     * No hand is supplied here, so the main hand is assumed.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return useLegacy(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    private InteractionResult useLegacy(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The moving box gets first priority, ahead of painting and menus.
        InteractionResult movingBoxResult = MovingBoxItem.tryUseOnBlock(player.getItemInHand(hand), level, player, hand, hit);
        if (movingBoxResult != InteractionResult.PASS) {
            return movingBoxResult;
        }

        // Painting is checked on both sides, before the client shortcut, so client and server
        // return matching results.
        InteractionResult paintResult = HousePainting.tryPaint(state, level, pos, player, hand);
        if (paintResult != InteractionResult.PASS) {
            return paintResult;
        }

        // The client stops here; coordinate memory, villager transfer and the menu are resolved
        // only on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        InteractionResult coordinateMemoryResult = CoordinateMemoryItem.tryUseOnHouse(player.getItemInHand(hand), level, pos, state, player);
        if (coordinateMemoryResult != InteractionResult.PASS) {
            return coordinateMemoryResult;
        }

        BlockEntity blockEntity = level.getBlockEntity(pos);
        // With a villager house item, a sneaking click first tries to move one villager out of the
        // house into the item. If that returns false, the insert check below still runs, because
        // it does not test sneaking.
        if (blockEntity instanceof WorkHouseBlockEntity workHouse) {
            ItemStack heldStack = player.getItemInHand(hand);
            if (heldStack.is(ModItems.VILLAGER_HOUSE.get()) && player.isShiftKeyDown() && workHouse.extractOneVillagerToHouse(heldStack)) {
                // The changed stack is written back into the hand slot as a copy, and the
                // inventory is marked changed, instead of leaving it mutated in place.
                ObleLixData.ensureInitialized(heldStack);
                player.setItemInHand(hand, heldStack.copy());
                player.getInventory().setChanged();
                return InteractionResult.CONSUME;
            }

            if (heldStack.is(ModItems.VILLAGER_HOUSE.get()) && workHouse.insertOneVillagerFromHouse(heldStack)) {
                ObleLixData.ensureInitialized(heldStack);
                player.setItemInHand(hand, heldStack.copy());
                player.getInventory().setChanged();
                return InteractionResult.CONSUME;
            }
        } else if (blockEntity instanceof FluidHouseBlockEntity fluidHouse) {
            ItemStack heldStack = player.getItemInHand(hand);
            if (heldStack.is(ModItems.VILLAGER_HOUSE.get()) && player.isShiftKeyDown() && fluidHouse.extractOneVillagerToHouse(heldStack)) {
                ObleLixData.ensureInitialized(heldStack);
                player.setItemInHand(hand, heldStack.copy());
                player.getInventory().setChanged();
                return InteractionResult.CONSUME;
            }

            if (heldStack.is(ModItems.VILLAGER_HOUSE.get()) && fluidHouse.insertOneVillagerFromHouse(heldStack)) {
                ObleLixData.ensureInitialized(heldStack);
                player.setItemInHand(hand, heldStack.copy());
                player.getInventory().setChanged();
                return InteractionResult.CONSUME;
            }
        }

        // The block position written to the buffer is the extra data sent with the opened menu.
        if (blockEntity instanceof MenuProvider provider && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(provider, buffer -> buffer.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }

        // Nothing handled the click; through useItemOn this becomes a pass to the default
        // interaction.
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Contents drop only when the block itself is replaced. A state-only change, such as
        // repainting, camouflaging or rotating, keeps the same block, so nothing drops.
        if (!state.is(newState.getBlock())) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity instanceof WorkHouseBlockEntity workHouse) {
                Containers.dropContents(level, pos, workHouse);
            } else if (blockEntity instanceof FluidHouseBlockEntity fluidHouse) {
                Containers.dropContents(level, pos, fluidHouse);
            }
        }
        // The super call runs for every removal, contents dropped or not.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders as INVISIBLE by default; MODEL makes the block model render.
        return RenderShape.MODEL;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full brightness means no ambient-occlusion darkening on neighbors.
        return 1.0f;
    }

    /**
     * Together with the next two overrides, the block lets skylight pass and stops no light,
     * whatever its shape.
     */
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

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the player; for example, a player looking north places it facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Turns the stored facing; for example, CLOCKWISE_90 turns NORTH into EAST.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation that matches the current facing, then applied
        // through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // PAINT and CAMOUFLAGED must be registered here for HousePainting to treat this block as
        // paintable.
        builder.add(FACING, HousePainting.PAINT, HousePainting.CAMOUFLAGED);
    }
}
