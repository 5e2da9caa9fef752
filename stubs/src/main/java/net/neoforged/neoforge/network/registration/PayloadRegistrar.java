// Stand-in for NeoForge's PayloadRegistrar: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.network.registration;

public class PayloadRegistrar {
}
