// Stand-in for NeoForge's DeferredRegister: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
}
