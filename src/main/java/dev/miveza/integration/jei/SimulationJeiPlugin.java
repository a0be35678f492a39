/*
 * Plugs the workstation and Tesla machines into JEI: it registers three recipe categories, fills
 * them with recipes, ties each machine item to its category as a catalyst, and marks a clickable
 * area on the workstation screen. Workstation recipes are read from the client level's recipe
 * manager, while the Tesla category shows one fixed recipe whose figures come from machine
 * settings. Both machine categories share a base class that sets a fixed canvas size and provides
 * helpers for centred text and an arrow. The structure preview category and its layouts come from
 * their own classes.
 */
package dev.miveza.integration.jei;

import com.moakiee.ae2lt.integration.jei.LargeStackJeiItemRenderer;
import com.moakiee.ae2lt.integration.jei.LightningJeiIngredients;
import com.moakiee.ae2lt.me.key.LightningKey;
import com.moakiee.ae2lt.registry.ModBlocks;
import com.moakiee.ae2lt.registry.ModItems;

import dev.miveza.ModContent;
import dev.miveza.client.HighEnergyWorkstationScreen;
import dev.miveza.client.LaserScreen;
import dev.miveza.config.MachineSettings;
import dev.miveza.construction.StructurePreviewCatalog;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationRecipes;

import java.util.Arrays;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

@JeiPlugin
public final class SimulationJeiPlugin implements IModPlugin {
    /**
     * Recipe type keyed to the workstation's recipe entries; it is shared by the category, the
     * catalyst and the screen click area.
     */
    private static final RecipeType<WorkstationRecipes.Entry> WORKSTATION =
        RecipeType.create(
        "overload_sim",
            "high_energy_workstation",
        WorkstationRecipes.Entry.class
        );
    public static final RecipeType<TeslaRecipe> TESLA =
        RecipeType.create("overload_sim", "transcendent_tesla", TeslaRecipe.class);

    /**
     * Has no fields, because the Tesla category draws its input, catalyst, output and text without
     * reading recipe data.
     */
    public record TeslaRecipe() {}

