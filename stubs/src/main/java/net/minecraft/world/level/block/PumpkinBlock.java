// Stand-in for Minecraft's PumpkinBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class PumpkinBlock extends Block {
    public PumpkinBlock(Properties properties) {
        super(properties);
    }
}
