// Stand-in for AE2's Settings: the settings a config manager can hold.
package appeng.api.config;

public final class Settings {
    public static final Setting<FuzzyMode> FUZZY_MODE = new Setting<>("fuzzy_mode", FuzzyMode.class);

    private Settings() {}
}
