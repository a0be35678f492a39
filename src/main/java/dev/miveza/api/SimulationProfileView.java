package dev.miveza.api;

import net.minecraft.resources.ResourceLocation;

/** Display summary of a simulation profile. */
public record SimulationProfileView(ResourceLocation id, String kind, String translationKey, ResourceLocation icon) {
}
