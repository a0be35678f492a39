// Stand-in for JEI's IFocusGroup: the ingredients a recipe page was looked up by. The stand-in
// shows recipes by category, so the group it passes holds none.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
