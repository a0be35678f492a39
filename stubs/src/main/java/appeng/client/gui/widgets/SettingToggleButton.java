// Stand-in for AE2's SettingToggleButton: an icon button that shows the current value of one
// setting (its icon and, as tooltip, the setting and value); a click asks its handler to cycle it.
package appeng.client.gui.widgets;

import appeng.api.config.FuzzyMode;
import appeng.api.config.Setting;
import appeng.client.gui.Icon;

import java.util.List;

import net.minecraft.network.chat.Component;

public class SettingToggleButton<T extends Enum<T>> extends IconButton {
    private final Setting<T> setting;
    private T currentValue;

    @FunctionalInterface
    public interface IHandler<B extends SettingToggleButton<?>> {
        void handle(B button, boolean backwards);
    }

    @SuppressWarnings("unchecked")
    public SettingToggleButton(Setting<T> setting, T value, IHandler<SettingToggleButton<T>> handler) {
        super(button -> handler.handle((SettingToggleButton<T>) button, false));
        this.setting = setting;
        this.currentValue = value;
    }

    public void set(T value) {
        currentValue = value;
    }

    @Override
    protected Icon getIcon() {
        return currentValue instanceof FuzzyMode mode && mode != FuzzyMode.IGNORE_ALL ? Icon.FUZZY_PERCENT : Icon.FUZZY_IGNORE;
    }

    @Override
    public List<Component> getTooltipMessage() {
        return List.of(Component.literal(setting.name()), Component.literal(currentValue.name().toLowerCase(java.util.Locale.ROOT)));
    }
}
