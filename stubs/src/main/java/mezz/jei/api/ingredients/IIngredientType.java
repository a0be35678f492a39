// Stand-in for JEI's IIngredientType: the kind of an ingredient (items, fluids, a mod's own), named
// by its class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();
}