    @Override
    public ResourceLocation getPluginUid() {
        // JEI identifies this plugin by the mod's "machines" id.
        return ModContent.id("machines");
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        var gui = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
            new WorkstationCategory(gui),
            new TranscendentTeslaCategory(gui),
            new StructurePreviewCategory(gui)
        );
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // The client level may be absent when JEI asks for recipes; in that case workstation
        // recipes are skipped, while the Tesla and structure preview recipes are still added.
        var level = Minecraft.getInstance().level;
        if (level != null) {
            registration.addRecipes(
                WORKSTATION,
                WorkstationRecipes.recipes(level.getRecipeManager())
            );
        }
        // A single recipe object is enough for the Tesla category, since every Tesla page looks
        // the same.
        registration.addRecipes(TESLA, List.of(new TeslaRecipe()));
        registration.addRecipes(StructurePreviewCategory.TYPE, StructurePreviewCatalog.layouts());
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration r) {
        r.addRecipeCatalyst(new ItemStack(WorkstationContent.CONTROLLER_ITEM.get()), WORKSTATION);
        r.addRecipeCatalyst(new ItemStack(ModBlocks.TESLA_COIL.get()), TESLA);
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration r) {
        // An 18 by 32 area at (91, 90) on the workstation screen opens the workstation recipe
        // category when clicked.
        r.addRecipeClickArea(
            HighEnergyWorkstationScreen.class, 91, 90, 18, 32, WORKSTATION
        );
    }

    /**
     * Stores the type, title and icon each category needs, fixes every page at 220 by 116, and
     * adds drawing helpers for subclasses.
     */
    private abstract static class MachineCategory<T> implements IRecipeCategory<T> {
        private final RecipeType<T> type;
        private final Component title;
        private final IDrawable icon;

        MachineCategory(IGuiHelper gui, RecipeType<T> type, Component title, ItemStack icon) {
            this.type = type;
            this.title = title;
            this.icon = gui.createDrawableIngredient(VanillaTypes.ITEM_STACK, icon);
        }

        @Override public RecipeType<T> getRecipeType() { return type; }
        @Override public Component getTitle() { return title; }
        @Override public IDrawable getIcon() { return icon; }
        @Override public int getWidth() { return 220; }
        @Override public int getHeight() { return 116; }

        /**
         * Centres the text across the page width: text 100 pixels wide starts at (220 - 100) / 2 =
         * 60, drawn without a shadow.
         */
        void line(GuiGraphics g, Component c, int y) {
            var f = Minecraft.getInstance().font;
            g.drawString(f, c, (getWidth() - f.width(c)) / 2, y, 0x413F54, false);
        }

        /**
         * Draws the arrow from three filled rectangles: a shaft from x 90 to 121, then two
         * shorter, taller blocks up to x 125 that form the head, placed between the input and
         * output columns.
         */
        void arrow(GuiGraphics g) {
            g.fill(90, 29, 121, 33, 0xFFD981AC);
            g.fill(117, 25, 121, 37, 0xFFD981AC);
            g.fill(121, 27, 125, 35, 0xFFD981AC);
        }
    }

    private static final class WorkstationCategory
        extends MachineCategory<WorkstationRecipes.Entry> {
        WorkstationCategory(IGuiHelper gui) {
            super(
                gui,
                WORKSTATION,
                Component.translatable("block.overload_sim.high_energy_workstation"),
                new ItemStack(WorkstationContent.CONTROLLER_ITEM.get())
            );
        }

        /**
         * Lays out item inputs in a three-wide grid on the left, results in a matching grid on the
         * right, and one fluid gauge at each edge.
         */
        @Override
        public void setRecipe(
            IRecipeLayoutBuilder builder, WorkstationRecipes.Entry entry, IFocusGroup focuses
        ) {
            var recipe = entry.recipe();
            for (int i = 0; i < recipe.itemInputs().size(); i++) {
                var input = recipe.itemInputs().get(i);
                // The grid uses steps of 18: input index 4 goes to column 1, row 1, at (40, 24).
                // Every item matching the ingredient is shown with the recipe's count, drawn by
                // the large-stack renderer.
                builder.addSlot(RecipeIngredientRole.INPUT, 22 + i % 3 * 18, 6 + i / 3 * 18)
                    .setStandardSlotBackground()
                    .addItemStacks(Arrays.stream(input.ingredient().getItems())
                        .map(s -> s.copyWithCount(input.count())).toList())
                    .setCustomRenderer(VanillaTypes.ITEM_STACK, LargeStackJeiItemRenderer.INSTANCE);
            }
            for (int i = 0; i < recipe.itemResults().size(); i++) {
                // Results use the same three-column grid starting at x 142; each stack is copied
                // so JEI never gets the recipe's own stack.
                builder.addSlot(RecipeIngredientRole.OUTPUT, 142 + i % 3 * 18, 6 + i / 3 * 18)
                    .setStandardSlotBackground()
                    .addItemStack(recipe.itemResults().get(i).copy())
                    .setCustomRenderer(VanillaTypes.ITEM_STACK, LargeStackJeiItemRenderer.INSTANCE);
            }
            // The input gauge shows the amount worked out by the recipe helper, and the output
            // gauge shows the result's own amount.
            fluid(builder, RecipeIngredientRole.INPUT, 3,
                recipe.fluidInput(), WorkstationRecipes.inputFluidAmount(recipe));
            fluid(builder, RecipeIngredientRole.OUTPUT, 201,
                recipe.fluidResult(), recipe.fluidResult().getAmount());
        }

        /**
         * Adds a fluid slot 14 by 52 at height 6; an empty fluid stack gets no slot at all.
         */
        private static void fluid(
            IRecipeLayoutBuilder builder,
            RecipeIngredientRole role,
            int x,
            FluidStack stack,
            int capacity
        ) {
            if (stack.isEmpty()) return;
            builder.addSlot(role, x, 6)
                .addFluidStack(stack.getFluid(), capacity, stack.getComponentsPatch())
                .setFluidRenderer(Math.max(1, capacity), true, 14, 52);
        }

        @Override
        public void draw(
            WorkstationRecipes.Entry entry,
            IRecipeSlotsView slots,
            GuiGraphics g,
            double mouseX,
            double mouseY
        ) {
            // The three text lines at heights 69, 82 and 95 show the laser threshold in compact
            // form, then the cycle ticks and parallel limit, all read from settings when the page
            // is drawn.
            arrow(g);
            line(g, Component.translatable(
                "jei.overload_sim.workstation.laser",
                LaserScreen.compact(MachineSettings.longValue(MachineSettings.WORKSTATION_LASER_THRESHOLD))
            ), 69);
            line(g, Component.translatable(
                "jei.overload_sim.workstation.cycle",
                MachineSettings.intValue(MachineSettings.WORKSTATION_CYCLE_TICKS),
                MachineSettings.intValue(MachineSettings.WORKSTATION_MAX_PARALLEL)
            ), 82);
            line(g, Component.translatable("jei.overload_sim.workstation.materials_only"), 95);
        }

    }

    private static final class TranscendentTeslaCategory
        extends MachineCategory<TeslaRecipe> {
        TranscendentTeslaCategory(IGuiHelper gui) {
            super(
                gui,
                TESLA,
                Component.translatable("jei.overload_sim.tesla.title"),
                new ItemStack(ModBlocks.TESLA_COIL.get())
            );
        }

        @Override
        public void setRecipe(
            IRecipeLayoutBuilder builder, TeslaRecipe recipe, IFocusGroup focuses
        ) {
            // The transcendent item at (42, 23) is the input, the collapse matrix next to it is a
            // catalyst with an extra tooltip line, and the lightning key at (153, 23) is the
            // output.
            builder.addSlot(RecipeIngredientRole.INPUT, 42, 23)
                .setStandardSlotBackground()
                .addItemStack(new ItemStack(ModContent.TRANSCENDENT.get()));
            builder.addSlot(RecipeIngredientRole.CATALYST, 69, 23)
                .setStandardSlotBackground()
                .addItemStack(new ItemStack(ModItems.LIGHTNING_COLLAPSE_MATRIX.get()))
                .addRichTooltipCallback((slot, tooltip) -> tooltip.add(
                    Component.translatable("jei.overload_sim.tesla.matrix")
                ));
            // The output tooltip reads its figure from the settings each time it is shown, so it
            // follows the current configuration.
            builder.addSlot(RecipeIngredientRole.OUTPUT, 153, 23)
                .setStandardSlotBackground()
                .addIngredient(LightningJeiIngredients.TYPE, LightningKey.EXTREME_HIGH_VOLTAGE)
                .addRichTooltipCallback((slot, tooltip) -> tooltip.add(
                    Component.translatable(
                        "jei.overload_sim.tesla.output",
                        MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_EHV)
                    )
                ));
        }

        @Override
        public void draw(
            TeslaRecipe recipe,
            IRecipeSlotsView slots,
            GuiGraphics g,
            double mouseX,
            double mouseY
        ) {
            // Four centred lines from height 54 to 95 repeat the output figure and add the energy
            // cost, the cycle note and the matrix note under the arrow.
            arrow(g);
            line(g, Component.translatable(
                "jei.overload_sim.tesla.output",
                MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_EHV)
            ), 54);
            line(g, Component.translatable(
                "jei.overload_sim.tesla.energy",
                LaserScreen.compact(MachineSettings.longValue(MachineSettings.TESLA_CRYSTAL_FE))
            ), 69);
            line(g, Component.translatable("jei.overload_sim.tesla.cycle"), 82);
            line(g, Component.translatable("jei.overload_sim.tesla.matrix"), 95);
        }

    }
}
