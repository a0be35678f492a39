// Stand-in for Minecraft's Fluid: a kind of fluid, with the bucket item that holds one bucket of it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class Fluid {
    private final Supplier<Item> bucket;
    private final FluidState defaultState = new FluidState(this);

    /** The bucket is looked up when first asked for, as items and fluids refer to each other. */
    public Fluid(Supplier<Item> bucket) {
        this.bucket = bucket;
    }

    /** The filled bucket of this fluid; air for a fluid that no bucket holds. */
    public Item getBucket() {
        return bucket.get();
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.getKey(this));
    }
}
