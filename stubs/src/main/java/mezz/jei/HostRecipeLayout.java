// Stand-in for JEI's recipe layout: one recipe of a category laid out on its page. The category
// adds its slots and its extras (widgets and input handlers); the page is drawn into a recording
// GuiGraphics (slot backgrounds, the category's drawing, the widgets, then each slot's first
// ingredient), gives its tooltip at a place, and passes the mouse to the input handlers under it.
// Positions are relative to the page's top left corner.
package mezz.jei;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.inputs.IJeiInputHandler;
import mezz.jei.api.gui.inputs.IJeiUserInput;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.IRecipeWidget;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.navigation.ScreenPosition;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;

public final class HostRecipeLayout<T> implements IRecipeSlotsView {
    private static final IIngredientType<FluidStack> FLUID = new IIngredientType<>() {};
    private static final IFocusGroup NO_FOCUS = new IFocusGroup() {};

    private final IRecipeCategory<T> category;
    private final T recipe;
    private final List<Slot> slots = new ArrayList<>();
    private final List<IRecipeWidget> widgets = new ArrayList<>();
    private final List<IJeiInputHandler> inputHandlers = new ArrayList<>();

    HostRecipeLayout(IRecipeCategory<T> category, T recipe) {
        this.category = category;
        this.recipe = recipe;
        category.setRecipe((role, x, y) -> {
            Slot slot = new Slot(x, y);
            slots.add(slot);
            return slot;
        }, recipe, NO_FOCUS);
        category.createRecipeExtras(new IRecipeExtrasBuilder() {
            @Override
            public void addWidget(IRecipeWidget widget) {
                widgets.add(widget);
            }

            @Override
            public void addInputHandler(IJeiInputHandler handler) {
                inputHandlers.add(handler);
            }
        }, recipe, NO_FOCUS);
    }

    /**
     * Draws the page with the mouse at that place: the category's icon and title above it, the
     * recipe, then the tooltip at the mouse.
     */
    public GuiGraphics draw(double mouseX, double mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        category.getIcon().draw(graphics, 0, -18);
        graphics.drawString(Minecraft.getInstance().font, category.getTitle(), 20, -14, 0x404040, false);
        for (Slot slot : slots) {
            if (slot.background) graphics.fill(slot.x, slot.y, slot.x + 18, slot.y + 18, 0xFF8B8B8B);
        }
        category.draw(recipe, this, graphics, mouseX, mouseY);
        for (IRecipeWidget widget : widgets) {
            ScreenPosition position = widget.getPosition();
            graphics.pose().pushPose();
            graphics.pose().translate(position.x(), position.y(), 0);
            widget.drawWidget(graphics, mouseX - position.x(), mouseY - position.y());
            graphics.pose().popPose();
        }
        for (Slot slot : slots) slot.draw(graphics);
        graphics.flush();
        List<Component> tooltip = tooltip(mouseX, mouseY);
        if (!tooltip.isEmpty()) {
            graphics.renderTooltip(Minecraft.getInstance().font, tooltip, Optional.empty(), (int) mouseX, (int) mouseY);
        }
        return graphics;
    }

    /** The tooltip at that place: the slot's there, else the widgets' and the category's. */
    private List<Component> tooltip(double mouseX, double mouseY) {
        List<Component> lines = new ArrayList<>();
        ITooltipBuilder tooltip = new ITooltipBuilder() {
            @Override
            public void add(Component line) {
                lines.add(line);
            }

            @Override
            public void addAll(Collection<? extends Component> added) {
                lines.addAll(added);
            }
        };
        Slot slot = slots.stream().filter(s -> s.contains(mouseX, mouseY)).findFirst().orElse(null);
        if (slot != null) {
            slot.tooltip(tooltip);
        } else {
            for (IRecipeWidget widget : widgets) {
                ScreenPosition position = widget.getPosition();
                widget.getTooltip(tooltip, mouseX - position.x(), mouseY - position.y());
            }
            category.getTooltip(tooltip, recipe, this, mouseX, mouseY);
        }
        return lines;
    }

    /** A click of that mouse button (0 left, 1 right): pressed, then released at the same place. */
    public boolean click(double mouseX, double mouseY, int button) {
        return press(mouseX, mouseY, button) && release(mouseX, mouseY, button);
    }

    /** The button goes down: the handler under the mouse says whether it takes it. */
    public boolean press(double mouseX, double mouseY, int button) {
        return input(mouseX, mouseY, button, true);
    }

    /** The button comes up: the handler under the mouse acts. */
    public boolean release(double mouseX, double mouseY, int button) {
        return input(mouseX, mouseY, button, false);
    }

