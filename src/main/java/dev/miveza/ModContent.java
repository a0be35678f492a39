package dev.miveza;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's shared registers. Each area's own Content class adds its blocks and items here, so
 * these two registers must exist before any of those classes load.
 */
public final class ModContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("overload_sim");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("overload_sim");

    private ModContent() {}

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("overload_sim", path);
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
