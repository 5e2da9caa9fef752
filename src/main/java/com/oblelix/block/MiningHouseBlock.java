/*
 * The block behind the mining house: it keeps facing, paint (OAK by default) and camouflage in its
 * block state, creates a MiningHouseBlockEntity and gives it a ticker only on the server. Clicks
 * with or without an item go through useLegacy, which follows the painted house's order but adds a
 * villager transfer between a held villager house item and the block entity before the menu opens.
 * When the block is really replaced, onRemove drops the block entity's container contents before
 * the superclass removes the entity.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.MiningHouseBlockEntity;
import com.oblelix.registry.ModBlockEntities;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ObleLixData;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.item.MovingBoxItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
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

/**
 * The mining house: five villagers dig out what the recipe for its two bucket slots gives. The
 * state holds facing, paint and camouflage like the other houses.
 */
public class MiningHouseBlock extends BaseEntityBlock {
    /**
     * The vanilla horizontal facing property, so the house can only face one of four horizontal
     * sides.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Unlike the painted house there is no paint argument; every mining house starts as OAK and
     * changes paint only through its state.
     */
    public MiningHouseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(HousePainting.PAINT, HousePaintVariant.OAK)
                .setValue(HousePainting.CAMOUFLAGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The unit codec yields this same block instance and encodes no fields.
        return MapCodec.unit(this);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed mining house gets its own block entity, which holds the items and does the
        // work in tick.
        return new MiningHouseBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The house works only on the server.
        if (level.isClientSide) {
            return null;
        }
        // createTickerHelper returns a ticker only when the requested type is MINING_HOUSE, so a
        // block entity of any other type at this block gets none.
        return createTickerHelper(type, ModBlockEntities.MINING_HOUSE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> MiningHouseBlockEntity.tick(tickLevel, tickPos, tickState, tickEntity));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // SUCCESS stays SUCCESS, both CONSUME kinds become CONSUME, FAIL stays FAIL, and PASS
        // falls through to the default block interaction, which is vanilla's route to
        // useWithoutItem.
        return switch (useLegacy(state, level, pos, player, hand, hit)) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The empty-hand path always passes MAIN_HAND, so every later check reads the main hand
        // item.
        return useLegacy(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Same order as the other houses: moving box and paint on both sides, then on the server the
     * coordinate memory, villager transfer with a held villager house and finally the menu.
     */
    private InteractionResult useLegacy(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The moving box runs first, so a held box acts on the house before paint, memory,
        // transfer or menu.
        InteractionResult movingBoxResult = MovingBoxItem.tryUseOnBlock(player.getItemInHand(hand), level, player, hand, hit);
        if (movingBoxResult != InteractionResult.PASS) {
            return movingBoxResult;
        }
        // Painting runs on both sides, so the client predicts the same result as the server.
        InteractionResult paintResult = HousePainting.tryPaint(state, level, pos, player, hand);
        if (paintResult != InteractionResult.PASS) {
            return paintResult;
        }
        // The client stops here with SUCCESS; the memory, villager transfer and menu run only on
        // the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        InteractionResult memoryResult = CoordinateMemoryItem.tryUseOnHouse(player.getItemInHand(hand), level, pos, state, player);
        if (memoryResult != InteractionResult.PASS) {
            return memoryResult;
        }
        // Without the expected block entity nothing further can act, so the click passes.
        if (!(level.getBlockEntity(pos) instanceof MiningHouseBlockEntity miningHouse)) {
            return InteractionResult.PASS;
        }
        // The same held stack is read for both transfer directions and is written back into the
        // hand below.
        ItemStack heldStack = player.getItemInHand(hand);
        // Sneaking pulls a villager into the held house item; if that fails the same click tries
        // to insert one.
        if (heldStack.is(ModItems.VILLAGER_HOUSE.get())
                && (player.isShiftKeyDown() && miningHouse.extractOneVillagerToHouse(heldStack)
                || miningHouse.insertOneVillagerFromHouse(heldStack))) {
            // Runs after either transfer succeeded. Without sneaking only an insert is tried;
            // while sneaking, a full house item or an empty villager slot makes the extract fail,
            // and the insert is tried next.
            ObleLixData.ensureInitialized(heldStack);
            // A copy of the changed stack goes back into the hand and the inventory is marked
            // changed, so the slot holds the updated house item.
            player.setItemInHand(hand, heldStack.copy());
            player.getInventory().setChanged();
            // CONSUME here keeps the menu from opening on the same click.
            return InteractionResult.CONSUME;
        }
        // openMenu needs a ServerPlayer; any other player falls to PASS below.
        if (player instanceof ServerPlayer serverPlayer) {
            // The position is read back by the client side of MiningHouseMenu.
            serverPlayer.openMenu(miningHouse, buffer -> buffer.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Repainting keeps the same block, so contents drop only when the block really changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof MiningHouseBlockEntity miningHouse) {
            // The contents fall as item entities while the block entity still exists, which is why
            // this runs before super.
            Containers.dropContents(level, pos, miningHouse);
        }
        // The superclass removes the block entity when the block changes, so the drop above must
        // come first.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // BaseEntityBlock renders nothing by default, so MODEL is needed for the block model to
        // show.
        return RenderShape.MODEL;
    }

    @Override
    public float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // Full shade brightness keeps ambient occlusion from darkening blocks next to the house.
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
        // Together with the skylight and occlusion overrides above, this makes the house block no
        // light at all.
        return 0;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The horizontal direction is where the player looks, so its opposite turns the front
        // toward the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Only FACING turns; paint and camouflage stay as they are.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that matches the current facing, reusing rotate
        // above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be added here, or setting them in the constructor's default
        // state would fail.
        builder.add(FACING, HousePainting.PAINT, HousePainting.CAMOUFLAGED);
    }
}
