// Stand-in for JEI's IRecipeExtrasBuilder: a category adds a recipe's widgets and input handlers.
package mezz.jei.api.gui.widgets;

import mezz.jei.api.gui.inputs.IJeiInputHandler;

public interface IRecipeExtrasBuilder {
    void addWidget(IRecipeWidget widget);

    void addInputHandler(IJeiInputHandler handler);
}
