/*
 * A block that stores one registered item type in bulk through its CompactBlockBlockEntity, and
 * routes each click by the face and the spot that was hit. Every click goes to
 * HousePainting.tryPaint first. If that returns PASS, a click on any non-front face opens the
 * settings menu. A click on the front inserts from the held stack, from a compact box, or from
 * matching inventory items, or recolours the count text when a dye hits the text area. Storage
 * changes happen only on the server; the client side just returns SUCCESS. Contents and settings
 * ride on the dropped item: getDrops writes them to it and setPlacedBy reads them back.
 */
package com.oblelix.block;

import com.mojang.serialization.MapCodec;
import com.oblelix.blockentity.CompactBlockBlockEntity;
import com.oblelix.item.CompactBlockItem;
import com.oblelix.item.CompactBoxItem;
import com.oblelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeItem;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class CompactBlockBlock extends BaseEntityBlock {
    /**
     * Reuses the horizontal facing property, so the front can only be one of the four horizontal
     * directions; top and bottom are never the front.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final MapCodec<CompactBlockBlock> CODEC = simpleCodec(CompactBlockBlock::new);

    public CompactBlockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // These three properties must be the ones added in createBlockStateDefinition; setValue on
        // an unregistered property throws.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HousePainting.PAINT, HousePaintVariant.OAK)
                .setValue(HousePainting.CAMOUFLAGED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CompactBlockBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(
            ItemStack stack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit) {
        // Painting takes priority over every other use; any result other than PASS ends the
        // interaction and is converted to the item-result type.
        InteractionResult paintResult = HousePainting.tryPaint(state, level, pos, player, hand);
        if (paintResult != InteractionResult.PASS) {
            return toItemResult(paintResult);
        }
        // With any held item, a click on a side, back, top or bottom face opens settings instead
        // of inserting.
        if (!isFront(state, hit.getDirection())) {
            openSettingsMenu(level, pos, player);
            return level.isClientSide ? ItemInteractionResult.SUCCESS : ItemInteractionResult.CONSUME;
        }
        // An empty hand on the front sweeps matching items from the whole inventory into storage.
        if (stack.isEmpty()) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
                insertMatchingInventoryItemsAndPlaySound(level, pos, storage, player);
            }
            return level.isClientSide ? ItemInteractionResult.SUCCESS : ItemInteractionResult.CONSUME;
        }
        // A dye only recolours inside the count-text rectangle; a dye clicked elsewhere on the
        // front falls through to the plain insert path below.
        if (isCountTextHit(state, pos, hit) && isTextCustomizer(stack)) {
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }
            if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
                boolean changed = false;
                // Applying the colour the text already has changes nothing, so no dye is used and
                // the result is FAIL.
                if (stack.getItem() instanceof DyeItem dyeItem && storage.getTextColor() != dyeItem.getDyeColor().getTextColor()) {
                    storage.setTextColor(dyeItem.getDyeColor().getTextColor());
                    changed = true;
                }
                if (changed) {
                    level.playSound(null, pos, SoundEvents.DYE_USE, SoundSource.BLOCKS, 1.0F, 1.0F);
                    // Players in creative mode keep their dye.
                    if (!player.getAbilities().instabuild) {
                        stack.shrink(1);
                    }
                    return ItemInteractionResult.CONSUME;
                }
                return ItemInteractionResult.FAIL;
            }
            return ItemInteractionResult.FAIL;
        }
        // A held compact box goes through transferFromBox; sneaking moves up to 64 items,
        // otherwise one.
        if (stack.is(ModItems.COMPACT_BOX.get())) {
            if (level.isClientSide) {
                return ItemInteractionResult.SUCCESS;
            }
            if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
                long moved = transferFromBox(storage, stack, player.isShiftKeyDown());
                if (moved > 0) {
                    level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.3F, 0.8F);
                    return ItemInteractionResult.CONSUME;
                }
                return ItemInteractionResult.FAIL;
            }
            return ItemInteractionResult.FAIL;
        }
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
            // Sneaking offers the whole stack, otherwise one item. The held stack shrinks by
            // whatever insertAmount accepted; for example, offering 40 when 25 are taken leaves 15
            // in hand.
            int requested = player.isShiftKeyDown() ? stack.getCount() : 1;
            int inserted = (int) storage.insertAmount(stack, requested);
            if (inserted > 0) {
                stack.shrink(inserted);
            }
            if (inserted > 0) {
                level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.3F, 0.8F);
                return ItemInteractionResult.CONSUME;
            }
            return ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.FAIL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // With no item involved, the paint check is run against the main hand.
        InteractionResult paintResult = HousePainting.tryPaint(state, level, pos, player, InteractionHand.MAIN_HAND);
        if (paintResult != InteractionResult.PASS) {
            return paintResult;
        }
        // The front behaves like an empty-hand click in useItemOn; any other face opens settings.
        if (isFront(state, hit.getDirection())) {
            if (!level.isClientSide && level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
                insertMatchingInventoryItemsAndPlaySound(level, pos, storage, player);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        openSettingsMenu(level, pos, player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Opens only on the server and only for a ServerPlayer. The block position is written into the
     * extra data sent with the menu.
     */
    private static void openSettingsMenu(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide
                && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
            serverPlayer.openMenu(storage, buffer -> buffer.writeBlockPos(pos));
        }
    }

    /**
     * Offers every inventory slot whose item and components equal the registered item, and sums
     * what storage.insert reports. If nothing is registered it returns 0, so an empty storage
     * never takes its type from the inventory.
     */
    private static int insertMatchingInventoryItems(CompactBlockBlockEntity storage, Player player) {
        if (!storage.hasRegisteredItem()) {
            return 0;
        }
        ItemStack registered = storage.getStoredItem();
        int inserted = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack candidate = player.getInventory().getItem(slot);
            if (!candidate.isEmpty() && ItemStack.isSameItemSameComponents(registered, candidate)) {
                inserted += storage.insert(candidate);
            }
        }
        return inserted;
    }

    private static void insertMatchingInventoryItemsAndPlaySound(
            Level level,
            BlockPos pos,
            CompactBlockBlockEntity storage,
            Player player) {
        // The sound plays only when at least one item moved.
        if (insertMatchingInventoryItems(storage, player) > 0) {
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.3F, 0.8F);
        }
    }

    /**
     * CONSUME_PARTIAL counts as CONSUME. Any other unlisted value, PASS included, becomes
     * PASS_TO_DEFAULT_BLOCK_INTERACTION.
     */
    private static ItemInteractionResult toItemResult(InteractionResult result) {
        return switch (result) {
            case SUCCESS -> ItemInteractionResult.SUCCESS;
            case CONSUME, CONSUME_PARTIAL -> ItemInteractionResult.CONSUME;
            case FAIL -> ItemInteractionResult.FAIL;
            default -> ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        };
    }

    /**
     * A null face never counts as the front.
     */
    public static boolean isFront(BlockState state, @Nullable Direction clickedFace) {
        return clickedFace != null && clickedFace == state.getValue(FACING);
    }

    public static boolean isFrontExtractionArea(BlockState state, BlockPos pos, BlockHitResult hit) {
        // Requires a front-face hit on this exact position before the point is tested.
        if (!isFront(state, hit.getDirection()) || !hit.getBlockPos().equals(pos)) {
            return false;
        }
        // y is height within the block, from 0 to 1. horizontal runs along the face: z for faces
        // on the X axis, x otherwise.
        double y = hit.getLocation().y - pos.getY();
        double horizontal = switch (state.getValue(FACING).getAxis()) {
            case X -> hit.getLocation().z - pos.getZ();
            default -> hit.getLocation().x - pos.getX();
        };
        // Inner area of the front face, excluding the frame border
        double border = 0.125;
        // The range is half-open at the top; for example, y = 0.9 fails because it is not below
        // 0.875.
        return horizontal >= border && horizontal < 1.0 - border && y >= border && y < 1.0 - border;
    }

    private static boolean isTextCustomizer(ItemStack stack) {
        return stack.getItem() instanceof DyeItem;
    }

    // Region of the front face where the stored count is rendered
    private static boolean isCountTextHit(BlockState state, BlockPos pos, BlockHitResult hit) {
        // Unlike isFrontExtractionArea, this does not check the face or the position itself;
        // useItemOn calls it only after its front-face check.
        double y = hit.getLocation().y - pos.getY();
        double horizontal = switch (state.getValue(FACING).getAxis()) {
            case X -> hit.getLocation().z - pos.getZ();
            default -> hit.getLocation().x - pos.getX();
        };
        // Inclusive bounds covering the lower middle of the face. horizontal is measured from the
        // low x or z corner, whichever way the face points.
        return y >= 0.12 && y <= 0.45 && horizontal >= 0.18 && horizontal <= 0.82;
    }

    /**
     * Removes items in batches no larger than the stored item's max stack size. Each batch goes
     * into the inventory, or is dropped at the player when add returns false. For example, 100 of
     * a 64-stack item gives batches of 64 and 36. The loop stops early when storage empties or
     * remove returns an empty stack.
     */
    public static void extractToPlayer(CompactBlockBlockEntity storage, Player player, int amount) {
        int remaining = amount;
        while (remaining > 0 && storage.getStoredCount() > 0) {
            ItemStack stored = storage.getStoredItem();
            int batch = Math.min(remaining, stored.getMaxStackSize());
            ItemStack extracted = storage.remove(batch);
            if (extracted.isEmpty()) {
                break;
            }
            if (!player.getInventory().add(extracted)) {
                player.drop(extracted, false);
            }
            remaining -= batch;
        }
    }

    /**
     * An unregistered box takes one item from storage to learn its type and returns 1 if that
     * worked. A registered box moves items into storage, but only when storage can hold the box's
     * item. The return value is the number of items moved.
     */
    public static long transferFromBox(CompactBlockBlockEntity storage, ItemStack box, boolean transferUpToStack) {
        if (!CompactBoxItem.isRegistered(box)) {
            return registerBoxFromStorage(storage, box) ? 1L : 0L;
        }

        ItemStack boxedItem = CompactBoxItem.getStoredItem(box);
        if (!storage.canStore(boxedItem)) {
            return 0L;
        }
        // Sneaking requests min(64, box count), so 200 in the box gives 64 and 10 gives 10;
        // otherwise the request is 1.
        long requested = transferUpToStack ? Math.min(64L, CompactBoxItem.getStoredCount(box)) : 1L;
        long moved = storage.insertAmount(boxedItem, requested);
        if (moved > 0L) {
            // The box loses only what storage actually accepted.
            CompactBoxItem.addStoredCount(box, -moved);
        }
        return moved;
    }

    public static boolean registerBoxFromStorage(CompactBlockBlockEntity storage, ItemStack box) {
        // Refuses when the box already has a type, storage is empty, or the box cannot hold the
        // stored item.
        if (CompactBoxItem.isRegistered(box) || storage.getStoredCount() <= 0L || !CompactBoxItem.canStore(box, storage.getStoredItem())) {
            return false;
        }
        ItemStack removed = storage.remove(1);
        if (CompactBoxItem.registerOrInsert(box, removed)) {
            return true;
        }
        // If the box rejects the removed item, it is inserted back into storage.
        storage.insert(removed);
        return false;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Reads back, from the placed item, the settings, contents and text colour that getDrops
        // wrote.
        if (level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage) {
            storage.loadSettings(
                    CompactBlockItem.isLocked(stack),
                    CompactBlockItem.isCountHidden(stack),
                    CompactBlockItem.isMaxEnabled(stack),
                    CompactBlockItem.getMaxCount(stack),
                    CompactBlockItem.isRedstoneEnabled(stack),
                    CompactBlockItem.getRedstoneThreshold(stack),
                    CompactBlockItem.isRedstoneAbove(stack));
            storage.loadFromItem(CompactBlockItem.getStoredItem(stack, level.registryAccess()), CompactBlockItem.getStoredCount(stack));
            storage.loadTextColor(CompactBlockItem.getTextColor(stack));
        }
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The drop is always a compact block item, built here rather than from loot entries.
        // Contents are written only when an item is registered; colour and settings are written
        // whenever the block entity is present.
        ItemStack drop = new ItemStack(ModItems.COMPACT_BLOCK.get());
        // Without a block entity in the loot parameters, the drop is a plain item.
        BlockEntity blockEntity = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        if (blockEntity instanceof CompactBlockBlockEntity storage && storage.hasRegisteredItem()) {
            CompactBlockItem.setStorage(drop, storage.getStoredItem(), storage.getStoredCount(), params.getLevel().registryAccess());
        }
        if (blockEntity instanceof CompactBlockBlockEntity storage) {
            CompactBlockItem.setTextColor(drop, storage.getTextColor());
            CompactBlockItem.setLocked(drop, storage.isLocked());
            CompactBlockItem.setCountHidden(drop, storage.isCountHidden());
            CompactBlockItem.setMaxEnabled(drop, storage.isMaxEnabled());
            CompactBlockItem.setMaxCount(drop, storage.getMaxCount());
            CompactBlockItem.setRedstoneEnabled(drop, storage.isRedstoneEnabled());
            CompactBlockItem.setRedstoneThreshold(drop, storage.getRedstoneThreshold());
            CompactBlockItem.setRedstoneAbove(drop, storage.isRedstoneAbove());
        }
        return List.of(drop);
    }

    @Override
    public boolean isSignalSource(BlockState state) {
        return true;
    }

    @Override
    public int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Returns 15 only for a query whose direction equals FACING and when the block entity
        // reports shouldOutputRedstone; otherwise 0.
        if (direction == state.getValue(FACING) && level.getBlockEntity(pos) instanceof CompactBlockBlockEntity storage
                && storage.shouldOutputRedstone()) {
            return 15;
        }
        return 0;
    }

    @Override
    public int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        // Strong and weak power are always the same value.
        return getSignal(state, level, pos, direction);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces opposite to the placer's horizontal look direction.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is applied as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Each property used in registerDefaultState must be listed here.
        builder.add(new Property[]{FACING, HousePainting.PAINT, HousePainting.CAMOUFLAGED});
    }
}
