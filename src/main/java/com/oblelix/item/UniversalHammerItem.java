/*
 * Connects a block to a cartography house controller in two clicks. The first click, on a
 * controller that has a villager, stores the controller's packed position and dimension id in the
 * hammer's item data. A later click on a horizontal neighbour asks that controller to connect the
 * clicked block. The stored selection is cleared after a successful connection, or when the
 * controller is unloaded, gone or without a villager; other failures keep it so another block can
 * be tried.
 */
package com.oblelix.item;

import com.oblelix.blockentity.CartographyHouseBlockEntity;
import com.oblelix.blockentity.MultiHouseMode;
import com.oblelix.registry.ModItems;
import com.oblelix.util.ItemDataHelper;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class UniversalHammerItem extends Item {
    private static final String SELECTION_TAG = "MultiHouseSelection";
    private static final String POSITION_TAG = "Position";
    private static final String DIMENSION_TAG = "Dimension";

    public UniversalHammerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return tryUseOnBlock(context.getItemInHand(), context.getLevel(), context.getClickedPos(),
                context.getClickedFace(), context.getClickLocation(), context.getPlayer());
    }

    /**
     * Returns PASS for any other item, and for a hammer with no selection clicking a
     * non-controller block, so ordinary block interaction still happens. Every other case ends in
     * SUCCESS on the client or CONSUME on the server.
     */
    public static InteractionResult tryUseOnBlock(ItemStack stack, Level level, BlockPos clickedPos,
                                                  Direction clickedFace, Vec3 hitLocation, Player player) {
        if (!stack.is(ModItems.UNIVERSAL_HAMMER.get())) return InteractionResult.PASS;

        BlockEntity clicked = level.getBlockEntity(clickedPos);
        boolean selectingController = clicked instanceof CartographyHouseBlockEntity;
        if (!selectingController && !hasSelection(stack)) {
            return InteractionResult.PASS;
        }

        // The client stops here after the same PASS checks, so it claims the click without
        // touching item data.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player == null) return InteractionResult.CONSUME;

        // Clicking a controller always records it afresh, replacing any stored selection.
        if (clicked instanceof CartographyHouseBlockEntity multi) {
            if (!multi.hasVillager()) {
                notify(player, "message.oblelix.universal_hammer.need_villager");
                return InteractionResult.CONSUME;
            }
            recordSelection(stack, level, clickedPos);
            notify(player, "message.oblelix.universal_hammer.controller_selected");
            return InteractionResult.CONSUME;
        }

        CompoundTag selection = getSelection(stack);
        // The current dimension id is compared as a string, in the same form recordSelection
        // writes.
        if (!level.dimension().location().toString().equals(selection.getString(DIMENSION_TAG))) {
            notify(player, "message.oblelix.universal_hammer.wrong_dimension");
            return InteractionResult.CONSUME;
        }

        BlockPos multiPos = BlockPos.of(selection.getLong(POSITION_TAG));
        // The stored controller must be loaded, still a cartography house and still have a
        // villager. Otherwise the selection is dropped, so the next click must pick a controller
        // again.
        if (!level.isLoaded(multiPos) || !(level.getBlockEntity(multiPos) instanceof CartographyHouseBlockEntity multi) || !multi.hasVillager()) {
            clearSelection(stack);
            notify(player, "message.oblelix.universal_hammer.controller_missing");
            return InteractionResult.CONSUME;
        }

        if (!multi.isHorizontalNeighbour(clickedPos)) {
            notify(player, "message.oblelix.universal_hammer.horizontal_only");
            return InteractionResult.CONSUME;
        }

        // connectWithWrench is tried only when the clicked block maps to a mode other than NONE. A
        // refused connection gives the same unsupported message as an unknown block.
        MultiHouseMode mode = MultiHouseMode.forTarget(clicked);
        if (mode == MultiHouseMode.NONE || !multi.connectWithWrench(clickedPos)) {
            notify(player, "message.oblelix.universal_hammer.unsupported");
            return InteractionResult.CONSUME;
        }

        clearSelection(stack);
        player.displayClientMessage(Component.translatable(
                "message.oblelix.universal_hammer.connected",
                Component.translatable(mode.translationKey())), true);
        return InteractionResult.CONSUME;
    }

    private static boolean hasSelection(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(SELECTION_TAG);
    }

    private static CompoundTag getSelection(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        // A stack with no data yields an empty compound instead of null. tryUseOnBlock only
        // reaches this after hasSelection or a controller click has been checked.
        return tag == null ? new CompoundTag() : tag.getCompound(SELECTION_TAG);
    }

    /**
     * The position is packed with asLong, and tryUseOnBlock decodes it with BlockPos.of.
     */
    private static void recordSelection(ItemStack stack, Level level, BlockPos pos) {
        ItemDataHelper.update(stack, tag -> {
            CompoundTag selection = new CompoundTag();
            selection.putLong(POSITION_TAG, pos.asLong());
            selection.putString(DIMENSION_TAG, level.dimension().location().toString());
            tag.put(SELECTION_TAG, selection);
        });
    }

    private static void clearSelection(ItemStack stack) {
        ItemDataHelper.update(stack, tag -> tag.remove(SELECTION_TAG));
    }

    private static void notify(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
