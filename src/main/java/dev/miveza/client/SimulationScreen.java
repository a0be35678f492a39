package dev.miveza.client;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.Icon;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.IconButton;
import appeng.menu.SlotSemantics;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;

import dev.miveza.multiblock.MultiblockSimulationMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The chamber controller's screen: the 7x7 crystal slots, the chamber's read-outs, the build size
 * (3 to 7), auto-build, the projection of the selected size and frequency binding.
 */
public final class SimulationScreen extends AEBaseScreen<MultiblockSimulationMenu> {
    private static final int TEXT = 0x413F54;
    private final Button build, projection;
    private final Button[] sizes = new Button[5];
    public SimulationScreen(MultiblockSimulationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc("/screens/overload_sim/simulation.json"));
        var frequency = new TextureToggleButton(TextureToggleButton.ButtonType.FREQUENCY_BIND, b -> FrequencyApi.openBindingScreen(menu));
        frequency.setTooltipAt(0, List.of(Component.translatable("gui.overload_sim.frequency")));
        addToLeftToolbar(frequency);
        build = addToLeftToolbar(new IconButton(b -> menu.build()) {
            @Override protected Icon getIcon() { return Icon.PLACEMENT_BLOCK; }
            @Override public List<Component> getTooltipMessage() {
                var lines = new ArrayList<Component>();
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build"));
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build_hint"));
                // Feedback needs registry access to parse, so it is skipped without a level.
                if (!menu.buildFeedback.isEmpty() && minecraft.level != null) {
                    var feedback = Component.Serializer.fromJson(menu.buildFeedback, minecraft.level.registryAccess());
                    if (feedback != null) lines.add(feedback);
                }
                return lines;
            }
        });
        build.setMessage(Component.translatable("gui.overload_sim.construction.auto_build"));
        // The projection shows the selected size; the screen closes so it can be seen at once.
        projection = addToLeftToolbar(new IconButton(b -> { ConstructionProjection.toggleChamber(menu.host(), menu.buildSize); if (minecraft.player != null) minecraft.player.closeContainer(); }) {
            @Override protected Icon getIcon() { return Icon.PATTERN_ACCESS_SHOW; }
            @Override public List<Component> getTooltipMessage() { return List.of(Component.translatable("gui.overload_sim.construction.projection"), Component.translatable("gui.overload_sim.construction.projection_hint")); }
        });
        projection.setMessage(Component.translatable("gui.overload_sim.construction.projection"));
    }
    /**
     * The style's title text is hidden because drawFG draws the title itself. One button per
     * chamber size, 17 px apart under the read-outs; each lambda keeps its own size.
     */
    @Override protected void init() {
        super.init(); setTextHidden("dialog_title", true); setSlotsHidden(SlotSemantics.MACHINE_INPUT, false);
        for (int i = 0; i < sizes.length; i++) { int size = i + 3; sizes[i] = addRenderableWidget(Button.builder(Component.literal(Integer.toString(size)), b -> menu.selectSize(size)).bounds(leftPos + 140 + i * 17, topPos + 132, 16, 16).tooltip(Tooltip.create(Component.translatable("gui.overload_sim.simulation.size", size))).build()); }
        updateControls();
    }
    @Override protected void updateBeforeRender() { super.updateBeforeRender(); updateControls(); }
    /**
     * Follows the synced fields every frame. A formed chamber can't be rebuilt or resized, so the
     * size buttons, build and projection are off then; the selected size's button is off too.
     */
    private void updateControls() {
        boolean formed = menu.formedSize > 0;
        build.active = !formed; projection.active = !formed;
        for (int i = 0; i < sizes.length; i++) sizes[i].active = !formed && menu.buildSize != i + 3;
    }
    /** Draws an AE2 icon at a screen position; the other screens use it for slot frames and arrows. */
    static void icon(GuiGraphics graphics, Icon icon, int x, int y) { icon.getBlitter().dest(x, y).blit(graphics); }
    @Override public void drawBG(GuiGraphics graphics, int x, int y, int mx, int my, float partial) {
        HighEnergyWorkstationScreen.panel(graphics, x, y, imageWidth, imageHeight); graphics.fill(x+5,y+5,x+imageWidth-5,y+19,0xfff4d4e8);
        // Only active slots get a background.
        for (Slot slot : menu.slots) if (slot.isActive()) icon(graphics, Icon.SLOT_BACKGROUND, x+slot.x-1, y+slot.y-1);
        // The batch bar fills as the remaining ticks run down; no batch draws an empty bar.
        graphics.fill(x+140,y+120,x+224,y+125,0xff9391a8); int filled = menu.duration <= 0 ? 0 : (int) (84L * Math.clamp(menu.duration - menu.remaining, 0, menu.duration) / menu.duration); graphics.fill(x+140,y+120,x+140+filled,y+125,0xffed99c5);
    }
    @Override public void drawFG(GuiGraphics graphics, int x, int y, int mx, int my) {
        text(graphics, title, 8, 7, 216);
        wrapped(graphics, menu.formedSize > 0 ? Component.translatable("gui.overload_sim.simulation.formed", menu.formedSize) : Component.translatable("gui.overload_sim.simulation.unformed"), 140, 28, 86);
        if (!menu.error.isEmpty()) text(graphics, error(), 140, 50, 86);
        text(graphics, Component.translatable("gui.overload_sim.simulation.energy", LaserScreen.compact(menu.energy)), 140, 67, 86);
        text(graphics, Component.translatable("gui.overload_sim.simulation.batch", menu.duration - menu.remaining, menu.duration), 140, 106, 86);
        text(graphics, Component.translatable("gui.overload_sim.simulation.build_size", menu.buildSize), 140, 150, 86);
        text(graphics, Component.translatable("container.inventory"), 32, 162, 162);
    }
    /** A structure error without a translation is shown as its raw code. */
    private Component error() { String key = "gui.overload_sim.simulation.error." + menu.error; return I18n.exists(key) ? Component.translatable(key) : Component.literal(menu.error); }
    /** The text is cut to fit the given width; getString drops styling inside the component. */
    private void text(GuiGraphics graphics, Component component, int x, int y, int width) { graphics.drawString(font, font.plainSubstrByWidth(component.getString(), width), x, y, TEXT, false); }
    /** Up to two lines: a text too wide is broken at the last space that fits, the rest goes 10 px below. */
    private void wrapped(GuiGraphics graphics, Component component, int x, int y, int width) {
        String line = component.getString(), first = font.plainSubstrByWidth(line, width);
        if (first.length() < line.length() && line.charAt(first.length()) != ' ' && first.contains(" ")) first = first.substring(0, first.lastIndexOf(' '));
        text(graphics, Component.literal(first), x, y, width);
        if (first.length() < line.length()) text(graphics, Component.literal(line.substring(first.length()).strip()), x, y + 10, width);
    }
    /** Hovering the read-outs shows the exact energy and the bound frequency. */
    @Override public void render(GuiGraphics graphics, int mx, int my, float partial) {
        super.render(graphics, mx, my, partial);
        if (mx >= leftPos + 140 && mx < leftPos + 226 && my >= topPos + 24 && my < topPos + 118) graphics.renderTooltip(font, List.of(Component.translatable("gui.overload_sim.simulation.exact_energy", menu.energy), Component.translatable("gui.overload_sim.multiblock.frequency", menu.frequency)), Optional.empty(), mx, my);
    }
}