    private boolean input(double mouseX, double mouseY, int button, boolean simulate) {
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        for (IJeiInputHandler handler : inputHandlers) {
            ScreenRectangle area = handler.getArea();
            if (area.containsPoint((int) Math.floor(mouseX), (int) Math.floor(mouseY))
                    && handler.handleInput(mouseX - area.left(), mouseY - area.top(), userInput(key, simulate))) {
                return true;
            }
        }
        return false;
    }

    /** The mouse moved by (dragX, dragY) to that place with the button held. */
    public boolean drag(double mouseX, double mouseY, int button, double dragX, double dragY) {
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        for (IJeiInputHandler handler : inputHandlers) {
            ScreenRectangle area = handler.getArea();
            if (area.containsPoint((int) Math.floor(mouseX), (int) Math.floor(mouseY))
                    && handler.handleMouseDragged(mouseX - area.left(), mouseY - area.top(), key, dragX, dragY)) {
                return true;
            }
        }
        return false;
    }

    private static IJeiUserInput userInput(InputConstants.Key key, boolean simulate) {
        return new IJeiUserInput() {
            @Override
            public InputConstants.Key getKey() {
                return key;
            }

            @Override
            public boolean isSimulate() {
                return simulate;
            }
        };
    }

    private record Typed(IIngredientType<?> type, Object ingredient) {}

    /** One slot: its ingredients with their types, how it is drawn, and its tooltip callbacks (its role is not shown). */
    private static final class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final int x;
        private final int y;
        private final List<Typed> ingredients = new ArrayList<>();
        private final Map<IIngredientType<?>, IIngredientRenderer<?>> renderers = new IdentityHashMap<>();
        private final List<IRecipeSlotRichTooltipCallback> tooltips = new ArrayList<>();
        private boolean background;
        private long fluidCapacity;
        private int width = 18;
        private int height = 18;

        Slot(int x, int y) {
            this.x = x;
            this.y = y;
            renderers.put(VanillaTypes.ITEM_STACK, HostJei.ITEM_RENDERER);
        }

        @Override
        public IRecipeSlotBuilder setStandardSlotBackground() {
            background = true;
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            return addIngredient(VanillaTypes.ITEM_STACK, stack);
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
            stacks.forEach(this::addItemStack);
            return this;
        }

        /** The stand-in's fluid stacks carry no components, so the patch adds none. */
        @Override
        public IRecipeSlotBuilder addFluidStack(Fluid fluid, long amount, DataComponentPatch components) {
            return addIngredient(FLUID, new FluidStack(fluid, (int) amount));
        }

        @Override
        public <I> IRecipeSlotBuilder addIngredient(IIngredientType<I> type, I ingredient) {
            ingredients.add(new Typed(type, ingredient));
            return this;
        }

        @Override
        public IRecipeSlotBuilder setFluidRenderer(long capacity, boolean showCapacity, int width, int height) {
            this.fluidCapacity = capacity;
            this.width = width;
            this.height = height;
            return this;
        }

        @Override
        public <I> IRecipeSlotBuilder setCustomRenderer(IIngredientType<I> type, IIngredientRenderer<I> renderer) {
            renderers.put(type, renderer);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addRichTooltipCallback(IRecipeSlotRichTooltipCallback callback) {
            tooltips.add(callback);
            return this;
        }

        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
        }

        /**
         * Draws the first ingredient: a fluid as a gauge filled to its amount out of the capacity,
         * others through their type's renderer inside the slot's border; a type without one is not
         * drawn.
         */
        @SuppressWarnings("unchecked")
        void draw(GuiGraphics graphics) {
            if (ingredients.isEmpty()) return;
            Typed shown = ingredients.getFirst();
            if (shown.ingredient() instanceof FluidStack fluid) {
                long capacity = fluidCapacity > 0 ? fluidCapacity : fluid.getAmount();
                int filled = (int) Math.round(height * Math.min(1.0, fluid.getAmount() / (double) Math.max(1, capacity)));
                graphics.fill(x, y + height - filled, x + width, y + height, 0xFF3F76E4);
                return;
            }
            IIngredientRenderer<Object> renderer = (IIngredientRenderer<Object>) renderers.get(shown.type());
            if (renderer != null) renderer.render(graphics, shown.ingredient(), x + 1, y + 1);
        }

        /** The first ingredient's name (items and fluids), then the callbacks' lines. */
        void tooltip(ITooltipBuilder tooltip) {
            if (!ingredients.isEmpty() && ingredients.getFirst().ingredient() instanceof ItemStack stack) {
                tooltip.add(stack.getHoverName());
            } else if (!ingredients.isEmpty() && ingredients.getFirst().ingredient() instanceof FluidStack fluid) {
                tooltip.add(fluid.getHoverName());
            }
            for (IRecipeSlotRichTooltipCallback callback : tooltips) callback.onRichTooltip(this, tooltip);
        }
    }
}
