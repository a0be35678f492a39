// Stand-in for AE2LT's LightningKey: the ME key under which lightning of one tier is stored.
package com.moakiee.ae2lt.me.key;

import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.api.lightning.LightningTier;

public final class LightningKey extends AEKey {
    public static final LightningKey HIGH_VOLTAGE = new LightningKey(LightningTier.HIGH_VOLTAGE);
    public static final LightningKey EXTREME_HIGH_VOLTAGE = new LightningKey(LightningTier.EXTREME_HIGH_VOLTAGE);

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
    public String toString() {
        return "LightningKey{" + tier + "}";
    }
}
