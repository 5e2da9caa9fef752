// Stand-in for Minecraft's ServerPlayerGameMode: the player's right-clicks, left clicks and block breaks reaching the mod's blocks and items.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    private final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /**
     * A right-click on a block: RightClickBlock (a cancel ends it), the block with the held item (skipped for a sneaking
     * player holding an item unless the event's useBlock says TRUE), then the block alone, then the item on the block.
     */
    public InteractionResult useItemOn(InteractionHand hand, BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return InteractionResult.PASS;
        ServerLevel level = player.serverLevel();
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (event.getUseBlock().isTrue() || (event.getUseBlock().isDefault() && (!player.isSecondaryUseActive() || stack.isEmpty()))) {
            ItemInteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.result().consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** A right-click in the air with the held item. */
    public InteractionResult useItem(InteractionHand hand) {
        InteractionResultHolder<ItemStack> result = player.getItemInHand(hand).use(player.serverLevel(), player, hand);
        player.setItemInHand(hand, result.getObject());
        return result.getResult();
    }

    /** A left click on the block at pos: LeftClickBlock START (a cancel ends it), then the block breaks (the host has no digging time). */
    public void handleBlockBreakAction(BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled()) return;
        destroyBlock(pos);
    }

    /** The player breaks the block at pos, dropping what it drops, unless a BreakEvent fired first is cancelled. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) return false;
        return level.destroyBlock(pos, !player.isCreative(), player);
    }
}
