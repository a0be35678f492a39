// Stand-in for JEI's IJeiInputHandler: takes clicks, drags, moves and scrolls within its area of a
// recipe page; positions are relative to the area's corner.
package mezz.jei.api.gui.inputs;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface IJeiInputHandler {
    ScreenRectangle getArea();

    boolean handleInput(double mouseX, double mouseY, IJeiUserInput input);

    default boolean handleMouseDragged(double mouseX, double mouseY, InputConstants.Key key, double dragX, double dragY) {
        return false;
    }

    default void handleMouseMoved(double mouseX, double mouseY) {
    }

    default boolean handleMouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }
}
