// Stand-in for NeoForge's ModelData: only the members the mod calls, written from its callers.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
