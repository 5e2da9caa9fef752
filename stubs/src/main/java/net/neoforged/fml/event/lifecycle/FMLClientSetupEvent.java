// Stand-in for NeoForge's FMLClientSetupEvent: only the members the mod calls, written from its callers.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
