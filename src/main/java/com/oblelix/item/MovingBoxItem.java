/*
 * Stores one of three payloads in a moving box's custom tag: a single block with its block entity,
 * a linked group of blocks saved as offsets from the clicked block, or a compressed building
 * structure with material bookkeeping. useOn picks the action from what the tag holds; an empty
 * box collects, and a box holding blocks places them and clears itself on success. A stored
 * structure starts in a materials-insufficient state. addMaterial and fillAllMaterials then add up
 * supplied counts per item until every requirement is met, and setBuildingMaterials clears that
 * flag. All state lives in the stack's tag, read and written through ItemDataHelper.
 */
package com.oblelix.item;

import com.oblelix.menu.MovingBoxMaterialsMenu;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;
import com.oblelix.util.MovingStructureData;
import com.oblelix.util.MultiHouseLinkage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * 移動箱アイテム。
 *
 * ブロックを回収する場合は、
 * NBT Structure を使わず Level.SetBlock + BlockEntity NBT の save/load で保存する。
 * 連結された複数棟や建物構造も同じ移動箱に格納できる。
 */
public class MovingBoxItem extends Item {
    /**
     * Keys in the stack's tag. STORED_STATE and STORED_BLOCK_ENTITY hold one block. MULTI_BLOCKS
     * and MULTI_HOUSE_NAMES hold a linked group. STORED_STRUCTURE holds a structure, and the last
     * three structure keys hold its material state. The multi-block parts also use the literal
     * keys X, Y, Z, State and BlockEntity.
     */
    private static final String STORED_STATE = "StoredState";
    private static final String STORED_BLOCK_ENTITY = "StoredBlockEntity";
    private static final String STORED_STRUCTURE = "StoredStructure";
    private static final String HAS_BUILDING_MATERIALS = "HasBuildingMaterials";
    private static final String MATERIALS_INSUFFICIENT = "MaterialsInsufficient";
    private static final String STORED_MATERIAL_COUNTS = "StoredMaterialCounts";
    private static final String MULTI_BLOCKS = "MultiBlocks";
    private static final String MULTI_HOUSE_NAMES = "MultiHouseNames";

    public MovingBoxItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Branch order matters. The insufficient check must come before hasStructure, because
        // every insufficient box also has a structure and would otherwise just FAIL.
        // hasMultiBlocks must come before hasBlock, because hasBlock is also true for multi-block
        // data, and place() rejects that data since it has no STORED_STATE.
        ItemStack stack = context.getItemInHand();

        if (isMaterialsInsufficient(stack)) {
            return openMaterialsMenu(context.getPlayer(), context.getHand(), stack);
        }

        if (hasStructure(stack)) {
            // Structure保持中は対象ブロックを直接触った操作で建物構造/BlockEntity/材料状態を変更しない。
            return InteractionResult.FAIL;
        }

        if (hasMultiBlocks(stack)) {
            return placeMulti(context, stack);
        }

        if (hasBlock(stack)) {
            return place(context, stack);
        }

        return collect(context, stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Right-clicking air only does something while materials are missing; in every other state
        // it passes so normal item use goes on.
        ItemStack stack = player.getItemInHand(hand);
        if (!isMaterialsInsufficient(stack)) {
            return InteractionResultHolder.pass(stack);
        }

        // ブロックを狙っていない右クリックでも材料メニューを開く。
        InteractionResult result = openMaterialsMenu(player, hand, stack);
        return new InteractionResultHolder<>(result, stack);
    }

