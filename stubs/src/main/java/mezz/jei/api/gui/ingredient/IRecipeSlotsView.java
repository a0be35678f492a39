// Stand-in for JEI's IRecipeSlotsView: the laid-out slots of a recipe, passed to a category's draw
// and tooltip.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
