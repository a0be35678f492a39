// Stand-in for JEI's IIngredientType: the kind of an ingredient (items, fluids, a mod's own); slots
// and icons draw an ingredient through the renderer of its type.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
}
