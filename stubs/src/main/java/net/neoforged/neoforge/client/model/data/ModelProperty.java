// Stand-in for NeoForge's ModelProperty: an identity key for one value in ModelData.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
