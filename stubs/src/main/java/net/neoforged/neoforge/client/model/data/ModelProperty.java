// Stand-in for NeoForge's ModelProperty: a key of model data; keys compare by identity.
package net.neoforged.neoforge.client.model.data;

public final class ModelProperty<T> {
}
