/*
 * Keeps one target house in the item's custom data under a single "Target" compound that holds the
 * dimension, coordinates, block id, block entity type and appearance, plus two Ender keywords when
 * the house is linked. On the server, clicking a house goes through handleHouseUse. An empty item
 * records the house. A filled item either pastes Ender keywords into the clicked Ender house or
 * reports that it is occupied. Teleporter houses take their own two-click path, which records one
 * house and then links it with a second. Sneak-use clears the target, and the static getters and
 * tryUseOnHouse let other code read the same compound or run the same logic.
 */
package com.oblelix.item;

import com.oblelix.block.HouseBlock;
import com.oblelix.block.HousePaintVariant;
import com.oblelix.block.HousePainting;
import com.oblelix.block.MachineHouseBlock;
import com.oblelix.block.MiningHouseBlock;
import com.oblelix.block.WorkHouseBlock;
import com.oblelix.blockentity.EnderHouseBlockEntity;
import com.oblelix.blockentity.HouseAppearanceBlockEntity;
import com.oblelix.blockentity.TeleporterHouseBlockEntity;
import com.oblelix.registry.ModBlocks;
import com.oblelix.util.ItemDataHelper;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CoordinateMemoryItem extends Item {
    /**
     * Keys inside the Target compound; TARGET_TAG is the only key written at the top level of the
     * item's data, so removing it discards every recorded value at once.
     */
    private static final String TARGET_TAG = "Target";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String X_TAG = "X";
    private static final String Y_TAG = "Y";
    private static final String Z_TAG = "Z";
    private static final String BLOCK_TAG = "Block";
    private static final String BLOCK_ENTITY_TAG = "BlockEntity";
    private static final String PAINT_TAG = "Paint";
    private static final String CAMOUFLAGE_BLOCK_TAG = "CamouflageBlock";
    private static final String ENDER_FIRST_TAG = "EnderKeywordA";
    private static final String ENDER_SECOND_TAG = "EnderKeywordB";
    private static final String ENDER_TYPE_TAG = "EnderType";
    /**
     * Written under ENDER_TYPE_TAG, but every reader here tests only whether that key is present,
     * not this value.
     */
    private static final String ENDER_TYPE = "ender";
    /**
     * Boolean flag added only by the teleporter path, so a later click knows the target came from
     * a teleporter house.
     */
    private static final String TELEPORTER_TAG = "TeleporterHouse";

    public CoordinateMemoryItem(Properties properties) {
        super(properties);
    }

    /**
     * The other getters check this first, because getCompound on a missing key yields an empty
     * compound and cannot tell "nothing stored" from stored zeros.
     */
    public static boolean hasTarget(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(TARGET_TAG);
    }

    /**
     * Never returns null: with no data or no target, getInt reads 0 and getString reads "", so an
     * empty item looks like a target at 0, 0, 0 unless hasTarget is checked.
     */
    public static CompoundTag getTarget(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag == null ? new CompoundTag() : tag.getCompound(TARGET_TAG);
    }

    /** 获取记录的目标 BlockPos。未记录时返回 null，调用者应在使用前检查存在性。 */
    @Nullable
    public static BlockPos getTargetPos(ItemStack stack) {
        if (!hasTarget(stack)) return null;
        CompoundTag tag = getTarget(stack);
        // All three coordinates must be present; a compound with X and Y but no Z gives null
        // rather than a position with Z read as 0.
        if (!tag.contains(X_TAG) || !tag.contains(Y_TAG) || !tag.contains(Z_TAG)) return null;
        return new BlockPos(tag.getInt(X_TAG), tag.getInt(Y_TAG), tag.getInt(Z_TAG));
    }

    @Nullable
    public static ResourceLocation getTargetDimension(ItemStack stack) {
        if (!hasTarget(stack)) return null;
        String dim = getTarget(stack).getString(DIMENSION_TAG);
        // A blank string and a string that tryParse rejects both give null.
        return dim.isBlank() ? null : ResourceLocation.tryParse(dim);
    }

    @Nullable
    public static ResourceLocation getTargetBlockId(ItemStack stack) {
        if (!hasTarget(stack)) {
            return null;
        }

        String blockId = getTarget(stack).getString(BLOCK_TAG);
        return blockId.isBlank() ? null : ResourceLocation.tryParse(blockId);
    }

    @Nullable
    public static ResourceLocation getTargetHouseTypeId(ItemStack stack) {
        return getTargetBlockId(stack);
    }

    public static boolean hasTargetHouseType(ItemStack stack) {
        return getTargetHouseTypeKey(stack) != null;
    }

    /**
     * Builds a key from the block id plus its appearance, with camouflage taking priority over
     * paint. For example, block "a:b" with Paint "c" gives "a:b|paint:c", and with no appearance
     * it gives plain "a:b".
     */
    @Nullable
    public static String getTargetHouseTypeKey(ItemStack stack) {
        ResourceLocation blockId = getTargetHouseTypeId(stack);
        if (blockId == null) {
            return null;
        }

        CompoundTag target = getTarget(stack);
        if (target.contains(CAMOUFLAGE_BLOCK_TAG)) {
            return blockId + "|camouflage:" + target.getString(CAMOUFLAGE_BLOCK_TAG);
        }
        if (target.contains(PAINT_TAG)) {
            return blockId + "|paint:" + target.getString(PAINT_TAG);
        }
        return blockId.toString();
    }

    /**
     * Compares registry keys, so it is false when nothing is recorded or the stored id does not
     * parse.
     */
    public static boolean targetsBlock(ItemStack stack, Block block) {
        ResourceLocation target = getTargetBlockId(stack);
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
        return target != null && target.equals(blockId);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!player.isShiftKeyDown()) {
            return InteractionResultHolder.pass(stack);
        }

        if (!level.isClientSide) {
            clearTarget(stack);
            player.displayClientMessage(Component.translatable("message.oblelix.coordinate_memory.cleared"), true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        // Sneaking is checked before the block type, so a sneak-click on any block, house or not,
        // clears the target.
        if (context.getPlayer() != null && context.getPlayer().isShiftKeyDown()) {
            if (!level.isClientSide) {
                clearTarget(stack);
                context.getPlayer().displayClientMessage(Component.translatable("message.oblelix.coordinate_memory.cleared"), true);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        // Non-house blocks pass so the clicked block's own interaction can proceed.
        if (!isHouseBlock(state.getBlock())) {
            return InteractionResult.PASS;
        }

        // Only the server changes data. A result other than CONSUME from the handler is returned
        // as is, and CONSUME falls through to sidedSuccess, which gives CONSUME on the server and
        // SUCCESS on the client.
        if (!level.isClientSide) {
            InteractionResult result = handleHouseUse(stack, level, pos, state, context.getPlayer());
            if (result != InteractionResult.CONSUME) {
                return result;
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Removes only the Target entry, leaving any other item data in place, and writes the tag back
     * through ItemDataHelper; with no data at all it does nothing.
     */
    private static void clearTarget(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        if (tag != null) {
            tag.remove(TARGET_TAG);
            ItemDataHelper.setTag(stack, tag);
        }
    }

    /**
     * The teleporter check comes first, so teleporter houses never reach the record-or-paste logic
     * below. A filled item is not overwritten: only an Ender target can be used again elsewhere,
     * and anything else is reported as occupied.
     */
    private static InteractionResult handleHouseUse(ItemStack stack, Level level, BlockPos pos, BlockState state, @Nullable Player player) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof TeleporterHouseBlockEntity teleporterHouse) {
            return handleTeleporterHouseUse(stack, level, pos, teleporterHouse, player);
        }

        if (hasTarget(stack)) {
            CompoundTag target = getTarget(stack);
            if (target.contains(ENDER_TYPE_TAG)) {
                return pasteEnderPassword(blockEntity, target, player);
            }
            notify(player, "message.oblelix.coordinate_memory.occupied");
            return InteractionResult.CONSUME;
        }

        // Recording happens before the Ender check because that check reads the newly recorded
        // target. An Ender house without a link gets no ENDER_TYPE_TAG from recordEnderData, so
        // its record is undone right away.
        recordHouse(stack, level, pos, state);
        if (isUnlinkedEnderHouse(blockEntity, getTarget(stack))) {
            clearTarget(stack);
            notify(player, "message.oblelix.coordinate_memory.need_link");
            return InteractionResult.CONSUME;
        }
        // Ender targets report "copied" because their keywords are meant to be pasted, and other
        // houses report "recorded".
        if (player != null) {
            player.displayClientMessage(Component.translatable(
                    getTarget(stack).contains(ENDER_TYPE_TAG)
                            ? "message.oblelix.coordinate_memory.copied"
                            : "message.oblelix.coordinate_memory.recorded"), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * The first click, with the item empty, records an unlinked teleporter house that has a
     * villager. A second click on a different unlinked teleporter house in the same dimension
     * links the two both ways and empties the item. Each refusal keeps the item unchanged, so the
     * player can retry.
     */
    private static InteractionResult handleTeleporterHouseUse(ItemStack stack, Level level, BlockPos pos, TeleporterHouseBlockEntity teleporterHouse, @Nullable Player player) {
        if (teleporterHouse.hasLink()) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_already_linked");
            return InteractionResult.CONSUME;
        }

        if (!hasTarget(stack)) {
            if (!teleporterHouse.hasVillager()) {
                notify(player, "message.oblelix.coordinate_memory.teleporter_need_villager");
                return InteractionResult.CONSUME;
            }

            // recordHouse replaces Target with a fresh compound, so the flag has to be added
            // afterwards by reading Target back and putting it again.
            recordHouse(stack, level, pos, level.getBlockState(pos));
            ItemDataHelper.update(stack, tag -> {
                CompoundTag target = tag.getCompound(TARGET_TAG);
                target.putBoolean(TELEPORTER_TAG, true);
                tag.put(TARGET_TAG, target);
            });
            notify(player, "message.oblelix.coordinate_memory.teleporter_recorded");
            return InteractionResult.CONSUME;
        }

        CompoundTag target = getTarget(stack);
        // Accepts the target if it carries the teleporter flag or its recorded block is the
        // teleporter house; a recorded ordinary house is reported as occupied.
        if (!target.contains(TELEPORTER_TAG) && !targetsBlock(stack, ModBlocks.TELEPORTER_HOUSE.get())) {
            notify(player, "message.oblelix.coordinate_memory.occupied");
            return InteractionResult.CONSUME;
        }

        // Compares dimension ids as strings, for example "minecraft:overworld" against the stored
        // value, so links never cross dimensions.
        if (!level.dimension().location().toString().equals(target.getString(DIMENSION_TAG))) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_wrong_dimension");
            return InteractionResult.CONSUME;
        }
        if (!teleporterHouse.hasVillager()) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_need_villager");
            return InteractionResult.CONSUME;
        }

        // Missing coordinate keys would read as 0; recorded teleporter targets have all three keys
        // because recordHouse writes them.
        BlockPos sourcePos = new BlockPos(target.getInt(X_TAG), target.getInt(Y_TAG), target.getInt(Z_TAG));
        if (sourcePos.equals(pos)) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_same_house");
            return InteractionResult.CONSUME;
        }
        // Loads the chunk at the source position so that getBlockEntity can find a source house
        // far away; without this, an unloaded source would be reported as missing.
        level.getChunkAt(sourcePos);
        // The source is checked again because it may have been broken, linked elsewhere or lost
        // its villager since it was recorded.
        if (!(level.getBlockEntity(sourcePos) instanceof TeleporterHouseBlockEntity sourceHouse)) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_missing");
            return InteractionResult.CONSUME;
        }
        if (sourceHouse.hasLink()) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_already_linked");
            return InteractionResult.CONSUME;
        }
        if (!sourceHouse.hasVillager()) {
            notify(player, "message.oblelix.coordinate_memory.teleporter_need_villager");
            return InteractionResult.CONSUME;
        }

        // Each house is given the other's position, and the item is cleared only after both links
        // are made.
        sourceHouse.link(pos);
        teleporterHouse.link(sourcePos);
        clearTarget(stack);
        notify(player, "message.oblelix.coordinate_memory.teleporter_linked");
        return InteractionResult.CONSUME;
    }

    private static boolean isUnlinkedEnderHouse(@Nullable BlockEntity blockEntity, CompoundTag target) {
        return blockEntity instanceof EnderHouseBlockEntity && !target.contains(ENDER_TYPE_TAG);
    }

    /**
     * Runs the same house logic for code that handles the click itself instead of through useOn.
     * On the client it returns SUCCESS without changing anything.
     */
    public static InteractionResult tryUseOnHouse(ItemStack stack, Level level, BlockPos pos, BlockState state, @Nullable Player player) {
        if (!(stack.getItem() instanceof CoordinateMemoryItem) || !isHouseBlock(state.getBlock())) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            return handleHouseUse(stack, level, pos, state, player);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * The item shows an enchantment glint whenever a target is stored.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return hasTarget(stack);
    }

    /**
     * Lists the coordinates, the raw dimension id and the translated block name, then the
     * appearance, with camouflage shown in place of paint when both exist, and finally an Ender
     * marker.
     */
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        if (!hasTarget(stack)) {
            tooltip.add(Component.translatable("tooltip.oblelix.coordinate_memory.empty").withStyle(ChatFormatting.GRAY));
            return;
        }

        CompoundTag target = getTarget(stack);
        tooltip.add(Component.translatable(
                "tooltip.oblelix.coordinate_memory.target",
                target.getInt(X_TAG),
                target.getInt(Y_TAG),
                target.getInt(Z_TAG)
        ).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.literal(target.getString(DIMENSION_TAG)).withStyle(ChatFormatting.DARK_GRAY));
        String blockId = target.getString(BLOCK_TAG);
        if (!blockId.isBlank()) {
            tooltip.add(blockName(blockId).copy().withStyle(ChatFormatting.DARK_AQUA));
        }
        if (target.contains(CAMOUFLAGE_BLOCK_TAG)) {
            tooltip.add(Component.translatable(
                    "tooltip.oblelix.coordinate_memory.appearance",
                    blockName(target.getString(CAMOUFLAGE_BLOCK_TAG))
            ).withStyle(ChatFormatting.AQUA));
        } else if (target.contains(PAINT_TAG)) {
            tooltip.add(Component.translatable(
                    "tooltip.oblelix.coordinate_memory.appearance",
                    paintName(target.getString(PAINT_TAG))
            ).withStyle(ChatFormatting.AQUA));
        }
        if (target.contains(ENDER_TYPE_TAG)) {
            tooltip.add(Component.translatable("tooltip.oblelix.coordinate_memory.ender").withStyle(ChatFormatting.AQUA));
        }
    }

    /**
     * Only these four block classes let useOn and tryUseOnHouse go on; any other block passes.
     */
    private static boolean isHouseBlock(Block block) {
        return block instanceof HouseBlock
                || block instanceof MachineHouseBlock
                || block instanceof MiningHouseBlock
                || block instanceof WorkHouseBlock;
    }

    /**
     * Builds a new compound each time, so keys from an earlier target, such as the teleporter
     * flag, never carry over. The block entity type id is stored only when the registry returns a
     * key.
     */
    private static void recordHouse(ItemStack stack, Level level, BlockPos pos, BlockState state) {
        CompoundTag target = new CompoundTag();
        target.putString(DIMENSION_TAG, level.dimension().location().toString());
        target.putInt(X_TAG, pos.getX());
        target.putInt(Y_TAG, pos.getY());
        target.putInt(Z_TAG, pos.getZ());
        target.putString(BLOCK_TAG, blockId(state));
        recordAppearance(target, state, level.getBlockEntity(pos));

        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            ResourceLocation blockEntityId = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType());
            if (blockEntityId != null) {
                target.putString(BLOCK_ENTITY_TAG, blockEntityId.toString());
            }
            recordEnderData(target, blockEntity);
        }
        ItemDataHelper.update(stack, tag -> tag.put(TARGET_TAG, target));
    }

    /**
     * Copies the stored keywords into the clicked Ender house, which must have a villager. The
     * target is kept afterwards, so the same keywords can be pasted into several houses.
     */
    private static InteractionResult pasteEnderPassword(@Nullable BlockEntity blockEntity, CompoundTag target, @Nullable Player player) {
        String first = target.getString(ENDER_FIRST_TAG);
        String second = target.getString(ENDER_SECOND_TAG);
        if (blockEntity instanceof EnderHouseBlockEntity enderHouse) {
            if (!enderHouse.hasVillager()) {
                notify(player, "message.oblelix.coordinate_memory.need_villager");
                return InteractionResult.CONSUME;
            }
            enderHouse.link(first, second);
            notify(player, "message.oblelix.coordinate_memory.pasted");
            return InteractionResult.CONSUME;
        }
        notify(player, "message.oblelix.coordinate_memory.occupied");
        return InteractionResult.CONSUME;
    }

    private static void notify(@Nullable Player player, String key) {
        if (player != null) {
            player.displayClientMessage(Component.translatable(key), true);
        }
    }

    /**
     * Returns an empty string when the block has no registry key, and getTargetBlockId later reads
     * that as no block.
     */
    private static String blockId(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "" : id.toString();
    }

    /**
     * Only states with both PAINT and CAMOUFLAGED are recorded. A camouflaged house whose block
     * entity holds no camouflage state falls back to storing its paint name.
     */
    private static void recordAppearance(CompoundTag target, BlockState state, @Nullable BlockEntity blockEntity) {
        if (!state.hasProperty(HousePainting.PAINT) || !state.hasProperty(HousePainting.CAMOUFLAGED)) {
            return;
        }
        if (state.getValue(HousePainting.CAMOUFLAGED)
                && blockEntity instanceof HouseAppearanceBlockEntity appearance
                && appearance.getCamouflageState() != null) {
            target.putString(CAMOUFLAGE_BLOCK_TAG, blockId(appearance.getCamouflageState()));
            return;
        }
        target.putString(PAINT_TAG, state.getValue(HousePainting.PAINT).getSerializedName());
    }

    /**
     * Uses the block's translated name when the id is registered, and otherwise shows the stored
     * text as it is.
     */
    private static Component blockName(String blockId) {
        ResourceLocation id = ResourceLocation.tryParse(blockId);
        if (id != null && BuiltInRegistries.BLOCK.containsKey(id)) {
            return Component.translatable(BuiltInRegistries.BLOCK.get(id).getDescriptionId());
        }
        return Component.literal(blockId);
    }

    private static Component paintName(String paint) {
        // Only a known paint variant gets the "block.oblelix.<paint>_house" key; unknown
        // values are shown as written.
        String translationKey = "block.oblelix." + paint + "_house";
        for (HousePaintVariant variant : HousePaintVariant.values()) {
            if (variant.getSerializedName().equals(paint)) {
                return Component.translatable(translationKey);
            }
        }
        return Component.literal(paint);
    }

    /**
     * Only a linked Ender house stores its type and keywords; an unlinked one leaves the target
     * without them.
     */
    private static void recordEnderData(CompoundTag target, BlockEntity blockEntity) {
        if (blockEntity instanceof EnderHouseBlockEntity enderHouse && enderHouse.hasLink()) {
            target.putString(ENDER_TYPE_TAG, ENDER_TYPE);
            target.putString(ENDER_FIRST_TAG, enderHouse.getFirstKeyword());
            target.putString(ENDER_SECOND_TAG, enderHouse.getSecondKeyword());
        }
    }
}
