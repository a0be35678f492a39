// Stand-in for AE2LT's LightningKey: the ME key under which lightning of one tier is stored.
package com.moakiee.ae2lt.me.key;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.moakiee.ae2lt.api.lightning.LightningTier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class LightningKey extends AEKey {
    public static final LightningKey HIGH_VOLTAGE = new LightningKey(LightningTier.HIGH_VOLTAGE);
    public static final LightningKey EXTREME_HIGH_VOLTAGE = new LightningKey(LightningTier.EXTREME_HIGH_VOLTAGE);

    /** The voltage a recipe asks its lightning at. */
    public enum Tier {
        HIGH_VOLTAGE,
        EXTREME_HIGH_VOLTAGE
    }

    /** The key type lightning is stored under; its keys save their tier. */
    public static final AEKeyType TYPE = new AEKeyType(ResourceLocation.fromNamespaceAndPath("ae2lt", "lightning"), 1, 1) {
        @Override
        public AEKey loadKey(HolderLookup.Provider registries, CompoundTag tag) {
            return tag.getString("tier").equals(LightningTier.EXTREME_HIGH_VOLTAGE.name()) ? EXTREME_HIGH_VOLTAGE
                    : tag.getString("tier").equals(LightningTier.HIGH_VOLTAGE.name()) ? HIGH_VOLTAGE : null;
        }
    };

    private final LightningTier tier;

    private LightningKey(LightningTier tier) {
        this.tier = tier;
    }

    public static LightningKey of(LightningTier tier) {
        return tier == LightningTier.EXTREME_HIGH_VOLTAGE ? EXTREME_HIGH_VOLTAGE : HIGH_VOLTAGE;
    }

    public LightningTier tier() {
        return tier;
    }

    @Override
    public AEKeyType getType() {
        return TYPE;
    }

    @Override
    protected void writeFields(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("tier", tier.name());
    }

    @Override
    public String toString() {
        return "LightningKey{" + tier + "}";
    }
}
