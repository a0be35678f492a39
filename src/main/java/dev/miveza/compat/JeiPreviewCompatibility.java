/*
 * Names the upstream classes and method signatures that the interactive structure preview relies
 * on, and decides which patches can apply. Each check takes a caller-supplied predicate that
 * answers whether a class declares a given method, so how the lookup is done stays with the
 * caller. The modern-layout and scene checks each start with the category check, so neither can be
 * true when the category check fails.
 */
package dev.miveza.compat;

import java.util.function.BiPredicate;

/** 集中声明互动预览依赖的上游类型与成员。 */
public final class JeiPreviewCompatibility {
    /**
     * Fully qualified class names; the method strings below are a method name followed by its JVM
     * descriptor, which is the form the predicate receives.
     */
    public static final String CATEGORY =
            "com.moakiee.ae2lt.integration.jei.category.MultiblockStructureCategory";
    public static final String PREVIEW =
            "com.moakiee.ae2lt.integration.recipeviewer.multiblock.InteractiveMultiblockPreview";
    public static final String LOGIC = "mezz.jei.gui.recipes.RecipeGuiLogic";
    public static final String SCENE =
            "com.moakiee.ae2lt.integration.recipeviewer.multiblock.LdlibMultiblockScene";
    public static final String SCENE_RENDERER =
            "com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer";
    public static final String MODERN_LAYOUT =
            "getVisibleRecipeLayoutsWithButtons(Lmezz/jei/common/util/ImmutableSize2i;"
                    + "Lnet/minecraft/world/inventory/AbstractContainerMenu;"
                    + "Lmezz/jei/gui/bookmarks/BookmarkList;"
                    + "Lmezz/jei/gui/recipes/RecipesGui;)Ljava/util/List;";

    private JeiPreviewCompatibility() {}

    /**
     * True only if all three methods exist; the && chain stops at the first missing one, so later
     * lookups are skipped.
     */
    public static boolean categoryPatch(final BiPredicate<String, String> hasMethod) {
        return hasMethod.test(CATEGORY, "setAvailableHeight(II)Z")
                && hasMethod.test(PREVIEW, "handleMouseScrolled(DDDD)Z")
                && hasMethod.test(LOGIC, "getSelectedRecipeCategory()"
                + "Lmezz/jei/api/recipe/category/IRecipeCategory;");
    }

    public static boolean modernLayoutPatch(final BiPredicate<String, String> hasMethod) {
        return categoryPatch(hasMethod) && hasMethod.test(LOGIC, MODERN_LAYOUT);
    }

    /**
     * Adds four scene and renderer members on top of the category check.
     */
    public static boolean scenePatch(final BiPredicate<String, String> hasMethod) {
        return categoryPatch(hasMethod)
                && hasMethod.test(SCENE, "resetCamera()V")
                && hasMethod.test(SCENE, "pick()"
                + "Lcom/moakiee/ae2lt/integration/recipeviewer/multiblock/"
                + "MultiblockStructureRecipe$Cell;")
                && hasMethod.test(SCENE_RENDERER, "getLastTraceResult()"
                + "Lnet/minecraft/world/phys/BlockHitResult;")
                && hasMethod.test(SCENE, "render(Lnet/minecraft/client/gui/GuiGraphics;"
                + "IIIIDDILjava/util/Collection;FF)V");
    }
}
