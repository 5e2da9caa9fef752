// Stand-in for Minecraft's RotatedPillarBlock: a block along an axis (logs strip into their stripped form).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;
    /**
     * Minecraft's RotatedPillarBlock has no such field; there the axe's stripping table supplies
     * the stripped block.
     */
    private final Block stripped;

    public RotatedPillarBlock(Properties properties) { this(properties, null); }

    public RotatedPillarBlock(Properties properties, Block stripped) {
        super(properties);
        this.stripped = stripped;
        registerDefaultState(stateDefinition.any().setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS);
    }

    /** An axe strips a log into its stripped log along the same axis. */
    @Override
    public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility ability, boolean simulate) {
        // NeoForge's default also checks that the held item can strip.
        if (ability == ItemAbilities.AXE_STRIP && stripped != null) {
            return stripped.defaultBlockState().setValue(AXIS, state.getValue(AXIS));
        }
        return null;
    }
}
