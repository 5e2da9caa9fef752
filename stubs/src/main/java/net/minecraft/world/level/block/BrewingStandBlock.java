// Stand-in for Minecraft's BrewingStandBlock: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * Extends plain Block here, without block entity or menu; Minecraft's extends BaseEntityBlock.
 */
public class BrewingStandBlock extends Block {
    public static final BooleanProperty[] HAS_BOTTLE = new BooleanProperty[] {
            BooleanProperty.create("has_bottle_0"), BooleanProperty.create("has_bottle_1"), BooleanProperty.create("has_bottle_2")
    };

    public BrewingStandBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(HAS_BOTTLE[0], false).setValue(HAS_BOTTLE[1], false).setValue(HAS_BOTTLE[2], false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HAS_BOTTLE);
    }
}
