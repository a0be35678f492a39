/*
 * Builds the client screen for one laser machine menu, with its layout and controls chosen by the
 * menu's kind. The core kind gets a bare status view with a hover tooltip. Every other kind gets
 * toolbar buttons for frequency binding, auto-build and projection, plus an on/off button; the
 * enhancement kind adds a boost slider and the deflector kind adds six face buttons. Widgets are
 * created in init and refreshed from the synced menu fields on every frame through updateControls,
 * so their labels and enabled states follow the server. Drawing is split between drawBG (panel,
 * slot frames, receiver bars), drawFG (text lines) and render (hover tooltips).
 */
package dev.miveza.client;

import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.Icon;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.IconButton;
import appeng.menu.SlotSemantics;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;

import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMenu;

import guideme.PageAnchor;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class LaserScreen extends AEBaseScreen<LaserMenu> {
    /**
     * Shared color for all text the screen draws itself.
     */
    private static final int TEXT = 0x413F54;
    /**
     * Stays null for the core kind, which is how updateControls knows there are no controls to
     * refresh.
     */
    private Button enable;
    /**
     * Created only for the enhancement kind.
     */
    private BoostSlider boostSlider;
    /**
     * Indexed by Direction 3D data value and filled only for the deflector kind, so other kinds
     * leave every entry null.
     */
    private final Button[] sides = new Button[6];
    /**
     * Null for the core kind and assigned in the constructor otherwise.
     */
    private final Button build;
    private final Button projection;

    /**
     * The core kind loads its own style document and returns before any toolbar button is created,
     * which leaves build and projection null.
     */
    public LaserScreen(LaserMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc(menu.kind() == LaserKind.CORE
                ? "/screens/overload_sim/laser_core.json" : "/screens/overload_sim/laser.json"));
        if (menu.kind() == LaserKind.CORE) {
            build = null;
            projection = null;
            return;
        }
        var frequency = new TextureToggleButton(TextureToggleButton.ButtonType.FREQUENCY_BIND,
                ignored -> FrequencyApi.openBindingScreen(menu));
        frequency.setTooltipAt(0, List.of(Component.translatable("gui.overload_sim.frequency")));
        addToLeftToolbar(frequency);
        // The tooltip shows the auto-build hint. When the menu holds a non-empty feedback string
        // and a level is loaded, it also shows that string parsed as a JSON text component; a
        // parse that returns null adds no line.
        build = addToLeftToolbar(new IconButton(ignored -> menu.autoBuild()) {
            @Override
            protected Icon getIcon() {
                return Icon.PLACEMENT_BLOCK;
            }

            @Override
            public List<Component> getTooltipMessage() {
                var lines = new ArrayList<Component>();
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build"));
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build_hint"));
                if (!menu.buildFeedback.isEmpty() && minecraft.level != null) {
                    MutableComponent feedback = Component.Serializer.fromJson(menu.buildFeedback,
                            minecraft.level.registryAccess());
                    if (feedback != null) lines.add(feedback);
                }
                return lines;
            }
        });
        // Gives the icon-only button a text message alongside its tooltip.
        build.setMessage(Component.translatable("gui.overload_sim.construction.auto_build"));
        // Toggles the in-world projection for the menu's host and then closes the container, which
        // returns the player to the world.
        projection = addToLeftToolbar(new IconButton(ignored -> {
            ConstructionProjection.toggleLaser(menu.host());
            if (minecraft.player != null) minecraft.player.closeContainer();
        }) {
            @Override
            protected Icon getIcon() {
                return Icon.PATTERN_ACCESS_SHOW;
            }

            @Override
            public List<Component> getTooltipMessage() {
                return List.of(Component.translatable("gui.overload_sim.construction.projection"),
                        Component.translatable("gui.overload_sim.construction.projection_hint"));
            }
        });
        projection.setMessage(Component.translatable("gui.overload_sim.construction.projection"));
    }

    /**
     * Core screens have no toolbar.
     */
    protected boolean shouldAddToolbar() {
        return menu.kind() != LaserKind.CORE;
    }

    /**
     * Core screens offer no help page.
     */
    @Override
    protected PageAnchor getHelpTopic() {
        return menu.kind() == LaserKind.CORE ? null : super.getHelpTopic();
    }

    @Override
    protected void init() {
        super.init();
        // drawFG draws the title instead, truncated to fit the panel.
        setTextHidden("dialog_title", true);
        // Core screens get no widgets, so enable stays null.
        if (menu.kind() == LaserKind.CORE) return;
        // Pressing sends a toggle to the menu; updateControls sets the label and active state.
        enable = addRenderableWidget(Button.builder(Component.empty(), button -> menu.toggleEnabled())
                .bounds(leftPos + 148, topPos + 25, 66, 18).build());
        if (menu.kind() == LaserKind.ENHANCEMENT) {
            boostSlider = addRenderableWidget(new BoostSlider(leftPos + 10, topPos + 99));
        }
        if (menu.kind() == LaserKind.DEFLECTOR) {
            // Lays out the six face buttons in three rows of two, with the column taken from side
            // % 2 and the row from side / 2. Side 3 (south) lands at x +114, y +111.
            for (Direction direction : Direction.values()) {
                int side = direction.get3DDataValue();
                sides[side] = addRenderableWidget(Button.builder(Component.empty(),
                                button -> menu.toggleSide(side))
                        .bounds(leftPos + 10 + side % 2 * 104, topPos + 92 + side / 2 * 19, 100, 18).build());
            }
        }
        // Applies the current menu state at once, so the widgets show correct labels before the
        // first frame.
        updateControls();
    }

    /**
     * Runs every frame so that labels follow the synced menu fields.
     */
    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        updateControls();
    }

    /**
     * Forwards drags to the slider for as long as its own drag flag is set, even when the pointer
     * has left the slider.
     */
    @Override
    public boolean mouseDragged(double x, double y, int button, double deltaX, double deltaY) {
        if (button == 0 && boostSlider != null && boostSlider.dragging) {
            return boostSlider.mouseDragged(x, y, button, deltaX, deltaY);
        }
        return super.mouseDragged(x, y, button, deltaX, deltaY);
    }

    /**
     * Ends a slider drag wherever the button is released, clears the screen's drag state and
     * consumes the event. Without this the slider's drag flag would stay set and synchronize would
     * stop adopting server values.
     */
    @Override
    public boolean mouseReleased(double x, double y, int button) {
        if (button == 0 && boostSlider != null && boostSlider.dragging) {
            boostSlider.onRelease(x, y);
            setDragging(false);
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    private void updateControls() {
        // Only non-core screens create enable, and those screens also have build and projection,
        // so the accesses below depend on this guard.
        if (enable == null) return;
        enable.setMessage(Component.translatable("gui.overload_sim.laser." + (menu.enabled ? "on" : "off")));
        // An unformed laser that is off cannot be switched on, but an enabled one can always be
        // switched off.
        enable.active = menu.enabled || menu.formed;
        enable.setTooltip(Tooltip.create(Component.translatable("gui.overload_sim.laser.control_hint")));
        // Auto-build and projection are offered only before the structure forms.
        build.active = !menu.formed;
        projection.active = !menu.formed && menu.kind() != LaserKind.CORE;
        if (boostSlider != null) {
            // The slider is locked while the structure is unformed or when the configured range
            // holds a single value.
            boostSlider.active = menu.formed && menu.boostMaximum > menu.boostMinimum;
            boostSlider.synchronize();
        }
        // Entries are null for every kind except deflector, so other screens skip the loop body.
        for (int side = 0; side < 6; side++) {
            if (sides[side] == null) continue;
            // Input takes precedence: a face whose bit is set in both masks is labelled input, and
            // a face with neither bit is labelled off.
            boolean input = (menu.inputMask & 1 << side) != 0;
            MutableComponent face = Component.translatable("gui.overload_sim.laser.face."
                    + Direction.from3DDataValue(side).getName());
            sides[side].setMessage(Component.translatable("gui.overload_sim.laser.side", face,
                    Component.translatable("gui.overload_sim.laser." + (input ? "input"
                            : (menu.outputMask & 1 << side) != 0 ? "output" : "off"))));
            // Faces 0 and 1 (down and up) can be switched only when the deflector shape version is
            // at least 2; otherwise they show the legacy six-port tooltip.
            sides[side].active = side >= 2 || menu.deflectorShapeVersion >= 2;
            sides[side].setTooltip(Tooltip.create(Component.translatable(sides[side].active
                    ? "gui.overload_sim.laser.split_hint" : "gui.overload_sim.laser.legacy_six_ports")));
        }
    }

    /**
     * Maps the menu's boost range onto a slider position in steps of boostStep and sends a request
     * to the menu when the selected amount changes. It keeps both the last request and the last
     * server value so that a lagging server value does not snap the pointer back.
     */
    private final class BoostSlider extends AbstractSliderButton {
        /**
         * Set by a click on the slider and cleared on release; the screen's mouse handlers read it
         * directly.
         */
        private boolean dragging;
        /**
         * Last amount sent with requestBoost.
         */
        private long requested;
        /**
         * Last server boost value adopted into the slider.
         */
        private long synced;

        BoostSlider(int x, int y) {
            super(x, y, 204, 18, Component.empty(), 0.0);
            value = normalized(menu.boost);
            requested = menu.boost;
            synced = menu.boost;
            updateMessage();
            setTooltip(Tooltip.create(Component.translatable("gui.overload_sim.laser.boost_slider_configured",
                    compact(menu.boostMinimum), compact(menu.boostMaximum), compact(menu.boostStep))));
        }

        /**
         * Counts the whole steps in the range. A negative range gives 0, and a non-positive step
         * is treated as 1. With minimum 0, maximum 1000 and step 100 this is 10.
         */
        private long steps() {
            return Math.max(0, menu.boostMaximum - menu.boostMinimum) / Math.max(1, menu.boostStep);
        }

        /**
         * Converts an amount to a 0..1 position, clamped so that out-of-range amounts pin to an
         * end; with zero steps every amount maps to 0. With the range above, 350 gives 3.5 / 10 =
         * 0.35.
         */
        private double normalized(long amount) {
            long steps = steps();
            return steps == 0 ? 0.0
                    : Math.clamp((amount - menu.boostMinimum) / (double) Math.max(1, menu.boostStep)
                    / (double) steps, 0.0, 1.0);
        }

        /**
         * Rounds the position to the nearest step: 0.35 × 10 = 3.5 rounds to 4, which gives 0 + 4
         * × 100 = 400. With zero steps it always returns the minimum.
         */
        private long selected() {
            return menu.boostMinimum + Math.round(value * steps()) * Math.max(1, menu.boostStep);
        }

        /**
         * updateControls calls this every frame. The tooltip is rebuilt each time, so it reflects
         * range changes even while a request is pending.
         */
        void synchronize() {
            // The server value may lag behind the pointer, so it is adopted only when no drag is
            // in progress and either no request is pending or the server value has changed.
            if (!dragging && (requested == synced || menu.boost != synced)) {
                synced = menu.boost;
                value = normalized(menu.boost);
                requested = menu.boost;
                updateMessage();
            }
            setTooltip(Tooltip.create(Component.translatable("gui.overload_sim.laser.boost_slider_configured",
                    compact(menu.boostMinimum), compact(menu.boostMaximum), compact(menu.boostStep))));
        }

        /**
         * The label shows the amount the current position rounds to, not the raw position.
         */
        @Override
        protected void updateMessage() {
            setMessage(Component.literal(compact(selected()) + " FE"));
        }

        /**
         * Sends only when the snapped amount differs from the last request, so dragging within one
         * step sends no extra messages.
         */
        @Override
        protected void applyValue() {
            long amount = selected();
            if (amount != requested) {
                requested = amount;
                menu.requestBoost(amount);
            }
        }

        @Override
        public void onClick(double x, double y) {
            // Marks the drag before the base handler runs, because that handler moves the position
            // and applies it.
            dragging = true;
            super.onClick(x, y);
        }

        @Override
        public void onRelease(double x, double y) {
            super.onRelease(x, y);
            dragging = false;
        }

        @Override
        public void renderWidget(net.minecraft.client.gui.GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            super.renderWidget(graphics, mouseX, mouseY, partial);
            // Draws a thin line along the bottom, inset 2 pixels on each side. At width 204, a
            // position of 0.5 fills 100 of 200 pixels, and the color shows whether the slider is
            // active.
            int filled = (int) Math.round(value * (width - 4));
            graphics.fill(getX() + 2, getY() + height - 3, getX() + 2 + filled, getY() + height - 2,
                    active ? 0xFFEE98C4 : 0xFF88879B);
        }

        @Override
        public boolean keyPressed(int key, int scan, int modifiers) {
            // Right/left arrow keys move the slider by one boost step
            if (key == 262 || key == 263) {
                // Steps from the snapped amount rather than the raw position. Because normalized
                // clamps, stepping past either end stays at that end.
                value = normalized(selected() + (key == 262 ? menu.boostStep : -menu.boostStep));
                updateMessage();
                applyValue();
                return true;
            }
            return super.keyPressed(key, scan, modifiers);
        }
    }

    @Override
    public void drawBG(GuiGraphics g, int x, int y, int mx, int my, float partial) {
        // Three nested fills draw a dark outer border, a light inner edge and the panel body; a
        // fourth fill tints the title strip.
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF77768C);
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFFFDF8FC);
        g.fill(x + 3, y + 3, x + imageWidth - 3, y + imageHeight - 3, 0xFFD8D7E1);
        g.fill(x + 5, y + 5, x + imageWidth - 5, y + 19, 0xFFF4D4E8);
        for (Slot slot : menu.slots) {
            // Frames only active slots, shifted by one pixel so the frame surrounds the 16-pixel
            // slot.
            if (slot.isActive()) SimulationScreen.icon(g, Icon.SLOT_BACKGROUND, x + slot.x - 1, y + slot.y - 1);
        }
        // Receiver bars for stored particles and energy.
        if (menu.kind() == LaserKind.RECEIVER) {
            bar(g, x + 10, y + 98, 204, menu.particleCount, menu.particleCapacity, 0xFF7AC5E8);
            bar(g, x + 10, y + 107, 204, menu.energy, menu.energyCapacity, 0xFFEE98C4);
        }
    }

    private static void bar(GuiGraphics g, int x, int y, int width, long amount, long capacity, int color) {
        g.fill(x, y, x + width, y + 6, 0xFF88879B);
        // A non-positive capacity draws an empty bar, and the ratio is clamped so that overfull
        // storage cannot exceed the width. For example, 30 of 120 at width 204 fills 51 pixels.
        int filled = capacity <= 0 ? 0 : (int) (width * Math.clamp(amount / (double) capacity, 0.0, 1.0));
        g.fill(x, y, x + filled, y + 6, color);
    }

    @Override
    public void drawFG(GuiGraphics g, int x, int y, int mx, int my) {
        // Coordinates here are relative to the panel's top-left corner.
        g.drawString(font, font.plainSubstrByWidth(title.getString(), 208), 8, 7, TEXT, false);
        // Core screens show only strength, remainder and threshold.
        if (menu.kind() == LaserKind.CORE) {
            line(g, "gui.overload_sim.laser.current_strength", 10, 30, compact(menu.power));
            line(g, "gui.overload_sim.laser.core_remainder", 10, 49, compact(menu.coreRemainder));
            line(g, "gui.overload_sim.laser.core_threshold", 10, 68, compact(menu.coreThreshold));
            return;
        }
        line(g, "gui.overload_sim.laser." + (menu.formed ? "formed" : "unformed"), 10, 28);
        line(g, "gui.overload_sim.laser.network", 10, 45,
                Component.translatable("gui.overload_sim.laser." + (menu.network ? "online" : "offline")));
        // Constraint and focus kinds word the power value as strength.
        line(g, matrixStrength() ? "gui.overload_sim.laser.current_strength" : "gui.overload_sim.laser.power",
                10, 60, compact(menu.power));
        switch (menu.kind()) {
            case RECEIVER -> {
                line(g, "gui.overload_sim.laser.particles", 10, 76, menu.particleCount);
                line(g, "gui.overload_sim.laser.energy", 10, 89, compact(menu.energy));
                line(g, "gui.overload_sim.laser.fuel", 10, 118);
                line(g, "gui.overload_sim.laser.fuel_ticks", 92, 133, menu.fuelRemaining);
            }
            case ENHANCEMENT -> {
                line(g, "gui.overload_sim.laser.boost", 10, 78, compact(menu.boost));
                line(g, "gui.overload_sim.laser.boost_cost", 10, 123);
            }
            case BURST -> {
                line(g, "gui.overload_sim.laser.burst_configured", 10, 80, menu.burstMultiplier);
                line(g, "gui.overload_sim.laser.ehv", 10, 98, menu.extremeLightning);
            }
            case DEFLECTOR -> line(g, "gui.overload_sim.laser.outputs", 10, 81);
            case FOCUS -> line(g, "gui.overload_sim.laser.focus_hint", 10, 80);
            case CORE -> {
            }
            // Any kind not listed above shows its configured output range.
            default -> line(g, "gui.overload_sim.laser.range_configured", 10, 80, menu.outputRange);
        }
        g.drawString(font, Component.translatable("container.inventory"), 31, 150, TEXT, false);
    }

    /**
     * Selects the strength wording over the power wording in both the text line and the hover
     * tooltip.
     */
    private boolean matrixStrength() {
        return menu.kind() == LaserKind.CONSTRAINT || menu.kind() == LaserKind.FOCUS;
    }

    /**
     * Formats a translated line and cuts it to 204 pixels so that it stays inside the panel.
     */
    private void line(GuiGraphics g, String key, int x, int y, Object... args) {
        g.drawString(font, font.plainSubstrByWidth(Component.translatable(key, args).getString(), 204), x, y,
                TEXT, false);
    }

    /**
     * Shortens a value to at most two truncated decimals, with a k, M, G or P suffix chosen by the
     * largest power of a thousand not above it. 1_234_567 gives 234_567 / 10_000 = 23, so "1.23M";
     * 1_050_000 gives hundredths 5, padded to "1.05M"; 2_000_000 drops the decimals, giving "2M".
     * Values below 1000, including negatives, print as plain digits.
     */
    public static String compact(long value) {
        long unit = 1L;
        String suffix = "";
        if (value >= 1_000_000_000_000_000L) {
            unit = 1_000_000_000_000_000L;
            suffix = "P";
        } else if (value >= 1_000_000_000L) {
            unit = 1_000_000_000L;
            suffix = "G";
        } else if (value >= 1_000_000L) {
            unit = 1_000_000L;
            suffix = "M";
        } else if (value >= 1_000L) {
            unit = 1_000L;
            suffix = "k";
        }
        if (unit == 1L) return Long.toString(value);
        long hundredths = value % unit / (unit / 100L);
        return value / unit + (hundredths == 0 ? "" : "." + (hundredths < 10 ? "0" : "") + hundredths) + suffix;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        super.render(g, mx, my, partial);
        if (menu.kind() == LaserKind.CORE) {
            // The hover area covers the three core text lines and shows exact, unabbreviated
            // values.
            if (mx >= leftPos + 8 && mx <= leftPos + 215 && my >= topPos + 25 && my <= topPos + 85) {
                g.renderTooltip(font, List.of(
                        Component.translatable("gui.overload_sim.laser.exact_strength", menu.power),
                        Component.translatable("gui.overload_sim.laser.core_remainder",
                                Long.toString(menu.coreRemainder)),
                        Component.translatable("gui.overload_sim.laser.core_threshold",
                                Long.toString(menu.coreThreshold))), Optional.empty(), mx, my);
            }
            return;
        }
        Slot slot = getSlotUnderMouse();
        // The fuel input slot has its own tooltip, which takes priority over the status area.
        if (slot != null && menu.getSlotSemantic(slot) == SlotSemantics.MACHINE_INPUT) {
            g.renderTooltip(font, List.of(
                    Component.translatable("gui.overload_sim.laser.sealed_fuel"),
                    Component.translatable("gui.overload_sim.laser.active_fuel",
                            menu.activeFuel, menu.particleRemaining)), Optional.empty(), mx, my);
        } else if (mx >= leftPos + 8 && mx <= leftPos + 215 && my >= topPos + 45
                && my <= topPos + (menu.kind() == LaserKind.DEFLECTOR ? 91
                : menu.kind() == LaserKind.ENHANCEMENT ? 95 : 116)) {
            // The status area's bottom edge depends on the kind, so the tooltip stops above the
            // widgets below it. 91 ends just above the deflector face buttons at 92, and 95 ends
            // above the boost slider at 99. Otherwise 116 covers the receiver bars, which end at
            // 113.
            g.renderTooltip(font, List.of(
                    Component.translatable("gui.overload_sim.laser.status", diagnostic()),
                    Component.translatable(matrixStrength() ? "gui.overload_sim.laser.exact_strength"
                            : "gui.overload_sim.laser.exact_power", menu.power),
                    Component.translatable("gui.overload_sim.laser.exact_energy",
                            menu.energy, menu.energyCapacity),
                    Component.translatable("gui.overload_sim.laser.guide_hint")), Optional.empty(), mx, my);
        }
    }

    /**
     * Uses the translated status text when a translation key exists for it; otherwise it shows the
     * raw status string.
     */
    private Component diagnostic() {
        String key = "gui.overload_sim.laser.status." + menu.status;
        return I18n.exists(key) ? Component.translatable(key) : Component.literal(menu.status);
    }
}
