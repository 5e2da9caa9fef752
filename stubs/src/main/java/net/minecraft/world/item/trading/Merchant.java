// Stand-in for Minecraft's Merchant: something that trades with a player.
package net.minecraft.world.item.trading;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public interface Merchant {
    MerchantOffers getOffers();

    /**
     * These members default to doing nothing or to fixed values here; in Minecraft they are
     * abstract.
     */
    default void setTradingPlayer(@Nullable Player player) {
    }

    default @Nullable Player getTradingPlayer() { return null; }

    default void overrideOffers(MerchantOffers offers) {
    }

    default void notifyTrade(MerchantOffer offer) {
    }

    default void notifyTradeUpdated(ItemStack stack) {
    }

    default int getVillagerXp() { return 0; }

    default void overrideXp(int xp) {
    }

    default boolean showProgressBar() { return false; }

    default boolean isClientSide() { return false; }
}
