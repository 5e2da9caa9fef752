/*
 * Exposes the vault's set of rewarded player ids and its markChanged method to mod code, under
 * prefixed names so they do not clash with other members.
 */
package com.oblelix.mixin;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.block.entity.vault.VaultServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VaultServerData.class)
public interface VaultServerDataAccessor {

  @Accessor("rewardedPlayers")
  Set<UUID> oblelix$getRewardedPlayers();

  @Invoker("markChanged")
  void oblelix$markChanged();
}
