// Stand-in for AE2's IConfigManager: a machine's registered settings and their current values.
package appeng.api.util;

import appeng.api.config.Setting;

public interface IConfigManager {
    <T extends Enum<T>> T getSetting(Setting<T> setting);

    <T extends Enum<T>> void putSetting(Setting<T> setting, T value);
}
