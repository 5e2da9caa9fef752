/*
 * Defines the placeable world house block. It faces away from whoever places it and cannot be
 * placed in a world dimension. On the server it routes each click through a fixed chain: the
 * coordinate memory item first, then villager transfer, then opening the house menu. Generated
 * houses cannot be mined outside creative mode. Removing a generated house that is not a return
 * house hands it to WorldHouseManager.delete before the slot contents drop; the data it reads and
 * changes lives in WorldHouseBlockEntity.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.ObleLixTransferTarget;
import com.oblelix.blockentity.WorldHouseBlockEntity;
import com.oblelix.item.CoordinateMemoryItem;
import com.oblelix.world.WorldHouseManager;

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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class WorldHouseBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public WorldHouseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // South is only the registered default; getStateForPlacement always sets FACING from the
        // placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec carries no fields and always yields this same block instance.
        return MapCodec.unit(this);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WorldHouseBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Clicks with an item run the same chain as empty-hand clicks, and the result is mapped to
        // the item-result type. For example, CONSUME_PARTIAL becomes CONSUME, and PASS or any
        // other value lets the game go on to its default block interaction.
        return switch (useLegacy(level, pos, player, hand)) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // There is no hand argument here, so the main hand is assumed.
        return useLegacy(level, pos, player, InteractionHand.MAIN_HAND);
    }

    private InteractionResult useLegacy(Level level, BlockPos pos, Player player, InteractionHand hand) {
        // The client only reports success; all state changes and the menu opening happen on the
        // server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // A held memory item is checked first, so it takes priority over transfers and the menu;
        // any result other than PASS ends the click.
        InteractionResult memoryResult = CoordinateMemoryItem.tryUseOnHouse(player.getItemInHand(hand), level, pos, level.getBlockState(pos), player);
        if (memoryResult != InteractionResult.PASS) {
            return memoryResult;
        }

        // Second step: move a villager between the held house item and the slot, for block
        // entities that implement the transfer interface.
        if (level.getBlockEntity(pos) instanceof ObleLixTransferTarget transferTarget) {
            InteractionResult transferResult = ObleLixTransferTarget.tryTransfer(transferTarget, player, hand);
            if (transferResult != InteractionResult.PASS) {
                return transferResult;
            }
        }

        if (player instanceof ServerPlayer serverPlayer && level.getBlockEntity(pos) instanceof WorldHouseBlockEntity worldHouse) {
            // Return houses re-read their trait before the menu opens, so the trait id written
            // below is current.
            if (worldHouse.isReturnHouse()) {
                worldHouse.refreshWorldTraitFromRegistry();
            }
            // The extra open data is the position and then the trait id string, empty when there
            // is no trait. The menu's client side must read them in this same order.
            serverPlayer.openMenu(worldHouse, buffer -> {
                buffer.writeBlockPos(pos);
                buffer.writeUtf(worldHouse.getWorldTraitId() == null ? "" : worldHouse.getWorldTraitId().toString());
            });
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Returning null cancels placement, so a house can never be placed inside a world
        // dimension.
        if (WorldHouseManager.isWorldDimension(context.getLevel().dimension())) {
            return null;
        }
        // Facing is the opposite of the placer's horizontal direction, so the front points at the
        // player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means a survival player can never break a generated house; creative
        // players and ungenerated houses use the normal speed.
        if (!player.isCreative() && level.getBlockEntity(pos) instanceof WorldHouseBlockEntity worldHouse && worldHouse.isGenerated()) {
            return 0.0F;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block itself changes, not when only its state changes, such as a
        // FACING update.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof WorldHouseBlockEntity worldHouse) {
            // Only the server deletes, and only for generated houses that are not return houses.
            if (!level.isClientSide && worldHouse.isGenerated() && !worldHouse.isReturnHouse()) {
                WorldHouseManager.delete(worldHouse);
            }
            // The villager slot drops for every removed house, return houses included, while the
            // block entity can still be read.
            Containers.dropContents(level, pos, worldHouse);
        }
        // The superclass call comes last because it removes the block entity that the lines above
        // still need.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
