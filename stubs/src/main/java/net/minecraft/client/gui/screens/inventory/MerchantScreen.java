// Stand-in for Minecraft's MerchantScreen: only the members the mod calls, written from its callers.
package net.minecraft.client.gui.screens.inventory;

public class MerchantScreen {
}
