// Stand-in for Create's SeatBlock: a block entities sit on; the seated entity per position is kept here.
package com.simibubi.create.content.contraptions.actors.seat;

import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class SeatBlock extends Block {
    private static final Map<Level, Map<BlockPos, Entity>> SEATED = new WeakHashMap<>();

    public SeatBlock(Properties properties) {
        super(properties);
    }

    public static boolean isSeatOccupied(Level world, BlockPos pos) {
        Entity seated = SEATED.getOrDefault(world, Map.of()).get(pos);
        return seated != null && seated.isAlive();
    }

    /**
     * This only records the entity. Create's sitDown spawns a seat entity and makes the given
     * entity ride it.
     */
    public static void sitDown(Level world, BlockPos pos, Entity entity) {
        SEATED.computeIfAbsent(world, w -> new java.util.HashMap<>()).put(pos.immutable(), entity);
    }
}
