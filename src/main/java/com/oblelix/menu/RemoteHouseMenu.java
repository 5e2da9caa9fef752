/*
 * Shared contract for house menus that can be opened from a distance. Each menu carries its own
 * remote flag. The interface also supplies a lenient flag reader and a loaded-target check that
 * replaces the usual distance test.
 */
package com.oblelix.menu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface RemoteHouseMenu {
    void setRemoteHouseLinker(boolean remoteHouseLinker);

    boolean isRemoteHouseLinker();

    /**
     * Returns false when no bytes remain, so a buffer written without the flag still decodes.
     */
    static boolean readRemoteFlag(FriendlyByteBuf buf) {
        return buf.readableBytes() > 0 && buf.readBoolean();
    }

    /**
     * Passes only when the chunk is loaded and that position still holds this exact instance, so a
     * broken or replaced block fails.
     */
    static boolean isRemoteTargetLoaded(Container container) {
        return container instanceof BlockEntity blockEntity
                && blockEntity.getLevel() != null
                && blockEntity.getLevel().hasChunkAt(blockEntity.getBlockPos())
                && blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) == blockEntity;
    }
}
