// Stand-in for NeoForge's IGeometryBakingContext: the model file's settings handed to a geometry's bake; the mod reads none of them.
package net.neoforged.neoforge.client.model.geometry;

public interface IGeometryBakingContext {
}
