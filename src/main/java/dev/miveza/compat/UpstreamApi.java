/*
 * Abstracts access to AE2LT lightning energy behind a single implementation chosen once. get()
 * returns the Holder's instance, which on first use checks whether every public API class can be
 * found; if so the modern bridge is loaded reflectively, otherwise the nested Legacy
 * implementation reads lightning keys and the grid inventory directly. modern() reports which path
 * was chosen by comparing the implementation's class name.
 */
package dev.miveza.compat;

import appeng.api.config.Actionable;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import com.moakiee.ae2lt.me.key.LightningKey;

/** AE2LT 上游能力协议。 */
public interface UpstreamApi {
    /**
     * Legacy does nothing here; the modern bridge registers crystal behaviours, the capture
     * listener and the workbench device.
     */
    void register();
    AEKey key(boolean extreme);
    long extract(
            IActionHost host,
            boolean extreme,
            long amount,
            boolean simulate,
            IActionSource source);

    static UpstreamApi get() {
        return Holder.INSTANCE;
    }

    static boolean modern() {
        return get().getClass().getName().equals(
                "dev.miveza.compat.modern.ModernUpstreamApi");
    }

    /** 初始化时解析一次实现。 */
    final class Holder {
        /**
         * Set when the JVM initializes Holder on first access, so create() runs once even with
         * concurrent callers.
         */
        private static final UpstreamApi INSTANCE = create();

        private static UpstreamApi create() {
            final ClassLoader loader = UpstreamApi.class.getClassLoader();
            final boolean modern = UpstreamApiPresence.available(name -> {
                try {
                    // initialize=false only checks that the class can be found, without running
                    // its static initializers.
                    Class.forName(name, false, loader);
                    return true;
                } catch (final ClassNotFoundException ignored) {
                    return false;
                }
            });
            if (!modern) {
                return new Legacy();
            }
            try {
                // Loading by name keeps the modern class, which imports the AE2LT API types, from
                // being resolved when those types are absent.
                return (UpstreamApi) Class.forName(
                                "dev.miveza.compat.modern.ModernUpstreamApi", true, loader)
                        .getConstructor()
                        .newInstance();
            } catch (final ReflectiveOperationException failure) {
                // Once the API classes exist, a failed bridge is a fatal startup error instead of
                // a fall back to Legacy.
                throw new IllegalStateException(
                        "AE2LT public API exists but addon bridge could not initialize",
                        failure);
            }
        }
    }

    final class Legacy implements UpstreamApi {
        @Override
        public void register() {
        }

        @Override
        public AEKey key(final boolean extreme) {
            return extreme ? LightningKey.EXTREME_HIGH_VOLTAGE : LightningKey.HIGH_VOLTAGE;
        }

        @Override
        public long extract(
                final IActionHost host,
                final boolean extreme,
                final long amount,
                final boolean simulate,
                final IActionSource source) {
            // Non-positive amounts move nothing and skip the grid lookup.
            if (amount <= 0) {
                return 0;
            }
            final IGridNode node = host.getActionableNode();
            // A missing or inactive node yields 0; simulate maps to SIMULATE, otherwise the
            // extraction is committed with MODULATE.
            return node == null || !node.isActive()
                    ? 0
                    : node.getGrid().getStorageService().getInventory().extract(
                            key(extreme),
                            amount,
                            simulate ? Actionable.SIMULATE : Actionable.MODULATE,
                            source);
        }
    }
}
