/*
 * Decides whether the modern AE2LT bridge can load, using a caller-supplied existence test for
 * each class name.
 */
package dev.miveza.compat;

import java.util.List;
import java.util.function.Predicate;

/** 检查 AE2LT 公开 API 所需的类是否全部存在。 */
public final class UpstreamApiPresence {
    public static final List<String> REQUIRED = List.of(
            "com.moakiee.ae2lt.api.lightning.collector.CollectorCrystalApi",
            "com.moakiee.ae2lt.api.device.DeviceWorkbenchApi",
            "com.moakiee.ae2lt.api.lightning.LightningApi");

    private UpstreamApiPresence() {}

    public static boolean available(final Predicate<String> exists) {
        // allMatch stops at the first missing class, and all three names must pass.
        return REQUIRED.stream().allMatch(exists);
    }
}
