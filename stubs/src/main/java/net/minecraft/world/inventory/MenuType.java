// Stand-in for Minecraft's MenuType: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
