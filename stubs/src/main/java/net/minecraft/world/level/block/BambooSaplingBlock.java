// Stand-in for Minecraft's BambooSaplingBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class BambooSaplingBlock extends Block implements BonemealableBlock {
    public BambooSaplingBlock(Properties properties) {
        super(properties);
    }
}
