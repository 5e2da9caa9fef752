/*
 * The block behind a painted house with a chest: each instance is built with one paint for its
 * default state, keeps facing, paint and camouflage in its block state, and creates a
 * HouseBlockEntity that owns the chest items. Clicks with or without an item both go through
 * useLegacy, which tries the moving box, paint, coordinate memory and then the chest menu,
 * stopping at the first step that does not pass. onRemove drops the chest only when the block
 * itself is replaced, and the lighting overrides let light pass through the block.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.HouseBlockEntity;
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The painted house: one class for all 36 paints. It holds a chest (HouseBlockEntity), can be
 * repainted or camouflaged, and its position can be stored in a coordinate memory.
 */
public class HouseBlock extends BaseEntityBlock {
    /**
     * The vanilla horizontal facing property, so only the four horizontal sides are possible;
     * rotate and mirror keep it horizontal.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * The paint given here only sets the default state, and getStateForPlacement starts from that
     * default, so a freshly placed block carries this instance's paint.
     */
    public HouseBlock(HousePaintVariant paint, BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.SOUTH)
                .setValue(HousePainting.PAINT, paint)
                .setValue(HousePainting.CAMOUFLAGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The unit codec yields this same block instance and encodes no fields, so the
        // constructor's paint is not part of it.
        return MapCodec.unit(this);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed house gets its own block entity, which holds the chest contents that
        // onRemove later drops.
        return new HouseBlockEntity(pos, state);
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
        // The empty-hand path always passes MAIN_HAND, so the moving box, paint and memory checks
        // read the main hand item.
        return useLegacy(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * Same order as the other houses: moving box and paint on both sides, then on the server the
     * coordinate memory and finally the chest.
     */
    private InteractionResult useLegacy(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The moving box runs first, so a held box acts on the house before paint, memory or the
        // chest menu can.
        InteractionResult movingBoxResult = MovingBoxItem.tryUseOnBlock(player.getItemInHand(hand), level, player, hand, hit);
        if (movingBoxResult != InteractionResult.PASS) {
            return movingBoxResult;
        }
        // Painting runs on both sides, so the client predicts the same result as the server.
        InteractionResult paintResult = HousePainting.tryPaint(state, level, pos, player, hand);
        if (paintResult != InteractionResult.PASS) {
            return paintResult;
        }
        // The client stops here with SUCCESS so the swing shows; only the server runs the
        // coordinate memory and opens the menu.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        InteractionResult memoryResult = CoordinateMemoryItem.tryUseOnHouse(player.getItemInHand(hand), level, pos, state, player);
        if (memoryResult != InteractionResult.PASS) {
            return memoryResult;
        }
        // Both the block entity and a ServerPlayer are needed; when either is missing the click
        // ends in PASS.
        if (level.getBlockEntity(pos) instanceof HouseBlockEntity house && player instanceof ServerPlayer serverPlayer) {
            // The position is read back by the client side of HouseChestMenu.
            serverPlayer.openMenu(house, buffer -> buffer.writeBlockPos(pos));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Repainting keeps the same block, so the chest drops only when the block really changes.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof HouseBlockEntity house) {
            // The chest contents fall as item entities while the block entity still exists, which
            // is why this runs before super.
            Containers.dropContents(level, pos, house);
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
