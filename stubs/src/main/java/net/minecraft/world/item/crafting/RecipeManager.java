// Stand-in for Minecraft's RecipeManager: the loaded recipes by id and by type. The collection
// getRecipes returns stays the same until the recipes are replaced.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public class RecipeManager {
    private Map<ResourceLocation, RecipeHolder<?>> byId = Map.of();
    private Collection<RecipeHolder<?>> all = List.of();

    /** Made for the registries its recipes are read against. */
    public RecipeManager(HolderLookup.Provider registries) {
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> loaded = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) loaded.put(recipe.id(), recipe);
        byId = loaded;
        all = Collections.unmodifiableCollection(new ArrayList<>(loaded.values()));
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return all;
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> recipe : all) {
            if (recipe.value().getType() == type) found.add((RecipeHolder<T>) recipe);
        }
        return found;
    }
}
