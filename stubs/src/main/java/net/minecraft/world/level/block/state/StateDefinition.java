// Stand-in for Minecraft's StateDefinition: only the members the mod calls, written from its callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final Factory<O, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
    }

    public O getOwner() { return owner; }

    /**
     * Properties come back in the order they were added, whereas Minecraft keeps them sorted by
     * name.
     */
    public Collection<Property<?>> getProperties() { return properties.values(); }

    public Property<?> getProperty(String name) { return properties.get(name); }

    /** The state with each property at its first possible value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().iterator().next());
        return stateFor(values);
    }

    /**
     * States are made lazily on first request and cached by their value map, whereas Minecraft
     * builds every combination when the definition is created.
     */
    synchronized S stateFor(Map<Property<?>, Comparable<?>> values) {
        S state = states.get(values);
        if (state == null) {
            state = factory.create(owner, values);
            state.definition = this;
            states.put(Map.copyOf(values), state);
        }
        return state;
    }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.containsKey(p.getName())) throw new IllegalArgumentException("Duplicate property " + p.getName() + " in " + owner);
                properties.put(p.getName(), p);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
