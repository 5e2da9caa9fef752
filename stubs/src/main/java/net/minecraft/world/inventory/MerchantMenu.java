// Stand-in for Minecraft's MerchantMenu: two payment slots, a result slot for the first offer they pay for, and the trader.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public class MerchantMenu extends StationMenu {
    private final Merchant trader;
    private final ResultContainer result = new ResultContainer();
    private MerchantOffer activeOffer;
    private boolean showProgressBar;

    /** The client's menu: its trader holds the offers the server sends. */
    public MerchantMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new Merchant() {
            private MerchantOffers offers = new MerchantOffers();

            @Override
            public MerchantOffers getOffers() {
                return offers;
            }

            @Override
            public void overrideOffers(MerchantOffers offers) {
                this.offers = offers;
            }
        });
    }

    public MerchantMenu(int containerId, Inventory inventory, Merchant trader) {
        // With no block, stillValid is always true in this stub; Minecraft checks the menu against
        // the trader instead.
        super(MenuType.MERCHANT, containerId, inventory, ContainerLevelAccess.NULL, 2, null);
        this.trader = trader;
        addSlot(new Slot(result, 0, 220, 37) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            // Taking the result pays for the offer and tells the trader.
            @Override
            public void onTake(Player player, ItemStack stack) {
                if (activeOffer != null && activeOffer.take(inputSlots.getItem(0), inputSlots.getItem(1))) {
                    trader.notifyTrade(activeOffer);
                }
                inputSlots.setChanged();
            }
        });
    }

    @Override
    public void slotsChanged(Container container) {
        activeOffer = null;
        // The first in-stock offer the payment covers wins, in list order; Minecraft's matching
        // tries the offer selected in the screen first.
        for (MerchantOffer offer : getOffers()) {
            if (!offer.isOutOfStock() && offer.satisfiedBy(inputSlots.getItem(0), inputSlots.getItem(1))) {
                activeOffer = offer;
                break;
            }
        }
        result.setItem(0, activeOffer == null ? ItemStack.EMPTY : activeOffer.assemble());
        super.slotsChanged(container);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    public void setOffers(MerchantOffers offers) {
        trader.overrideOffers(offers);
    }

    public boolean showProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }
}
