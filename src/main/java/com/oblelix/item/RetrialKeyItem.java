package com.oblelix.item;

import com.oblelix.mixin.VaultServerDataAccessor;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;

/**
 * Used on a trial chamber vault that already rewarded the player, it takes the player off the
 * vault's rewarded list, so the vault can be opened once more with a normal key. One key is used
 * up per vault reset; on any other block, or a vault that never rewarded the player, nothing
 * happens.
 */
public class RetrialKeyItem extends Item {
    public RetrialKeyItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        if (player == null || !(level.getBlockEntity(context.getClickedPos()) instanceof VaultBlockEntity vault)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        VaultServerDataAccessor serverData = (VaultServerDataAccessor) vault.getServerData();
        if (!serverData.oblelix$getRewardedPlayers().remove(player.getUUID())) {
            return InteractionResult.FAIL;
        }
        serverData.oblelix$markChanged();
        level.playSound(null, context.getClickedPos(), SoundEvents.VAULT_INSERT_ITEM, SoundSource.BLOCKS, 1.0F, 1.0F);
        if (!player.getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }
}
