// Stand-in for JEI's IRecipeSlotView: one laid-out slot, passed to its tooltip callbacks.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotView {
}
