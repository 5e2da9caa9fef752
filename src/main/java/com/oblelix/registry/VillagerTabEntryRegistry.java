/*
 * Keeps creative-tab item callbacks in the order they were registered; the copy-on-write list lets
 * registration and reading happen on different threads, and a provider added twice is kept twice.
 */
package com.oblelix.registry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.CreativeModeTab;

public final class VillagerTabEntryRegistry {
    private static final List<VillagerTabEntryProvider> PROVIDERS = new CopyOnWriteArrayList<>();

    private VillagerTabEntryRegistry() {
    }

    public static void registerProvider(VillagerTabEntryProvider provider) {
        PROVIDERS.add(provider);
    }

    public static List<VillagerTabEntryProvider> getProviders() {
        // List.copyOf rejects nulls, so once a null provider has been registered, every later call
        // here throws NullPointerException.
        return List.copyOf(PROVIDERS);
    }

    @FunctionalInterface
    public interface VillagerTabEntryProvider {
        void addEntries(CreativeModeTab.ItemDisplayParameters parameters, CreativeModeTab.Output output);
    }
}
