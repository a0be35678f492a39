// Stand-in for JEI's start on the client and its recipe lists: JEI finds the @JeiPlugin classes in
// the mods' scan data, constructs them and calls their registration methods with its
// registrations (all plugins' categories, then recipes, catalysts and GUI handlers). Then it lists
// each category with its recipes, and the screen areas that open categories (fixed ones, and those
// that plugins' container handlers give for an open screen), and lays out a
// recipe of a category on request (HostRecipeLayout), to be drawn into a recording GuiGraphics.
// Catalysts are only checked to name a registered category: nothing here shows them.
package mezz.jei;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.HostLoader;

public final class HostJei {
    /** An area of a screen's image that opens those categories when clicked. */
    public record ClickArea(Class<?> screen, int x, int y, int width, int height, List<RecipeType<?>> types) {}

    /** Draws item stacks, the one ingredient type JEI knows by itself here; other types need their own renderer. */
    static final IIngredientRenderer<ItemStack> ITEM_RENDERER = GuiGraphics::renderItem;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final Map<RecipeType<?>, IRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final List<ClickArea> clickAreas = new ArrayList<>();
    private final Map<IGuiContainerHandler<?>, Class<?>> containerHandlers = new LinkedHashMap<>();

    private HostJei(HostLoader host) {
        host.client();
        for (String name : host.annotatedClasses(JeiPlugin.class)) {
            try {
                plugins.add((IModPlugin) Class.forName(name).getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot construct the JEI plugin " + name, e);
            }
        }
        IGuiHelper gui = new IGuiHelper() {
            @Override
            public <V> IDrawable createDrawableIngredient(IIngredientType<V> type, V ingredient) {
                return (graphics, x, y) -> {
                    if (type == VanillaTypes.ITEM_STACK) ITEM_RENDERER.render(graphics, (ItemStack) ingredient, x, y);
                };
            }
        };
        IJeiHelpers helpers = () -> gui;
        IRecipeCategoryRegistration categoryRegistration = new IRecipeCategoryRegistration() {
            @Override
            public IJeiHelpers getJeiHelpers() {
                return helpers;
            }

            @Override
            public void addRecipeCategories(IRecipeCategory<?>... added) {
                for (IRecipeCategory<?> category : added) {
                    if (categories.putIfAbsent(category.getRecipeType(), category) != null) {
                        throw new IllegalArgumentException("Two categories of " + category.getRecipeType().uid());
                    }
                    recipes.put(category.getRecipeType(), new ArrayList<>());
                }
            }
        };
        IRecipeRegistration recipeRegistration = new IRecipeRegistration() {
            @Override
            public <T> void addRecipes(RecipeType<T> type, List<T> added) {
                of(recipes, type).addAll(added);
            }
        };
        IRecipeCatalystRegistration catalystRegistration = (catalyst, types) -> {
            for (RecipeType<?> type : types) of(recipes, type);
        };
        IGuiHandlerRegistration guiRegistration = new IGuiHandlerRegistration() {
            @Override
            public <C extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends C> screen, int x, int y,
                    int width, int height, RecipeType<?>... types) {
                for (RecipeType<?> type : types) of(recipes, type);
                clickAreas.add(new ClickArea(screen, x, y, width, height, List.of(types)));
            }

            @Override
            public <C extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends C> screen,
                    IGuiContainerHandler<C> handler) {
                containerHandlers.put(handler, screen);
            }
        };
        for (IModPlugin plugin : plugins) plugin.registerCategories(categoryRegistration);
        for (IModPlugin plugin : plugins) plugin.registerRecipes(recipeRegistration);
        for (IModPlugin plugin : plugins) plugin.registerRecipeCatalysts(catalystRegistration);
        for (IModPlugin plugin : plugins) plugin.registerGuiHandlers(guiRegistration);
    }

    /** Starts JEI on the loader's client (starting it if need be), as on joining a world. */
    public static HostJei start(HostLoader host) {
        return new HostJei(host);
    }

    private static <V> List<V> of(Map<RecipeType<?>, List<V>> byType, RecipeType<?> type) {
        List<V> list = byType.get(type);
        if (list == null) throw new IllegalArgumentException("No recipe category of " + type.uid());
        return list;
    }

    /** The categories, in the order they were registered. */
    public List<IRecipeCategory<?>> categories() {
        return List.copyOf(categories.values());
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(RecipeType<T> type) {
        return (List<T>) List.copyOf(of(recipes, type));
    }

    /** The areas that open categories on that open screen with the mouse there: its class's fixed ones, then its handlers'. */
    @SuppressWarnings("unchecked")
    public List<ClickArea> clickAreas(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        List<ClickArea> areas = new ArrayList<>(clickAreas.stream().filter(area -> area.screen().isInstance(screen)).toList());
        containerHandlers.forEach((handler, type) -> {
            if (!type.isInstance(screen)) return;
            for (IGuiClickableArea area : ((IGuiContainerHandler<AbstractContainerScreen<?>>) handler).getGuiClickableAreas(screen, mouseX, mouseY)) {
                areas.add(new ClickArea(screen.getClass(), area.x(), area.y(), area.width(), area.height(), area.recipeTypes()));
            }
        });
        return areas;
    }

    /** Lays out the recipe at that index of the category, as its page of the recipe screen shows it. */
    @SuppressWarnings("unchecked")
    public <T> HostRecipeLayout<T> layout(RecipeType<T> type, int index) {
        return new HostRecipeLayout<>((IRecipeCategory<T>) categories.get(type), recipes(type).get(index));
    }

    @Override
    public String toString() {
        return "JEI with " + Arrays.toString(categories.keySet().stream().map(RecipeType::uid).toArray());
    }
}
