// Stand-in for Minecraft's TicketType: only the members the mod calls, written from its callers.
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;

    private TicketType(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) { return new TicketType<>(name, comparator); }

    public Comparator<T> getComparator() { return comparator; }

    @Override
    public String toString() { return name; }
}
