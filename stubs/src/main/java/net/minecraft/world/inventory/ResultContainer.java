// Stand-in for Minecraft's ResultContainer: only the members the mod calls, written from its callers.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }
}
