/*
 * Wraps a menu's ContainerData and appends one extra entry after the wrapped ones, which reports
 * the container's side-button state live. Reads and writes to lower indices pass through to the
 * delegate, and writes to the appended entry are dropped.
 */
package com.oblelix.menu;

import com.oblelix.blockentity.OperationalHouseBlockEntity;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ContainerData;

final class OperationalHouseMenuData implements ContainerData {
    private final ContainerData delegate;
    private final Container container;
    private final int stateIndex;

    private OperationalHouseMenuData(ContainerData delegate, Container container) {
        this.delegate = delegate;
        this.container = container;
        this.stateIndex = delegate.getCount();
    }

    static ContainerData wrap(ContainerData delegate, Container container) {
        return new OperationalHouseMenuData(delegate, container);
    }

    /**
     * Gives the last index of a data set, which for wrapped data is the appended state entry. A
     * wrapped two-entry delegate has count 3 and state index 2, and an empty set yields 0.
     */
    static int stateIndex(ContainerData data) {
        return Math.max(0, data.getCount() - 1);
    }

    @Override
    public int get(int index) {
        if (index == stateIndex) {
            return OperationalHouseBlockEntity.getSideButtonState(container);
        }
        return delegate.get(index);
    }

    @Override
    public void set(int index, int value) {
        if (index != stateIndex) {
            delegate.set(index, value);
        }
    }

    @Override
    public int getCount() {
        return delegate.getCount() + 1;
    }
}
