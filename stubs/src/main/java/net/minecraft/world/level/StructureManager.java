// Stand-in for Minecraft's StructureManager: the structures placed in a level (none are generated here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    /** No world generation runs here, so no position lies inside a structure piece. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, Structure structure) {
        return StructureStart.INVALID_START;
    }
}
