/*
 * Handles right-clicks made with house paint in the offhand, letting a player recolor a paintable
 * block to a house variant or disguise it as another full-cube block. tryPaint is the entry point
 * and treats the main-hand item as the template. An empty hand resets the block, a house item
 * selects a variant, and any other full-cube block item becomes a camouflage. Block changes run
 * only on the server, while the client returns a matching success result. PAINT and CAMOUFLAGED
 * live in the block state, and the disguise state is kept in a HouseAppearanceBlockEntity.
 * Applying a variant always clears that disguise and sets CAMOUFLAGED false, while camouflaging
 * sets it true and leaves PAINT as it was.
 */
package com.oblelix.block;

import com.oblelix.blockentity.HouseAppearanceBlockEntity;
import com.oblelix.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class HousePainting {
    /**
     * Variant shown by a paintable block; a block must register both this and CAMOUFLAGED, or
     * tryPaint treats it as unpaintable and only consumes the click.
     */
    public static final EnumProperty<HousePaintVariant> PAINT =
            EnumProperty.create("paint", HousePaintVariant.class);
    /**
     * Set true by the camouflage path and false by every variant or reset path; the disguise
     * itself is stored in the block entity, not here.
     */
    public static final BooleanProperty CAMOUFLAGED = BooleanProperty.create("camouflaged");

    /**
     * Static helpers only; never instantiated.
     */
    private HousePainting() {
    }

    /**
     * Returns PASS only when this is not a main-hand paint click, so callers can go on to other
     * interactions; every other result means the click was handled, even when nothing changed.
     */
    public static InteractionResult tryPaint(BlockState state, Level level, BlockPos pos, Player player,
                                             InteractionHand hand) {
        // Requiring the main hand means a click with paint in the offhand is handled once, and the
        // main-hand item acts as the template.
        if (hand != InteractionHand.MAIN_HAND || !player.getOffhandItem().is(ModItems.HOUSE_PAINT.get())) {
            return InteractionResult.PASS;
        }

        // Paint in the offhand is consumed as an interaction even on blocks that cannot be painted
        if (!state.hasProperty(PAINT) || !state.hasProperty(CAMOUFLAGED)) {
            return level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }

        ItemStack templateStack = player.getMainHandItem();
        // An empty main hand resets the block to OAK and drops any disguise.
        if (templateStack.isEmpty()) {
            if (!level.isClientSide) {
                // The stored disguise is cleared before the state change, so the block entity
                // never keeps a disguise while CAMOUFLAGED is false.
                clearCamouflage(level, pos);
                level.setBlock(pos, state.setValue(PAINT, HousePaintVariant.OAK).setValue(CAMOUFLAGED, false), Block.UPDATE_ALL);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Compact blocks skip the variant lookup entirely, so a house item held against one goes
        // to the camouflage path instead.
        HousePaintVariant variant = state.getBlock() instanceof CompactBlockBlock ? null : fromTemplate(templateStack);
        if (variant != null) {
            if (!level.isClientSide) {
                clearCamouflage(level, pos);
                level.setBlock(pos, state.setValue(PAINT, variant).setValue(CAMOUFLAGED, false), Block.UPDATE_ALL);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Null here covers non-block items, excluded house-type blocks and shapes that are not a
        // full cube, such as a slab.
        BlockState camouflageState = getFullBlockState(level, pos, templateStack);
        if (camouflageState == null) {
            // An unusable template still counts as handled, so the click does nothing else.
            return level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }

        if (!level.isClientSide) {
            // Without an appearance block entity there is nowhere to store the disguise, so the
            // server consumes the click without changing anything.
            if (!(level.getBlockEntity(pos) instanceof HouseAppearanceBlockEntity appearance)) {
                return InteractionResult.CONSUME;
            }
            BlockState currentState = appearance.getCamouflageState();
            // Reapplying the disguise's own block rotates it instead; for example, a log stored
            // with AXIS=y becomes AXIS=z on the next click, and it keeps cycling through the axes
            // after that.
            if (currentState != null && currentState.is(camouflageState.getBlock())) {
                camouflageState = cycleOrientation(currentState);
            }

            appearance.setCamouflageState(camouflageState);
            // Only CAMOUFLAGED changes, so PAINT keeps the last variant for when the disguise is
            // later cleared.
            level.setBlock(pos, state.setValue(CAMOUFLAGED, true), Block.UPDATE_ALL);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void clearCamouflage(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof HouseAppearanceBlockEntity appearance) {
            appearance.setCamouflageState(null);
        }
    }

    /**
     * Gives the default state of the held block item when its shape, evaluated at the target
     * position, fills the whole cube; otherwise gives null.
     */
    private static BlockState getFullBlockState(Level level, BlockPos pos, ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) {
            return null;
        }
        Block block = blockItem.getBlock();
        // House and compact block types are never accepted as a disguise.
        if (block instanceof HouseBlock || block instanceof MachineHouseBlock
                || block instanceof WorkHouseBlock || block instanceof MiningHouseBlock
                || block instanceof CompactBlockBlock) {
            return null;
        }
        BlockState blockState = block.defaultBlockState();
        return Block.isShapeFullBlock(blockState.getShape(level, pos)) ? blockState : null;
    }

    /**
     * Tries the orientation properties in a fixed order, and the first one present is the only one
     * cycled; a block with none of them comes back unchanged, so reapplying it does nothing
     * visible.
     */
    private static BlockState cycleOrientation(BlockState state) {
        if (state.hasProperty(BlockStateProperties.AXIS)) {
            return state.cycle(BlockStateProperties.AXIS);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_AXIS)) {
            return state.cycle(BlockStateProperties.HORIZONTAL_AXIS);
        }
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.cycle(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.cycle(BlockStateProperties.FACING);
        }
        return state;
    }

    /**
     * Maps each house item to its variant by direct comparison; any other item gives null, which
     * sends tryPaint on to the camouflage path.
     */
    private static HousePaintVariant fromTemplate(ItemStack stack) {
        if (stack.is(ModItems.OAK_HOUSE.get())) return HousePaintVariant.OAK;
        if (stack.is(ModItems.BIRCH_HOUSE.get())) return HousePaintVariant.BIRCH;
        if (stack.is(ModItems.DARK_OAK_HOUSE.get())) return HousePaintVariant.DARK_OAK;
        if (stack.is(ModItems.SPRUCE_HOUSE.get())) return HousePaintVariant.SPRUCE;
        if (stack.is(ModItems.JUNGLE_HOUSE.get())) return HousePaintVariant.JUNGLE;
        if (stack.is(ModItems.ACACIA_HOUSE.get())) return HousePaintVariant.ACACIA;
        if (stack.is(ModItems.MANGROVE_HOUSE.get())) return HousePaintVariant.MANGROVE;
        if (stack.is(ModItems.CHERRY_HOUSE.get())) return HousePaintVariant.CHERRY;
        if (stack.is(ModItems.CRIMSON_HOUSE.get())) return HousePaintVariant.CRIMSON;
        if (stack.is(ModItems.WARPED_HOUSE.get())) return HousePaintVariant.WARPED;
        if (stack.is(ModItems.BAMBOO_HOUSE.get())) return HousePaintVariant.BAMBOO;
        if (stack.is(ModItems.RED_MUSHROOM_HOUSE.get())) return HousePaintVariant.RED_MUSHROOM;
        if (stack.is(ModItems.BROWN_MUSHROOM_HOUSE.get())) return HousePaintVariant.BROWN_MUSHROOM;
        if (stack.is(ModItems.WHITE_HOUSE.get())) return HousePaintVariant.WHITE;
        if (stack.is(ModItems.LIGHT_GRAY_HOUSE.get())) return HousePaintVariant.LIGHT_GRAY;
        if (stack.is(ModItems.GRAY_HOUSE.get())) return HousePaintVariant.GRAY;
        if (stack.is(ModItems.BLACK_HOUSE.get())) return HousePaintVariant.BLACK;
        if (stack.is(ModItems.BROWN_HOUSE.get())) return HousePaintVariant.BROWN;
        if (stack.is(ModItems.RED_HOUSE.get())) return HousePaintVariant.RED;
        if (stack.is(ModItems.ORANGE_HOUSE.get())) return HousePaintVariant.ORANGE;
        if (stack.is(ModItems.YELLOW_HOUSE.get())) return HousePaintVariant.YELLOW;
        if (stack.is(ModItems.LIME_HOUSE.get())) return HousePaintVariant.LIME;
        if (stack.is(ModItems.GREEN_HOUSE.get())) return HousePaintVariant.GREEN;
        if (stack.is(ModItems.CYAN_HOUSE.get())) return HousePaintVariant.CYAN;
        if (stack.is(ModItems.LIGHT_BLUE_HOUSE.get())) return HousePaintVariant.LIGHT_BLUE;
        if (stack.is(ModItems.BLUE_HOUSE.get())) return HousePaintVariant.BLUE;
        if (stack.is(ModItems.PURPLE_HOUSE.get())) return HousePaintVariant.PURPLE;
        if (stack.is(ModItems.MAGENTA_HOUSE.get())) return HousePaintVariant.MAGENTA;
        if (stack.is(ModItems.PINK_HOUSE.get())) return HousePaintVariant.PINK;
        if (stack.is(ModItems.NETHER_BRICK_HOUSE.get())) return HousePaintVariant.NETHER_BRICK;
        if (stack.is(ModItems.ANDESITE_HOUSE.get())) return HousePaintVariant.ANDESITE;
        if (stack.is(ModItems.DIORITE_HOUSE.get())) return HousePaintVariant.DIORITE;
        if (stack.is(ModItems.GRANITE_HOUSE.get())) return HousePaintVariant.GRANITE;
        if (stack.is(ModItems.STONE_BRICK_HOUSE.get())) return HousePaintVariant.STONE_BRICK;
        if (stack.is(ModItems.SANDSTONE_HOUSE.get())) return HousePaintVariant.SANDSTONE;
        if (stack.is(ModItems.BRICK_HOUSE.get())) return HousePaintVariant.BRICK;
        return null;
    }
}
