// Stand-in for AE2's AEKeyTypes: the registered key types.
package appeng.api.stacks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Registers the item and fluid types on class load; a repeated id keeps the first type.
 */
public final class AEKeyTypes {
    private static final Map<ResourceLocation, AEKeyType> TYPES = new LinkedHashMap<>();

    static {
        register(AEKeyType.items());
        register(AEKeyType.fluids());
    }

    private AEKeyTypes() {}

    public static synchronized void register(AEKeyType type) {
        TYPES.putIfAbsent(type.getId(), type);
    }

    public static synchronized Set<AEKeyType> getAll() {
        return Set.copyOf(TYPES.values());
    }

    /** The type with that id, or null. */
    public static synchronized AEKeyType get(ResourceLocation id) {
        return TYPES.get(id);
    }
}
