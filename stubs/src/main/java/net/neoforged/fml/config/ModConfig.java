// Stand-in for NeoForge's ModConfig: the config kinds a mod registers.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type {
        COMMON, CLIENT, SERVER, STARTUP
    }
}
