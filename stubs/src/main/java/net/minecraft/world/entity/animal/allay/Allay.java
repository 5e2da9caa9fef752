// Stand-in for Minecraft's Allay: only the members the mod calls, written from its callers.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Allay extends PathfinderMob {
    private BlockPos jukeboxPos;
    private boolean jukeboxPlaying;

    public Allay(EntityType<? extends Allay> type, Level level) {
        super(type, level);
    }

    public void setJukeboxPlaying(BlockPos pos, boolean playing) {
        this.jukeboxPos = pos;
        this.jukeboxPlaying = playing;
    }

    public boolean isDancing() {
        return jukeboxPlaying;
    }
}
