// Stand-in for Minecraft's GameEvent: only the members the mod calls, written from its callers.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_CHANGE = direct("block_change");
    public static final Holder<GameEvent> BLOCK_DESTROY = direct("block_destroy");
    public static final Holder<GameEvent> BLOCK_PLACE = direct("block_place");
    public static final Holder<GameEvent> JUKEBOX_PLAY = direct("jukebox_play");
    public static final Holder<GameEvent> JUKEBOX_STOP_PLAY = direct("jukebox_stop_play");

    private static Holder<GameEvent> direct(String id) {
        // The id is ignored and an unregistered direct holder is returned, whereas in Minecraft
        // these are registry references under that id.
        return Holder.direct(new GameEvent(16));
    }

    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity) { return new Context(sourceEntity, null); }

        public static Context of(BlockState state) { return new Context(null, state); }

        public static Context of(Entity sourceEntity, BlockState state) { return new Context(sourceEntity, state); }
    }
}
