package com.oblelix.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.item.trading.MerchantOffer;

/**
 * Restocks a wandering trader's offers once some offer has been out of stock
 * for a full in-game day.
 */
public final class WanderingTraderRestock {
    private static final String OUT_OF_STOCK_SINCE = "ObleLixOutOfStockSince";
    /**
     * 24000 ticks is one in-game day.
     */
    private static final long RESTOCK_DELAY = 24_000L;

    private WanderingTraderRestock() {
    }

    /** Returns true when the trader's stock state or tracking data changed. */
    public static boolean restockIfDue(WanderingTrader trader, long currentTime) {
        boolean hasOutOfStockOffer = false;
        for (MerchantOffer offer : trader.getOffers()) {
            if (offer.isOutOfStock()) {
                hasOutOfStockOffer = true;
                break;
            }
        }

        CompoundTag data = trader.getPersistentData();
        if (!hasOutOfStockOffer) {
            // The timestamp is cleared once nothing is sold out, so the next sellout starts a
            // fresh day.
            if (data.contains(OUT_OF_STOCK_SINCE)) {
                data.remove(OUT_OF_STOCK_SINCE);
                return true;
            }
            return false;
        }

        if (!data.contains(OUT_OF_STOCK_SINCE)) {
            // The first time an offer is seen sold out, the time is recorded. The restock comes at
            // least 24000 ticks later.
            data.putLong(OUT_OF_STOCK_SINCE, currentTime);
            return true;
        }

        if (currentTime - data.getLong(OUT_OF_STOCK_SINCE) < RESTOCK_DELAY) {
            return false;
        }

        // Every offer is reset, not only the sold-out ones.
        for (MerchantOffer offer : trader.getOffers()) {
            offer.resetUses();
        }
        data.remove(OUT_OF_STOCK_SINCE);
        return true;
    }
}
