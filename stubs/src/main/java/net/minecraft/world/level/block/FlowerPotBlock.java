// Stand-in for Minecraft's FlowerPotBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(Properties properties) {
        super(properties);
    }
}
