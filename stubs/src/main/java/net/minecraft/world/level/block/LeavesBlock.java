// Stand-in for Minecraft's LeavesBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) {
        super(properties);
    }
}
