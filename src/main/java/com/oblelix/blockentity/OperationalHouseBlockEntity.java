/*
 * Shared contract for machine houses a player can pause. Implementers store a manual-stop flag,
 * and the default and static methods turn that flag into the side-button state codes a menu syncs
 * and a screen colours.
 */
package com.oblelix.blockentity;

import net.minecraft.world.Container;

public interface OperationalHouseBlockEntity {
    String MANUAL_STOPPED_TAG = "ManualStopped";
    int SIDE_BUTTON_ID = 32000;
    int SIDE_BUTTON_STATE_UNAVAILABLE = 0;
    int SIDE_BUTTON_STATE_RUNNING = 1;
    int SIDE_BUTTON_STATE_STOPPED = 2;

    boolean isManuallyStopped();

    void setManuallyStopped(boolean manuallyStopped);

    default void toggleManualStopped() {
        setManuallyStopped(!isManuallyStopped());
    }

    default int getSideButtonState() {
        return isManuallyStopped() ? SIDE_BUTTON_STATE_STOPPED : SIDE_BUTTON_STATE_RUNNING;
    }

    /**
     * A container that does not implement this interface reports UNAVAILABLE, so a menu can query
     * any container without checking its type first.
     */
    static int getSideButtonState(Container container) {
        return container instanceof OperationalHouseBlockEntity operational
                ? operational.getSideButtonState()
                : SIDE_BUTTON_STATE_UNAVAILABLE;
    }
}
