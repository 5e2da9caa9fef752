// Stand-in for Minecraft's SynchedEntityData: only the members the mod calls, written from its callers.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final Map<Integer, Object> values;

    private SynchedEntityData(Map<Integer, Object> values) {
        this.values = values;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // Ids come from one counter shared by all classes, and the owner class is ignored. The
        // game numbers ids per class hierarchy and rejects ids past its limit.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> accessor) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        return (T) values.get(accessor.id());
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        if (!values.containsKey(accessor.id())) throw new IllegalArgumentException("Undefined entity data " + accessor.id());
        // Stores the value with no change check, dirty flag or callback to the entity, all of
        // which the game's set performs.
        values.put(accessor.id(), value);
    }

    /** Every value, as the server sends them to a client's copy of the entity. */
    public List<DataValue> packAll() {
        List<DataValue> all = new ArrayList<>();
        values.forEach((id, value) -> all.add(new DataValue(id, value)));
        return all;
    }

    public void assignValues(List<DataValue> received) {
        for (DataValue value : received) values.put(value.id(), value.value());
    }

    public record DataValue(int id, Object value) {
    }

    public static class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object owner) {
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            values.put(accessor.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(values);
        }
    }
}
