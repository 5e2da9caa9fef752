// Stand-in for Minecraft's MerchantOffers: only the members the mod calls, written from its callers.
package net.minecraft.world.item.trading;

public class MerchantOffers {
}
