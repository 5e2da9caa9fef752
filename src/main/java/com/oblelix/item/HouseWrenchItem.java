/*
 * Drives a wrench item through a two-click link between a cartography house controller and a
 * neighbouring machine, and lets it edit cables. A click on a house with a villager stores that
 * house's position and dimension in the item's data. A later click on another block checks that
 * stored selection against dimension, loading, villager, adjacency and supported mode before
 * asking the controller to connect. Cable clicks skip all of this and toggle glass or flanges
 * depending on where the cable was hit, and two more entry points set or toggle cable connections.
 */
package com.oblelix.item;

import com.oblelix.block.CableBlock;
import com.oblelix.blockentity.CableBlockEntity;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Wrench for Villager House machines. Clicking a cartography house that has a
 * villager selects it as controller; a following click on a horizontally
 * adjacent supported machine connects that machine to the controller. On
 * cables it changes their appearance and connections.
 */
public class HouseWrenchItem extends Item {
    /**
     * The selection compound stores the controller position as a packed long under POSITION_TAG
     * and the dimension id string under DIMENSION_TAG.
     */
    private static final String SELECTION_TAG = "MultiHouseSelection";
    private static final String POSITION_TAG = "Position";
    private static final String DIMENSION_TAG = "Dimension";

    public HouseWrenchItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return tryUseOnBlock(context.getItemInHand(), context.getLevel(), context.getClickedPos(),
                context.getClickedFace(), context.getClickLocation(), context.getPlayer());
    }

    /**
     * Returns PASS whenever the stack is not the house wrench. Cables are handled first, on both
     * sides, before any house logic.
     */
    public static InteractionResult tryUseOnBlock(ItemStack tool, Level level, BlockPos pos, Direction face,
                                                  Vec3 hitLocation, Player player) {
        if (!tool.is(ModItems.HOUSE_WRENCH.get())) return InteractionResult.PASS;

        // Clicking a cable toggles its glass casing, or the flange of the clicked protrusion.
        if (level.getBlockState(pos).getBlock() instanceof CableBlock) {
            return changeCableAppearance(tool, level, pos, face, hitLocation);
        }

        BlockEntity target = level.getBlockEntity(pos);
        boolean controllerSelection = target instanceof CartographyHouseBlockEntity;
        // PASS here means a plain block clicked with no stored selection is left to other
        // handling.
        if (!controllerSelection && !hasSelection(tool)) return InteractionResult.PASS;
        // The client only reports SUCCESS; selecting and connecting happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (player == null) return InteractionResult.CONSUME;

        // A house target always takes this branch, so clicking a second house replaces the
        // selection and never connects that house as a machine.
        if (target instanceof CartographyHouseBlockEntity master) {
            if (!master.hasVillager()) {
                notify(player, "message.oblelix.house_wrench.need_villager");
                return InteractionResult.CONSUME;
            }
            recordSelection(tool, level, pos);
            notify(player, "message.oblelix.house_wrench.controller_selected");
            return InteractionResult.CONSUME;
        }

        CompoundTag selection = getSelection(tool);
        // Reached only with a stored selection, because a non-house target with none returned PASS
        // above.
        if (!level.dimension().location().toString().equals(selection.getString(DIMENSION_TAG))) {
            notify(player, "message.oblelix.house_wrench.wrong_dimension");
            return InteractionResult.CONSUME;
        }
        // BlockPos.of reverses the asLong packing that recordSelection used.
        BlockPos masterPos = BlockPos.of(selection.getLong(POSITION_TAG));
        // An unloaded position, a block that is no longer a house, or a house without a villager
        // clears the stored selection, so the player has to select a controller again.
        if (!level.isLoaded(masterPos)
                || !(level.getBlockEntity(masterPos) instanceof CartographyHouseBlockEntity master)
                || !master.hasVillager()) {
            clearSelection(tool);
            notify(player, "message.oblelix.house_wrench.controller_missing");
            return InteractionResult.CONSUME;
        }
        // A wrong dimension, a target that is not adjacent, or an unsupported target all keep the
        // selection, so the player can retry on another block.
        if (!master.isHorizontalNeighbour(pos)) {
            notify(player, "message.oblelix.house_wrench.horizontal_only");
            return InteractionResult.CONSUME;
        }

        MultiHouseMode mode = MultiHouseMode.forTarget(target);
        // Because of the short-circuit, connectWithWrench is not called for a NONE target. A false
        // result from it gets the same unsupported message.
        if (mode == MultiHouseMode.NONE || !master.connectWithWrench(pos)) {
            notify(player, "message.oblelix.house_wrench.unsupported");
            return InteractionResult.CONSUME;
        }
        // The selection is cleared only after a successful connection. The message names the
        // machine mode that was connected.
        clearSelection(tool);
        player.displayClientMessage(Component.translatable("message.oblelix.house_wrench.connected",
                Component.translatable(mode.translationKey())), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Hitting a protrusion sets that side's connection. A hit elsewhere on the cable sets the
     * block entity's connection mode instead. The change happens only on the server, and
     * sidedSuccess gives SUCCESS on the client and CONSUME on the server.
     */
    public static InteractionResult setCableConnection(ItemStack tool, Level level, BlockPos pos, Direction face,
                                                       Vec3 hitLocation, boolean connected) {
        if (!tool.is(ModItems.HOUSE_WRENCH.get())
                || !(level.getBlockState(pos).getBlock() instanceof CableBlock cable)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            Direction direction = CableBlock.protrusionAt(pos, hitLocation, face);
            if (direction != null) {
                cable.setConnection(level, pos, level.getBlockState(pos), direction, connected);
            } else if (level.getBlockEntity(pos) instanceof CableBlockEntity cableEntity) {
                cableEntity.setConnectionMode(connected);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Only a hit on a protrusion toggles its connection. Other hits change nothing but still
     * report success.
     */
    public static InteractionResult toggleCableExtension(ItemStack tool, Level level, BlockPos pos, Direction face,
                                                         Vec3 hitLocation) {
        if (!tool.is(ModItems.HOUSE_WRENCH.get())
                || !(level.getBlockState(pos).getBlock() instanceof CableBlock cable)) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            Direction direction = CableBlock.protrusionAt(pos, hitLocation, face);
            if (direction != null) {
                cable.toggleConnection(level, pos, level.getBlockState(pos), direction);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Chooses by hit point: a hit off any protrusion toggles the glass casing, and a hit on a
     * protrusion toggles that side's flange. The block state is read fresh for each call.
     */
    private static InteractionResult changeCableAppearance(ItemStack tool, Level level, BlockPos pos, Direction face,
                                                           Vec3 hitLocation) {
        if (!level.isClientSide && level.getBlockState(pos).getBlock() instanceof CableBlock cable) {
            Direction direction = CableBlock.protrusionAt(pos, hitLocation, face);
            if (direction == null) cable.toggleGlass(level, pos, level.getBlockState(pos));
            else cable.toggleFlange(level, pos, level.getBlockState(pos), direction);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public boolean canAttackBlock(BlockState state, Level level, BlockPos pos, Player player) {
        // Returning false means left-clicking a cable with the wrench does not start breaking it.
        if (state.getBlock() instanceof CableBlock) return false;
        return super.canAttackBlock(state, level, pos, player);
    }

    private static boolean hasSelection(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag != null && tag.contains(SELECTION_TAG);
    }

    /**
     * Returns an empty compound when the item has no data, so callers always get a non-null tag.
     */
    private static CompoundTag getSelection(ItemStack stack) {
        CompoundTag tag = ItemDataHelper.getTag(stack);
        return tag == null ? new CompoundTag() : tag.getCompound(SELECTION_TAG);
    }

    /**
     * Writing a new compound replaces any earlier selection outright.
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

    /**
     * The true flag shows the message above the hotbar rather than in chat.
     */
    private static void notify(Player player, String key) {
        player.displayClientMessage(Component.translatable(key), true);
    }
}
