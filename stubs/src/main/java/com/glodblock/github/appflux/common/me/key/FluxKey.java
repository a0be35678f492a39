// Stand-in for Applied Flux's FluxKey: the ME storage key of one kind of energy, one key per kind,
// of Applied Flux's own key type.
package com.glodblock.github.appflux.common.me.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.AEKeyTypes;

import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class FluxKey extends AEKey {
    private static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("appflux", "flux"), 1, 1) {
        @Override
        public AEKey loadKey(HolderLookup.Provider registries, CompoundTag tag) {
            for (EnergyType type : EnergyType.values()) {
                if (type.name().equals(tag.getString("energy"))) return of(type);
            }
            return null;
        }
    };
    private static final Map<EnergyType, FluxKey> KEYS = new EnumMap<>(EnergyType.class);
    private final EnergyType type;

    static {
        AEKeyTypes.register(TYPE);
    }

    private FluxKey(EnergyType type) {
        this.type = type;
    }

    public static synchronized FluxKey of(EnergyType type) {
        return KEYS.computeIfAbsent(type, FluxKey::new);
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    protected void writeFields(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("energy", type.name());
    }

    @Override
    public String toString() {
        return "FluxKey[" + type + "]";
    }
}
