// Stand-in for Minecraft's HolderLookup: access to registries while saving and loading data.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
