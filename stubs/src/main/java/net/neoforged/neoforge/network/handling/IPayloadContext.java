// Stand-in for NeoForge's IPayloadContext: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
