// Stand-in for NeoForge's ModList: which mods count as loaded (the host's mod plus whatever a run sets, e.g. -Dstandin.loadedMods=create).
package net.neoforged.fml;

import java.util.HashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private static final Set<String> LOADED = new HashSet<>(Set.of("minecraft", "neoforge", "oblelix"));

    static {
        for (String modId : System.getProperty("standin.loadedMods", "").split(",")) {
            if (!modId.isBlank()) LOADED.add(modId.trim());
        }
    }

    public static ModList get() {
        return INSTANCE;
    }

    public static void setLoaded(String modId, boolean loaded) {
        if (loaded) LOADED.add(modId);
        else LOADED.remove(modId);
    }

    public boolean isLoaded(String modId) {
        return LOADED.contains(modId);
    }
}
