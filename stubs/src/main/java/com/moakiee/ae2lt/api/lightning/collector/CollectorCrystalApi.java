// Stand-in for AE2LT's CollectorCrystalApi: the registry of crystal behaviours, by crystal item id.
package com.moakiee.ae2lt.api.lightning.collector;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class CollectorCrystalApi {
    private static final Map<ResourceLocation, CollectorCrystalBehavior> BEHAVIORS = new ConcurrentHashMap<>();

    private CollectorCrystalApi() {}

    /** Registers the behaviour of the item with this id; a later registration replaces an earlier one. */
    public static void register(ResourceLocation itemId, CollectorCrystalBehavior behavior) {
        BEHAVIORS.put(Objects.requireNonNull(itemId), Objects.requireNonNull(behavior));
    }

    /** The behaviour registered for the stack's item, or null when it is no collector crystal. */
    public static CollectorCrystalBehavior find(ItemStack stack) {
        return stack.isEmpty() ? null : BEHAVIORS.get(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }
}
