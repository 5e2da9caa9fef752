// Stand-in for Minecraft's MerchantMenu: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class MerchantMenu extends StationMenu {
    private boolean showProgressBar;
    private net.minecraft.world.item.trading.MerchantOffers offers = new net.minecraft.world.item.trading.MerchantOffers();

    public MerchantMenu(int containerId, Inventory inventory) {
        super(MenuType.MERCHANT, containerId, inventory, ContainerLevelAccess.NULL, 2, null);
    }

    public net.minecraft.world.item.trading.MerchantOffers getOffers() {
        return offers;
    }

    public void setOffers(net.minecraft.world.item.trading.MerchantOffers offers) {
        this.offers = offers;
    }

    public boolean showProgressBar() {
        return showProgressBar;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }
}
