// Stand-in for AE2's MEStorage: a storage that takes and gives amounts of keys. A storage that
// overrides nothing holds nothing and accepts nothing.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** Returns the amount accepted (or, with SIMULATE, the amount that would be). */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Returns the amount removed (or, with SIMULATE, the amount that would be). */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Adds everything this storage holds to out. */
    default void getAvailableStacks(KeyCounter out) {
    }

    /** What the storage is, as players see it. */
    default Component getDescription() {
        return Component.literal(getClass().getSimpleName());
    }

    default KeyCounter getAvailableStacks() {
        KeyCounter out = new KeyCounter();
        getAvailableStacks(out);
        return out;
    }
}
