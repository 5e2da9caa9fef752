// Stand-in for Minecraft's BushBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class BushBlock extends Block {
    public BushBlock(Properties properties) {
        super(properties);
    }
}
