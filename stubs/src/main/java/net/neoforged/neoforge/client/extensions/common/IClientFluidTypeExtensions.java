// Stand-in for NeoForge's IClientFluidTypeExtensions: how a fluid looks on the client. Each fluid
// shows its id's "block/<path>_still" sprite, untinted.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IClientFluidTypeExtensions {
    static IClientFluidTypeExtensions of(Fluid fluid) {
        ResourceLocation id = BuiltInRegistries.FLUID.getKey(fluid);
        ResourceLocation still = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath() + "_still");
        return new IClientFluidTypeExtensions() {
            @Override
            public ResourceLocation getStillTexture(FluidStack stack) {
                return still;
            }
        };
    }

    ResourceLocation getStillTexture(FluidStack stack);

    /** ARGB; white leaves the sprite as it is. */
    default int getTintColor(FluidStack stack) {
        return 0xFFFFFFFF;
    }
}
