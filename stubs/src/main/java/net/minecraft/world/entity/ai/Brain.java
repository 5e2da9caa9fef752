// Stand-in for Minecraft's Brain: the memory/behaviour holder a living entity ticks; it runs no behaviours here.
package net.minecraft.world.entity.ai;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class Brain<E extends LivingEntity> {
    public void tick(ServerLevel level, E entity) {
    }
}
