/*
 * Presents a multiblock layout to JEI as a recipe page. The controller item goes in one output
 * slot at the top right, and each material gets an input slot in a column with rows 22 pixels
 * apart. Text for each material is drawn beside its slot using the same row arithmetic, so
 * setRecipe and draw must change together. The 3D view and its mouse handling come from a
 * StructurePreviewWidget added in createRecipeExtras. That widget reads WIDTH and HEIGHT to cover
 * the whole page.
 */
package dev.miveza.integration.jei;

import dev.miveza.construction.StructurePreviewCatalog;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class StructurePreviewCategory implements IRecipeCategory<StructurePreviewCatalog.Layout> {
    public static final int WIDTH = 286;
    public static final int HEIGHT = 144;
    /**
     * JEI matches registered layouts to this category through this type, which has the namespace
     * "overload_sim" and the path "multiblock_structure".
     */
    public static final RecipeType<StructurePreviewCatalog.Layout> TYPE = RecipeType.create(
            "overload_sim",
            "multiblock_structure",
            StructurePreviewCatalog.Layout.class
    );

    private final IDrawable icon;

    /**
     * The icon is built once, from the deflector machine item.
     */
    public StructurePreviewCategory(IGuiHelper gui) {
        this.icon = gui.createDrawableIngredient(
                VanillaTypes.ITEM_STACK,
                new ItemStack(LaserContent.machine(LaserKind.DEFLECTOR))
        );
    }

    @Override
    public RecipeType<StructurePreviewCatalog.Layout> getRecipeType() {
        return TYPE;
    }

    @Override
    public Component getTitle() {
        return Component.translatable("jei.overload_sim.structure.title");
    }

    @Override
    public IDrawable getIcon() {
        return icon;
    }

    @Override
    public int getWidth() {
        return WIDTH;
    }

    @Override
    public int getHeight() {
        return HEIGHT;
    }

    @Override
    public ResourceLocation getRegistryName(StructurePreviewCatalog.Layout recipe) {
        return recipe.id();
    }

    @Override
    public void setRecipe(
            IRecipeLayoutBuilder builder,
            StructurePreviewCatalog.Layout recipe,
            IFocusGroup focuses
    ) {
        // The slot starts at x 268 and is 18 pixels wide, so its right edge meets WIDTH at 286.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 268, 1)
                .addItemStack(new ItemStack(recipe.controller()));

        List<StructurePreviewCatalog.Material> materials = recipe.materials();
        for (int index = 0; index < materials.size(); index++) {
            StructurePreviewCatalog.Material material = materials.get(index);
            // Each row sits at y 32 + index * 22, so the third material (index 2) lands at y 76.
            // The tooltip states the required count for the stack.
            builder.addSlot(RecipeIngredientRole.INPUT, 194, 32 + index * 22)
                    .setStandardSlotBackground()
                    .addItemStack(new ItemStack(material.block(), material.count()))
                    .addRichTooltipCallback((slot, tooltip) -> tooltip.add(Component.translatable(
                            "jei.overload_sim.structure.required",
                            material.count()
                    )));
        }
    }

    @Override
    public void createRecipeExtras(
            IRecipeExtrasBuilder builder,
            StructurePreviewCatalog.Layout recipe,
            IFocusGroup focuses
    ) {
        StructurePreviewWidget widget = new StructurePreviewWidget(recipe);
        builder.addWidget(widget);
        builder.addInputHandler(widget);
    }

    @Override
    public void draw(
            StructurePreviewCatalog.Layout recipe,
            IRecipeSlotsView slots,
            GuiGraphics graphics,
            double mouseX,
            double mouseY
    ) {
        Font font = Minecraft.getInstance().font;
        // The name is clipped to 254 pixels so it stops before the controller slot at x 268.
        String title = font.plainSubstrByWidth(recipe.controller().getName().getString(), 254);
        graphics.drawString(font, title, 4, 3, 0x413F54, false);
        graphics.drawString(font, Component.translatable("jei.overload_sim.structure.materials"), 192, 23, 0x413F54, false);

        List<StructurePreviewCatalog.Material> materials = recipe.materials();
        for (int index = 0; index < materials.size(); index++) {
            StructurePreviewCatalog.Material material = materials.get(index);
            String name = font.plainSubstrByWidth(material.block().getName().getString(), 70);
            graphics.drawString(font, name, 214, 32 + index * 22, 0x413F54, false);
            graphics.drawString(font, Component.literal("×" + material.count()), 214, 43 + index * 22, 0x69667D, false);
        }

        // This sums every material's count, so an empty list shows 0.
        int total = materials.stream().mapToInt(StructurePreviewCatalog.Material::count).sum();
        graphics.drawString(font, Component.translatable("jei.overload_sim.structure.total", total), 192, 122, 0x413F54, false);
        graphics.drawString(font, Component.translatable("jei.overload_sim.structure.info"), 192, 135, 0x856285, false);
    }

    @Override
    public void getTooltip(
            ITooltipBuilder tooltip,
            StructurePreviewCatalog.Layout recipe,
            IRecipeSlotsView slots,
            double mouseX,
            double mouseY
    ) {
        // The tooltip shows only over the strip at x 190 and up, y 132 to 143, which holds the
        // info line drawn at y 135.
        if (mouseX < 190 || mouseY < 132 || mouseY >= 144) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("jei.overload_sim.structure.not_crafting"));
        lines.add(Component.translatable("jei.overload_sim.structure.count_hint"));
        // A layout with any kind gets the network note. A RECEIVER also passes the next check and
        // so gets both notes.
        if (recipe.kind() != null) {
            lines.add(Component.translatable("jei.overload_sim.structure.optional_network"));
        }
        if (recipe.kind() == LaserKind.RECEIVER) {
            lines.add(Component.translatable("jei.overload_sim.structure.optional_ports"));
        }
        if (recipe.ring()) {
            lines.add(Component.translatable("jei.overload_sim.structure.placement_hint"));
        }
        tooltip.addAll(lines);
    }
}