    private static InteractionResult openMaterialsMenu(Player player, InteractionHand hand, ItemStack stack) {
        // On the client this skips the menu and only returns a client-side success. The server
        // opens the menu and then writes extra data: a boolean false and then the hand, in that
        // order. Whatever reads this buffer must read the same two values in the same order. The
        // result is SUCCESS on the client and CONSUME on the server.
        if (player == null || !isMaterialsInsufficient(stack)) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (containerId, playerInventory, ignored) -> new MovingBoxMaterialsMenu(containerId, playerInventory, hand),
                    Component.translatable("screen.oblelix.moving_box_materials")
            ), buffer -> {
                buffer.writeBoolean(false);
                buffer.writeEnum(hand);
            });
        }
        return InteractionResult.sidedSuccess(player.level().isClientSide);
    }

    /**
     * BlockHitResult から Item#useOn を明示的に呼び出す中継点。
     */
    public static InteractionResult tryUseOnBlock(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (stack.getItem() instanceof MovingBoxItem movingBox) {
            return movingBox.useOn(new UseOnContext(level, player, hand, stack, hitResult));
        }
        return InteractionResult.PASS;
    }

    /**
     * Only blocks that have a block entity are collected; a plain block gives PASS so other
     * handling can run. On the client every check runs, but the world is changed only on the
     * server.
     */
    private static InteractionResult collect(UseOnContext context, ItemStack stack) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Player player = context.getPlayer();

        if (blockEntity == null || state.isAir()) {
            return InteractionResult.PASS;
        }

        // 破壊不可能ブロック（岩盤など）は回収しない。
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return InteractionResult.FAIL;
        }

        if (player != null && !player.mayUseItemAt(pos, context.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }

        // The client stops here before the linkage lookup, so the group collection below runs only
        // on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        // A group of one is just the clicked block and takes the single-block path below.
        List<BlockPos> linkedHouseParts = MultiHouseLinkage.linkedGroup(level, pos);
        if (linkedHouseParts.size() > 1) {
            return collectMulti(context, stack, linkedHouseParts);
        }

        // The data is written to the stack before the block is removed. If removal fails, the tag
        // is cleared again, so the box never holds a copy of a block that is still in the world.
        CompoundTag data = new CompoundTag();
        data.put(STORED_STATE, NbtUtils.writeBlockState(state));
        data.put(STORED_BLOCK_ENTITY, blockEntity.saveWithoutMetadata(level.registryAccess()));
        ItemDataHelper.setTag(stack, data);

        // ブロック回収直前に対応BlockEntityを消す。
        level.removeBlockEntity(pos);

        // If setting air fails, the original state is put back and the saved entity data is loaded
        // into whatever block entity that state creates.
        if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
            ItemDataHelper.setTag(stack, null);
            level.setBlock(pos, state, Block.UPDATE_ALL);
            restoreBlockEntity(level, pos, data.getCompound(STORED_BLOCK_ENTITY));
            return InteractionResult.FAIL;
        }

        level.gameEvent(player, GameEvent.BLOCK_DESTROY, pos);
        level.playSound(null, pos, state.getSoundType(level, pos, player).getBreakSound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Every part is checked and serialized before any world change. A failing part returns FAIL
     * with the world and stack untouched. The world is changed only after the whole list is stored
     * in the stack.
     */
    private static InteractionResult collectMulti(UseOnContext context, ItemStack stack, List<BlockPos> orderedHousePositions) {
        Level level = context.getLevel();
        Player player = context.getPlayer();

        // A group that is already being collected is refused.
        if (MultiHouseLinkage.hasActiveCollection(level, orderedHousePositions)) {
            return InteractionResult.FAIL;
        }

        BlockPos origin = context.getClickedPos();
        ListTag blocks = new ListTag();
        ListTag names = new ListTag();

        for (BlockPos housePos : orderedHousePositions) {
            BlockState state = level.getBlockState(housePos);
            BlockEntity blockEntity = level.getBlockEntity(housePos);
            if (state.isAir() || blockEntity == null || state.getDestroySpeed(level, housePos) < 0.0F) {
                return InteractionResult.FAIL;
            }
            if (player != null && !player.mayUseItemAt(housePos, context.getClickedFace(), stack)) {
                return InteractionResult.FAIL;
            }

            CompoundTag part = new CompoundTag();
            // Offsets are relative to the clicked block. For example, a clicked block at (10,64,5)
            // and a part at (12,64,6) store X=2, Y=0, Z=1.
            BlockPos offset = housePos.subtract(origin);
            part.putInt("X", offset.getX());
            part.putInt("Y", offset.getY());
            part.putInt("Z", offset.getZ());
            part.put("State", NbtUtils.writeBlockState(state));
            CompoundTag blockEntityTag = blockEntity.saveWithoutMetadata(level.registryAccess());
            // A multi house's link is kept as an offset from the clicked block too.
            if (blockEntityTag.contains("LinkedTarget")) {
                // The link is stored as a packed long position; here it is turned into the same
                // kind of offset, so placeMulti can move it together with the parts.
                blockEntityTag.putLong("LinkedTarget",
                        BlockPos.of(blockEntityTag.getLong("LinkedTarget")).subtract(origin).asLong());
            }
            part.put("BlockEntity", blockEntityTag);
            blocks.add(part);
            // Registry ids of each part's block, read only by the tooltip.
            names.add(StringTag.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString()));
        }

        CompoundTag data = new CompoundTag();
        data.put(MULTI_BLOCKS, blocks);
        data.put(MULTI_HOUSE_NAMES, names);
        ItemDataHelper.setTag(stack, data);

        // All block entities go before any block is set to air, so no part is removed while its
        // own or a linked neighbor's block entity is still in place.
        for (BlockPos housePos : orderedHousePositions) {
            level.removeBlockEntity(housePos);
        }
        for (BlockPos housePos : orderedHousePositions) {
            if (!level.setBlock(housePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)) {
                // 事前検査済みのため通常は到達しない。
                return InteractionResult.FAIL;
            }
            level.gameEvent(player, GameEvent.BLOCK_DESTROY, housePos);
        }

        // The break sound comes from the first part. Its state is read back from the saved list,
        // because the world now holds air there.
        BlockState firstState = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), blocks.getCompound(0).getCompound("State"));
        level.playSound(null, origin, firstState.getSoundType(level, origin, player).getBreakSound(), SoundSource.BLOCKS, 1.0F, 1.0F);
        return InteractionResult.SUCCESS;
    }

    /**
     * Places a stored group turned as one rigid unit. Every part is checked on both sides before
     * anything is placed, so an obstructed layout places nothing. The server then places the parts
     * in list order and undoes earlier parts if a later one fails. The stack is cleared only after
     * every part is placed.
     */
    private static InteractionResult placeMulti(UseOnContext context, ItemStack stack) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        CompoundTag data = ItemDataHelper.getTag(stack);
        ListTag blocks = data == null ? new ListTag() : data.getList(MULTI_BLOCKS, Tag.TAG_COMPOUND);
        if (blocks.isEmpty()) {
            return InteractionResult.FAIL;
        }

        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        // The origin is the clicked block if it can be replaced; otherwise it is the block next to
        // the clicked face. All stored offsets are measured from here.
        BlockPos origin = placeContext.getClickedPos();

        // 方向は複数棟全体の相対位置を保ったまま回転する。鏡写しは行わない。
        BlockState firstState = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), blocks.getCompound(0).getCompound("State"));
        Direction originalFacing = firstState.hasProperty(HorizontalDirectionalBlock.FACING)
                ? firstState.getValue(HorizontalDirectionalBlock.FACING)
                : Direction.NORTH;
        Direction targetFacing = context.getHorizontalDirection().getOpposite();
        // Quarter turns come from the 2D indices (south 0, west 1, north 2, east 3). For example,
        // a first part that faced north (2), placed while the player looks north, gets target
        // south (0), and floorMod(0 - 2, 4) = 2, a half turn. A first part with no FACING counts
        // as north.
        int rotationSteps = Math.floorMod(targetFacing.get2DDataValue() - originalFacing.get2DDataValue(), 4);

        List<PlacementEntry> entries = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag part = blocks.getCompound(i);
            BlockPos relative = rotateOffset(new BlockPos(part.getInt("X"), part.getInt("Y"), part.getInt("Z")), rotationSteps);
            BlockPos placePos = origin.offset(relative);
            BlockState state = rotateState(NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), part.getCompound("State")), rotationSteps);
            BlockState replacedState = level.getBlockState(placePos);

            // The same acceptance rules as single placement, applied to each rotated part in turn.
            if (state.isAir()
                    || !replacedState.canBeReplaced(placeContext)
                    || !level.getWorldBorder().isWithinBounds(placePos)
                    || (player != null && !player.mayUseItemAt(placePos, context.getClickedFace(), stack))
                    || !state.canSurvive(level, placePos)
                    || !level.isUnobstructed(state, placePos, player == null ? CollisionContext.empty() : CollisionContext.of(player))) {
                // 相対配置を保ったまま置けない場合は何も配置しない。
                if (!level.isClientSide && player != null) {
                    player.displayClientMessage(Component.translatable("message.oblelix.moving_box.multi_overlap"), true);
                }
                return InteractionResult.FAIL;
            }
            CompoundTag blockEntityTag = part.getCompound("BlockEntity");
            // A multi house's link offset moves and turns with the parts.
            if (blockEntityTag.contains("LinkedTarget")) {
                // The stored link offset is turned by the same steps and added to the origin,
                // which makes it an absolute position again.
                blockEntityTag.putLong("LinkedTarget", origin.offset(
                        rotateOffset(BlockPos.of(blockEntityTag.getLong("LinkedTarget")), rotationSteps)).asLong());
            }
            entries.add(new PlacementEntry(placePos, state, replacedState, blockEntityTag));
        }

        // The client only predicts success after all checks pass; placement happens on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        List<PlacementEntry> placed = new ArrayList<>();
        for (PlacementEntry entry : entries) {
            // The part that failed is not in placed yet, so rollback restores only the parts
            // placed before it.
            if (!level.setBlock(entry.pos(), entry.state(), Block.UPDATE_ALL)) {
                rollbackPlacements(level, placed);
                return InteractionResult.FAIL;
            }
            BlockEntity blockEntity = level.getBlockEntity(entry.pos());
            if (blockEntity == null) {
                rollbackPlacements(level, placed);
                return InteractionResult.FAIL;
            }
            // The entity data is loaded after setBlock, so it lands in the block entity the new
            // state created, not in a stale one.
            blockEntity.loadWithComponents(entry.blockEntityTag(), level.registryAccess());
            blockEntity.setChanged();
            placed.add(entry);
            // Tells clients about the block again so they see the block entity data just loaded.
            level.sendBlockUpdated(entry.pos(), entry.state(), entry.state(), Block.UPDATE_ALL);
            level.gameEvent(player, GameEvent.BLOCK_PLACE, entry.pos());
        }

        level.playSound(null, origin, entries.get(0).state().getSoundType(level, origin, player).getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        // The stack is emptied only after all parts are placed, so a failure leaves the group in
        // the box.
        ItemDataHelper.setTag(stack, null);
        return InteractionResult.SUCCESS;
    }

    /**
     * Turns an offset clockwise seen from above by 0 to 3 quarter turns; Y never changes. For
     * example, (2,0,1) after one step becomes (-1,0,2). Any other step value leaves the offset
     * unchanged, and floorMod in placeMulti always gives 0 to 3.
     */
    private static BlockPos rotateOffset(BlockPos offset, int steps) {
        return switch (steps) {
            case 1 -> new BlockPos(-offset.getZ(), offset.getY(), offset.getX());
            case 2 -> new BlockPos(-offset.getX(), offset.getY(), -offset.getZ());
            case 3 -> new BlockPos(offset.getZ(), offset.getY(), -offset.getX());
            default -> offset;
        };
    }

    /**
     * Only the horizontal FACING property is turned, clockwise, to match rotateOffset. Any other
     * directional property stays as stored.
     */
    private static BlockState rotateState(BlockState state, int steps) {
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return state;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        for (int i = 0; i < steps; i++) {
            facing = facing.getClockWise();
        }
        return state.setValue(HorizontalDirectionalBlock.FACING, facing);
    }

    /**
     * Each placed entry's block entity is removed before its replaced state comes back, the same
     * order collection uses.
     */
    private static void rollbackPlacements(Level level, List<PlacementEntry> placed) {
        for (PlacementEntry entry : placed) {
            level.removeBlockEntity(entry.pos());
            level.setBlock(entry.pos(), entry.replacedState(), Block.UPDATE_ALL);
        }
    }

    /**
     * One part ready to place: its final position, its rotated state, the state it replaces (for
     * rollback), and its entity data with the link already absolute.
     */
    private record PlacementEntry(BlockPos pos, BlockState state, BlockState replacedState, CompoundTag blockEntityTag) {
    }

    /**
     * Places the single stored block where a normal block would go. Any failure after setBlock
     * puts the replaced state back. The stack is cleared only once the block and its entity data
     * are both in place.
     */
    private static InteractionResult place(UseOnContext context, ItemStack stack) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        CompoundTag data = ItemDataHelper.getTag(stack);
        if (data == null || !data.contains(STORED_STATE) || !data.contains(STORED_BLOCK_ENTITY)) {
            return InteractionResult.FAIL;
        }

        BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), data.getCompound(STORED_STATE));
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        // The stored facing is dropped; the block is turned to face the player.
        state = orientForPlacement(state, placeContext);

        BlockPos pos = placeContext.getClickedPos();
        BlockState replacedState = level.getBlockState(pos);
        if (state.isAir()
                || !replacedState.canBeReplaced(placeContext)
                || !level.getWorldBorder().isWithinBounds(pos)
                || (player != null && !player.mayUseItemAt(pos, context.getClickedFace(), stack))
                || !state.canSurvive(level, pos)
                || !level.isUnobstructed(state, pos, player == null ? CollisionContext.empty() : CollisionContext.of(player))) {
            return InteractionResult.FAIL;
        }

        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }

        // A state that creates no block entity cannot take the saved data, so the old block comes
        // back.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) {
            level.setBlock(pos, replacedState, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }

        try {
            blockEntity.loadWithComponents(data.getCompound(STORED_BLOCK_ENTITY), level.registryAccess());
            blockEntity.setChanged();
        } catch (RuntimeException exception) {
            // Entity data that fails to load is not left half-applied; the block entity and the
            // block are both removed again.
            level.removeBlockEntity(pos);
            level.setBlock(pos, replacedState, Block.UPDATE_ALL);
            return InteractionResult.FAIL;
        }

        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        level.gameEvent(player, GameEvent.BLOCK_PLACE, pos);
        level.playSound(null, pos, state.getSoundType(level, pos, player).getPlaceSound(), SoundSource.BLOCKS, 1.0F, 0.8F);
        ItemDataHelper.setTag(stack, null);
        return InteractionResult.SUCCESS;
    }

    private static BlockState orientForPlacement(BlockState state, BlockPlaceContext placeContext) {
        // プレイヤーの方へ正面が来るよう横向き方向だけ回す。
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return state.setValue(HorizontalDirectionalBlock.FACING, placeContext.getHorizontalDirection().getOpposite());
        }
        return state;
    }

    /**
     * Does nothing if the restored state creates no block entity.
     */
    private static void restoreBlockEntity(Level level, BlockPos pos, CompoundTag data) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            blockEntity.loadWithComponents(data, level.registryAccess());
            blockEntity.setChanged();
        }
    }

    /**
     * True for either a single block or a non-empty group. storeStructure and
     * updateStoredStructure therefore refuse a box that holds any blocks.
     */
    public static boolean hasBlock(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && (tag.contains(STORED_STATE) && tag.contains(STORED_BLOCK_ENTITY)
                || tag.contains(MULTI_BLOCKS, Tag.TAG_LIST) && !tag.getList(MULTI_BLOCKS, Tag.TAG_COMPOUND).isEmpty());
    }

    public static boolean hasMultiBlocks(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(MULTI_BLOCKS, Tag.TAG_LIST) && !tag.getList(MULTI_BLOCKS, Tag.TAG_COMPOUND).isEmpty();
    }

    /**
     * 建物構造ごと移動箱に格納されているかを返す。
     */
    public static boolean hasStructure(ItemStack stack) {
        // Both a byte array and a compound count as a structure; getStructure decodes each form.
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && (tag.contains(STORED_STRUCTURE, Tag.TAG_BYTE_ARRAY) || tag.contains(STORED_STRUCTURE, Tag.TAG_COMPOUND));
    }

    /**
     * Refuses when the stack is not a moving box, when it already holds blocks or a structure, or
     * when the structure is null or empty. Encoded data larger than
     * MovingStructureData.MAX_SYNCED_BYTES is refused too. On success the whole tag is replaced by
     * a new one. On any refusal or IOException the stack is not changed.
     */
    public static boolean storeStructure(ItemStack stack, MovingStructureData structure, HolderLookup.Provider registries) {
        if (!stack.is(ModItems.MOVING_BOX.get()) || hasBlock(stack) || hasStructure(stack) || structure == null || structure.isEmpty()) {
            return false;
        }
        try {
            byte[] compressed = structure.toCompressedBytes(registries);
            if (compressed.length > MovingStructureData.MAX_SYNCED_BYTES) {
                return false;
            }
            CompoundTag tag = new CompoundTag();
            tag.putByteArray(STORED_STRUCTURE, compressed);
            // 格納直後は材料不足状態とする。
            tag.putBoolean(HAS_BUILDING_MATERIALS, false);
            tag.putBoolean(MATERIALS_INSUFFICIENT, true);
            ItemDataHelper.setTag(stack, tag);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * 保持中の構造データを同じ移動箱へ保存し直し、材料状態を更新する。
     */
    public static boolean updateStoredStructure(ItemStack stack, MovingStructureData structure, HolderLookup.Provider registries, boolean buildingMaterials) {
        // Unlike storeStructure, this accepts a box that already holds a structure. It keeps any
        // other keys already in the tag and always clears the insufficient flag. Passing false
        // also drops the supplied counts.
        if (!stack.is(ModItems.MOVING_BOX.get()) || hasBlock(stack) || structure == null || structure.isEmpty()) {
            return false;
        }
        try {
            byte[] compressed = structure.toCompressedBytes(registries);
            if (compressed.length > MovingStructureData.MAX_SYNCED_BYTES) {
                return false;
            }
            CompoundTag tag = ItemDataHelper.getTag(stack);
            if (tag == null) {
                tag = new CompoundTag();
            }
            tag.putByteArray(STORED_STRUCTURE, compressed);
            tag.putBoolean(HAS_BUILDING_MATERIALS, buildingMaterials);
            tag.putBoolean(MATERIALS_INSUFFICIENT, false);
            if (!buildingMaterials) {
                tag.remove(STORED_MATERIAL_COUNTS);
            }
            ItemDataHelper.setTag(stack, tag);
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    public static boolean hasBuildingMaterials(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        // A structure tag with no HAS_BUILDING_MATERIALS key counts as having materials.
        return hasStructure(stack) && (tag == null || !tag.contains(HAS_BUILDING_MATERIALS) || tag.getBoolean(HAS_BUILDING_MATERIALS));
    }

    public static boolean isMaterialsInsufficient(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        // A missing MATERIALS_INSUFFICIENT key reads as false, so only an explicit true flag
        // blocks the box.
        return hasStructure(stack) && tag != null && tag.getBoolean(MATERIALS_INSUFFICIENT);
    }

    /**
     * Does nothing when no structure is held. Any call clears the insufficient flag, whatever the
     * value given.
     */
    public static void setBuildingMaterials(ItemStack stack, boolean buildingMaterials) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null || !hasStructure(stack)) {
            return;
        }
        tag.putBoolean(HAS_BUILDING_MATERIALS, buildingMaterials);
        tag.putBoolean(MATERIALS_INSUFFICIENT, false);
        if (!buildingMaterials) {
            tag.remove(STORED_MATERIAL_COUNTS);
        }
        ItemDataHelper.setTag(stack, tag);
    }

    /**
     * Returns an empty list when there is no structure or it fails to decode. Each block entry
     * that consumes material adds one to the count for its required item. Supplied counts are read
     * by registry id, and negative values are clamped to 0.
     */
    public static List<MaterialRequirement> getMaterialRequirements(ItemStack stack, HolderLookup.Provider registries) {
        MovingStructureData structure = getStructure(stack, registries);
        if (structure == null) {
            return List.of();
        }
        // LinkedHashMap keeps first-seen order, and the stream sort is stable, so that order
        // breaks remaining ties.
        Map<Item, Integer> required = new LinkedHashMap<>();
        for (MovingStructureData.Entry entry : structure.blocks()) {
            if (!entry.consumesMaterial()) {
                continue;
            }
            ItemStack requirement = entry.requiredItem();
            if (!requirement.isEmpty()) {
                required.merge(requirement.getItem(), 1, Integer::sum);
            }
        }
        CompoundTag tag = ItemDataHelper.getTag(stack);
        CompoundTag supplied = tag != null && tag.contains(STORED_MATERIAL_COUNTS, Tag.TAG_COMPOUND)
                ? tag.getCompound(STORED_MATERIAL_COUNTS)
                : new CompoundTag();
        // Unmet requirements come first (false sorts before true), then the largest missing count,
        // then the largest required count. For example, A 5/5, B 0/3 and C 8/10 sort as B (missing
        // 3), C (missing 2), A.
        return required.entrySet().stream()
                .map(entry -> {
                    String key = BuiltInRegistries.ITEM.getKey(entry.getKey()).toString();
                    return new MaterialRequirement(new ItemStack(entry.getKey()), entry.getValue(), Math.max(0, supplied.getInt(key)));
                })
                .sorted(Comparator.comparing((MaterialRequirement requirement) -> requirement.missing() == 0)
                        .thenComparing(Comparator.comparing(MaterialRequirement::missing).reversed())
                        .thenComparing(Comparator.comparing(MaterialRequirement::required).reversed()))
                .toList();
    }

    /**
     * Returns how many of the offered amount were taken, from 0 to amount. An offered item is
     * matched against the plain ItemStack each requirement is built from, so a stack whose
     * components differ from that plain item is not matched and gives 0.
     */
    public static int addMaterial(ItemStack stack, ItemStack offered, int amount, HolderLookup.Provider registries) {
        if (!isMaterialsInsufficient(stack) || offered.isEmpty() || amount <= 0) {
            return 0;
        }
        List<MaterialRequirement> requirements = getMaterialRequirements(stack, registries);
        MaterialRequirement selected = requirements.stream()
                .filter(requirement -> ItemStack.isSameItemSameComponents(requirement.stack(), offered))
                .findFirst()
                .orElse(null);
        if (selected == null) {
            return 0;
        }
        // Accepts no more than what is still needed. For example, with 10 required and 7 supplied,
        // offering 5 accepts 3.
        int accepted = Math.min(amount, Math.max(0, selected.required() - selected.supplied()));
        if (accepted <= 0) {
            return 0;
        }
        ItemDataHelper.update(stack, tag -> {
            CompoundTag counts = tag.contains(STORED_MATERIAL_COUNTS, Tag.TAG_COMPOUND)
                    ? tag.getCompound(STORED_MATERIAL_COUNTS)
                    : new CompoundTag();
            String itemKey = BuiltInRegistries.ITEM.getKey(offered.getItem()).toString();
            counts.putInt(itemKey, counts.getInt(itemKey) + accepted);
            tag.put(STORED_MATERIAL_COUNTS, counts);
        });
        // The requirements are read again after the update. If every item is now fully supplied,
        // setBuildingMaterials clears the insufficient flag and further offers return 0.
        List<MaterialRequirement> refreshed = getMaterialRequirements(stack, registries);
        boolean complete = refreshed.stream().allMatch(requirement -> requirement.supplied() >= requirement.required());
        if (complete) {
            setBuildingMaterials(stack, true);
        }
        return accepted;
    }

    /**
     * Works even when no requirement list can be built. The stored counts are replaced so each
     * item exactly equals its required amount, and the box is then marked as having materials.
     */
    public static boolean fillAllMaterials(ItemStack stack, HolderLookup.Provider registries) {
        if (!isMaterialsInsufficient(stack)) {
            return false;
        }
        ItemDataHelper.update(stack, tag -> {
            CompoundTag counts = new CompoundTag();
            for (MaterialRequirement requirement : getMaterialRequirements(stack, registries)) {
                String itemKey = BuiltInRegistries.ITEM.getKey(requirement.stack().getItem()).toString();
                counts.putInt(itemKey, requirement.required());
            }
            tag.put(STORED_MATERIAL_COUNTS, counts);
        });
        setBuildingMaterials(stack, true);
        return true;
    }

    /**
     * missing() is clamped at 0, so oversupply never counts as negative.
     */
    public record MaterialRequirement(ItemStack stack, int required, int supplied) {
        public int missing() {
            return Math.max(0, required - supplied);
        }
    }

    @Nullable
    public static MovingStructureData getStructure(ItemStack stack, HolderLookup.Provider registries) {
        // Decoding errors of either kind return null, so callers treat a damaged structure the
        // same as no structure.
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null || !hasStructure(stack)) {
            return null;
        }
        try {
            if (tag.contains(STORED_STRUCTURE, Tag.TAG_BYTE_ARRAY)) {
                return MovingStructureData.fromCompressedBytes(tag.getByteArray(STORED_STRUCTURE), registries, false);
            }
            return MovingStructureData.load(tag.getCompound(STORED_STRUCTURE), registries, false);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Removes only the structure and material keys. If nothing else remains, the tag is cleared
     * entirely.
     */
    public static void clearStructure(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag == null) {
            return;
        }
        tag.remove(STORED_STRUCTURE);
        tag.remove(HAS_BUILDING_MATERIALS);
        tag.remove(MATERIALS_INSUFFICIENT);
        tag.remove(STORED_MATERIAL_COUNTS);
        ItemDataHelper.setTag(stack, tag.isEmpty() ? null : tag);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return hasBlock(stack) || hasMultiBlocks(stack) || hasStructure(stack) || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Tooltip priority is group, then structure, then single block, then empty. If the
        // structure fails to decode, the tooltip falls through to the later branches.
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag != null && hasMultiBlocks(stack)) {
            tooltip.add(Component.translatable("tooltip.oblelix.moving_box.multi").withStyle(ChatFormatting.AQUA));
            ListTag names = tag.getList(MULTI_HOUSE_NAMES, Tag.TAG_STRING);
            for (int i = 0; i < names.size(); i++) {
                // Ids that fail to parse are skipped rather than shown.
                ResourceLocation id = ResourceLocation.tryParse(names.getString(i));
                if (id != null) {
                    tooltip.add(BuiltInRegistries.BLOCK.get(id).getName().copy().withStyle(ChatFormatting.GRAY));
                }
            }
            return;
        }
        if (tag != null && hasStructure(stack)) {
            MovingStructureData structure = getStructure(stack, context.registries());
            if (structure != null) {
                tooltip.add(Component.translatable("tooltip.oblelix.moving_box.structure", structure.sizeX(), structure.sizeY(), structure.sizeZ()).withStyle(ChatFormatting.AQUA));
                // The insufficient flag wins over the materials flag, so a box in that state
                // always shows the red line.
                String materialsKey = isMaterialsInsufficient(stack) ? "tooltip.oblelix.moving_box.materials_insufficient" : hasBuildingMaterials(stack) ? "tooltip.oblelix.moving_box.materials_yes" : "tooltip.oblelix.moving_box.materials_no";
                tooltip.add(Component.translatable(materialsKey).withStyle(isMaterialsInsufficient(stack) ? ChatFormatting.RED : hasBuildingMaterials(stack) ? ChatFormatting.GREEN : ChatFormatting.GRAY));
                tooltip.add(Component.translatable("tooltip.oblelix.moving_box.structure_locked").withStyle(ChatFormatting.DARK_GRAY));
                return;
            }
        }
        if (tag != null && tag.contains(STORED_STATE)) {
            BlockState state = NbtUtils.readBlockState(context.registries().lookupOrThrow(Registries.BLOCK), tag.getCompound(STORED_STATE));
            tooltip.add(Component.translatable("tooltip.oblelix.moving_box.block", state.getBlock().getName()).withStyle(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.translatable("tooltip.oblelix.moving_box.empty").withStyle(ChatFormatting.GRAY));
    }
}
