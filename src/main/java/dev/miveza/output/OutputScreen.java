/*
 * Client screen for the output menu, with two views sharing one panel: a configuration view
 * showing 18 of the 36 config slots per page, and a targets view listing the targets of one
 * selected source slot. Every button only calls a menu method, and the widgets hold no state of
 * their own. Each frame, updateBeforeRender copies the menu's synced fields into the widgets'
 * visibility, state and text, and drawBG, drawFG and render then paint the view chosen by
 * menu.targetsView. Amount buttons lie over the config slots and either toggle unlimited mode or
 * open the amount screen.
 */
package dev.miveza.output;

import appeng.api.config.FuzzyMode;
import appeng.api.config.Settings;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.api.upgrades.Upgrades;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.Icon;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.IconButton;
import appeng.client.gui.widgets.SettingToggleButton;
import appeng.client.gui.widgets.UpgradesPanel;
import appeng.menu.SlotSemantics;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;

import dev.miveza.client.TextureToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

public final class OutputScreen extends AEBaseScreen<OutputMenu> {
    /**
     * Shared text colour for everything drawn in the foreground.
     */
    private static final int TEXT = 0x413F54;
    /**
     * Indexed by config slot number, and the same index is used for amountButtons, visibleSlot and
     * menu.isSlotUnlimited.
     */
    private final List<Slot> configSlots;
    /**
     * One per config slot, built once in the constructor and added as widgets again on every init.
     */
    private final List<OutputButton> amountButtons = new ArrayList<>();
    /**
     * The five row buttons of the targets view, rebuilt on each init.
     */
    private final List<Button> removeButtons = new ArrayList<>();
    private final TextureToggleButton modeButton;
    private final TextureToggleButton exportButton;
    private final TextureToggleButton speedButton;
    private final SettingToggleButton<FuzzyMode> fuzz;
    private final OutputButton prevPage;
    private final OutputButton nextPage;
    private final OutputButton energyButton;
    private final OutputButton targetsButton;
    private final OutputButton clearButton;
    /**
     * These four selector buttons depend on leftPos and topPos, so they are created in init, not
     * in the constructor.
     */
    private Button prevSlot;
    private Button nextSlot;
    private Button prevTargetPage;
    private Button nextTargetPage;

    public static void registerScreens(RegisterMenuScreensEvent event) {
        // Binds the output menu type to this screen's constructor so the client opens it for that
        // menu.
        event.register(OutputContent.MENU.get(), OutputScreen::new);
    }

    public OutputScreen(OutputMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title,
                StyleManager.loadStyleDoc("/screens/overload_sim/output_interface.json"));
        // Read once; the list is reused for the whole life of the screen.
        this.configSlots = menu.getAllConfigSlots();
        widgets.add("upgrades", new UpgradesPanel(menu.getSlots(SlotSemantics.UPGRADE),
                () -> Upgrades.getTooltipLinesForMachine(menu.getUpgrades().getUpgradableItem())));

        TextureToggleButton frequency = new TextureToggleButton(
                TextureToggleButton.ButtonType.FREQUENCY_BIND,
                ignored -> FrequencyApi.openBindingScreen(menu));
        frequency.setTooltipAt(0, List.of(text("frequency")));
        addToLeftToolbar(frequency);
        // The initial value is only a placeholder, since updateBeforeRender sets the real mode
        // each frame; clicks ignore the backwards flag and always call menu.cycleFuzzyMode.
        fuzz = new SettingToggleButton<>(Settings.FUZZY_MODE, FuzzyMode.IGNORE_ALL,
                (button, backwards) -> menu.cycleFuzzyMode());
        addToLeftToolbar(fuzz);
        // The menu is given the raw page number; the buttons are hidden past the first and last
        // page, so only 0 or 1 is sent from here.
        prevPage = toolbar(Icon.ARROW_LEFT, "previous_page", () -> menu.setPage(menu.currentPage - 1));
        nextPage = toolbar(Icon.ARROW_RIGHT, "next_page", () -> menu.setPage(menu.currentPage + 1));

        modeButton = new TextureToggleButton(TextureToggleButton.ButtonType.MODE,
                ignored -> menu.cycleInterfaceMode());
        modeButton.setTooltipOn(List.of(Component.translatable("ae2lt.gui.interface_mode.wireless")));
        modeButton.setTooltipOff(List.of(Component.translatable("ae2lt.gui.interface_mode.normal")));
        addToLeftToolbar(modeButton);
        exportButton = new TextureToggleButton(TextureToggleButton.ButtonType.AUTO_EXPORT,
                ignored -> menu.cycleExportMode());
        exportButton.setTooltipOn(List.of(Component.translatable("ae2lt.gui.export_mode.auto")));
        exportButton.setTooltipOff(List.of(Component.translatable("ae2lt.gui.export_mode.off")));
        addToLeftToolbar(exportButton);
        speedButton = new TextureToggleButton(TextureToggleButton.ButtonType.SPEED,
                ignored -> menu.cycleIOSpeed());
        speedButton.setTooltipOn(List.of(Component.translatable("ae2lt.gui.io_speed.fast")));
        speedButton.setTooltipOff(List.of(Component.translatable("ae2lt.gui.io_speed.normal")));
        addToLeftToolbar(speedButton);

        energyButton = toolbar(Icon.POWER_UNIT_AE, "energy_direction", menu::cycleEnergyDirection);
        targetsButton = toolbar(Icon.COG, "targets", menu::toggleTargetsView);
        // Clears the targets of the source slot chosen in the targets view.
        clearButton = toolbar(Icon.CLEAR, "clear_targets", () -> menu.clearTargets(menu.selectedTargetSlot));

        for (int i = 0; i < configSlots.size(); i++) {
            // Copies the loop index so each button's handler keeps its own slot number.
            int slot = i;
            OutputButton button = new OutputButton(Icon.COG, ignored -> {
                // Shift-click toggles unlimited mode directly; a plain click opens the amount
                // screen for this slot with this screen as its parent.
                if (hasShiftDown()) {
                    menu.toggleUnlimited(slot);
                } else {
                    switchToScreen(new OutputAmountScreen(this, slot));
                }
            });
            // The button has no background, so only its icon is drawn over the slot's item.
            button.setDisableBackground(true);
            button.setMessage(text("amount"));
            button.setTooltip(Tooltip.create(text("amount_tooltip")));
            amountButtons.add(button);
        }
    }

    /**
     * Adds a left-toolbar icon button whose press runs the given action, with the message built
     * from the key.
     */
    private OutputButton toolbar(Icon icon, String key, Runnable action) {
        OutputButton button = new OutputButton(icon, ignored -> action.run());
        button.setMessage(text(key));
        addToLeftToolbar(button);
        return button;
    }

    static Component text(String key, Object... args) {
        // Every key is prefixed with gui.overload_sim.output., so a key such as amount resolves to
        // gui.overload_sim.output.amount.
        return Component.translatable("gui.overload_sim.output." + key, args);
    }

    /**
     * Gives what a config slot shows as an AE stack: a wrapped generic stack is unwrapped first,
     * and otherwise the item and its count are used; null when AEItemKey.of gives no key, which
     * drawFG shows as an empty slot.
     */
    static GenericStack displayedStack(Slot slot) {
        ItemStack stack = slot.getItem();
        GenericStack fixed = GenericStack.unwrapItemStack(stack);
        if (fixed != null) return fixed;
        AEItemKey item = AEItemKey.of(stack);
        return item == null ? null : new GenericStack(item, stack.getCount());
    }

    @Override
    protected void init() {
        super.init();
        // The same button objects are added again on each init, because the widget list is rebuilt
        // when the screen is reinitialised.
        for (OutputButton button : amountButtons) {
            addRenderableWidget(button);
        }
        // Cleared first so that a second init, for example after a resize, does not keep the old
        // buttons next to the new ones.
        removeButtons.clear();
        for (int i = 0; i < 5; i++) {
            int row = i;
            // The row's target is read when the button is clicked, not when it is built, so the
            // click always acts on the rows shown at that moment.
            Button remove = Button.builder(Component.literal("\u00d7"), ignored -> {
                        List<OutputMenu.TargetRow> rows = menu.getTargetRows();
                        if (row < rows.size()) {
                            menu.removeTarget(rows.get(row).token());
                        }
                    }).bounds(leftPos + 150, topPos + 64 + i * 16, 16, 14)
                    .tooltip(Tooltip.create(text("remove_target"))).build();
            removeButtons.add(addRenderableWidget(remove));
        }
        prevSlot = addRenderableWidget(Button.builder(Component.literal("<"),
                        ignored -> menu.selectTargetSlot(menu.selectedTargetSlot - 1))
                .bounds(leftPos + 8, topPos + 34, 16, 16).build());
        nextSlot = addRenderableWidget(Button.builder(Component.literal(">"),
                        ignored -> menu.selectTargetSlot(menu.selectedTargetSlot + 1))
                .bounds(leftPos + 152, topPos + 34, 16, 16).build());
        prevTargetPage = addRenderableWidget(Button.builder(Component.literal("<"),
                        ignored -> menu.setTargetPage(menu.targetPage - 1))
                .bounds(leftPos + 8, topPos + 143, 16, 16).build());
        nextTargetPage = addRenderableWidget(Button.builder(Component.literal(">"),
                        ignored -> menu.setTargetPage(menu.targetPage + 1))
                .bounds(leftPos + 152, topPos + 143, 16, 16).build());
    }

    @Override
    protected void updateBeforeRender() {
        super.updateBeforeRender();
        // Lets the menu show or hide its own slots for the current page and view before anything
        // is drawn.
        menu.applyPageVisibility();
        fuzz.set(menu.fuzzyMode);
        // The fuzzy button is hidden unless the menu reports the fuzzy card as installed.
        fuzz.setVisibility(menu.fuzzyInstalled);
        modeButton.setState(menu.interfaceMode == 1);
        exportButton.setState(menu.exportMode == 1);
        speedButton.setState(menu.ioSpeedMode == 1);
        // A negative ordinal means no direction; any other ordinal is appended to the
        // direction.overload_sim. key.
        energyButton.setMessage(text("energy_direction_value", menu.energyDirOrdinal < 0
                ? text("direction_none")
                : Component.translatable("direction.overload_sim." + menu.energyDirOrdinal)));
        targetsButton.setMessage(text(menu.targetsView ? "configuration" : "targets"));
        clearButton.setVisibility(menu.targetsView);
        // Clearing needs both at least one target and the tool held; without the tool the label
        // changes to say the tool is needed.
        clearButton.active = menu.targetCount > 0 && menu.targetToolHeld;
        clearButton.setMessage(text(menu.targetToolHeld ? "clear_targets" : "need_tool"));
        // With pages 0 and 1, previous shows only on page 1 and next only on page 0, and neither
        // shows in the targets view.
        prevPage.setVisibility(!menu.targetsView && menu.currentPage > 0);
        nextPage.setVisibility(!menu.targetsView && menu.currentPage < 1);

        for (int i = 0; i < amountButtons.size(); i++) {
            OutputButton button = amountButtons.get(i);
            // Buttons are laid out in 9 columns and 2 rows per page: slot 28 gives local 10,
            // column 1, so x = leftPos + 26 and y = topPos + 95.
            int local = i % OutputMenuRules.SLOTS_PER_PAGE;
            button.setPosition(leftPos + 8 + local % 9 * 18, topPos + (local < 9 ? 35 : 95));
            // A button shows only on its own page, outside the targets view, and over a slot that
            // holds something, so empty slots cannot be configured.
            button.visible = !menu.targetsView && OutputMenuRules.visibleSlot(i, menu.currentPage)
                    && !configSlots.get(i).getItem().isEmpty();
        }
        List<OutputMenu.TargetRow> rows = menu.getTargetRows();
        for (int i = 0; i < removeButtons.size(); i++) {
            Button button = removeButtons.get(i);
            // Only as many remove buttons show as there are rows, up to five; they stay visible
            // without the tool but are inactive.
            button.visible = menu.targetsView && i < rows.size();
            button.active = menu.targetToolHeld;
            button.setTooltip(Tooltip.create(text(menu.targetToolHeld ? "remove_target" : "need_tool")));
        }
        prevSlot.visible = nextSlot.visible = prevTargetPage.visible = nextTargetPage.visible
                = menu.targetsView;
        prevSlot.active = menu.selectedTargetSlot > 0;
        // The source selector spans slots 0 to 35, so next stops at SLOTS - 1.
        nextSlot.active = menu.selectedTargetSlot < OutputMenuRules.SLOTS - 1;
        prevTargetPage.active = menu.targetPage > 0;
        // Next page is allowed only while a later page exists, for example page 0 of 3 pages.
        nextTargetPage.active = menu.targetPage + 1 < menu.targetPages();
    }

    @Override
    public void drawBG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY, float partialTick) {
        super.drawBG(graphics, offsetX, offsetY, mouseX, mouseY, partialTick);
        // Three overlapping fills in one colour draw a fixed mark near the top right of the panel
        // in every view.
        graphics.fill(offsetX + 147, offsetY + 17, offsetX + 160, offsetY + 19, 0xffd981ac);
        graphics.fill(offsetX + 156, offsetY + 14, offsetX + 159, offsetY + 22, 0xffd981ac);
        graphics.fill(offsetX + 159, offsetY + 16, offsetX + 162, offsetY + 20, 0xffd981ac);
        if (menu.targetsView) {
            // Border first, then an inner fill one pixel smaller on each side, so a one-pixel
            // frame is left around the targets area.
            graphics.fill(offsetX + 6, offsetY + 32, offsetX + 170, offsetY + 160, 0xffd9a2be);
            graphics.fill(offsetX + 7, offsetY + 33, offsetX + 169, offsetY + 159, 0xfff4f0f4);
            for (int i = 0; i < 5; i++) {
                // Five alternating stripes, each 16 pixels tall starting at 63, match the rows and
                // remove buttons placed in init.
                graphics.fill(offsetX + 8, offsetY + 63 + i * 16, offsetX + 168, offsetY + 79 + i * 16,
                        i % 2 == 0 ? 0xffe9e1ea : 0xfff4f0f4);
            }
        }
    }

    @Override
    public void drawFG(GuiGraphics graphics, int offsetX, int offsetY, int mouseX, int mouseY) {
        super.drawFG(graphics, offsetX, offsetY, mouseX, mouseY);
        if (menu.targetsView) {
            // The shown slot number is one-based, while selectedTargetSlot is zero-based.
            centered(graphics, text("source_slot", menu.selectedTargetSlot + 1, OutputMenuRules.SLOTS), 38);
            GenericStack source = displayedStack(configSlots.get(menu.selectedTargetSlot));
            String sourceName = source == null ? text("empty_slot").getString()
                    : source.what().getDisplayName().getString();
            // Long names are cut to 154 pixels so they stay inside the frame.
            graphics.drawString(font, font.plainSubstrByWidth(sourceName, 154), 10, 53,
                    TEXT, false);
            List<OutputMenu.TargetRow> rows = menu.getTargetRows();
            for (int i = 0; i < rows.size(); i++) {
                OutputMenu.TargetRow row = rows.get(i);
                // Each row takes two lines: the dimension at y, then position and face 8 pixels
                // lower.
                int y = 65 + i * 16;
                graphics.drawString(font, font.plainSubstrByWidth(row.dimension(), 136), 10, y, TEXT, false);
                Component position = text("target_position", row.x(), row.y(), row.z(),
                        Component.translatable("direction.overload_sim." + row.face()));
                graphics.drawString(font, font.plainSubstrByWidth(position.getString(), 136),
                        10, y + 8, TEXT, false);
            }
            if (rows.isEmpty()) {
                centered(graphics, text("no_targets"), 91);
            }
            centered(graphics, text("target_page", menu.targetPage + 1, menu.targetPages(), menu.targetCount), 147);
        } else {
            // The page label is fixed at two pages, matching OutputMenuRules.
            centered(graphics, Component.literal((menu.currentPage + 1) + "/2"), 18);
            // Walks the 18 slots of the current page: page 1 covers slots 18 to 35.
            for (int slot = menu.currentPage * OutputMenuRules.SLOTS_PER_PAGE;
                    slot < menu.currentPage * OutputMenuRules.SLOTS_PER_PAGE + 18; slot++) {
                if (!menu.isSlotUnlimited(slot)) {
                    continue;
                }
                Slot physical = configSlots.get(slot);
                if (!physical.getItem().isEmpty()) {
                    // The infinity mark is drawn 10 pixels above the slot, and only if the slot
                    // holds something.
                    graphics.drawString(font, "∞", physical.x + 9, physical.y - 10, 0xbf397a, true);
                }
            }
        }
    }

    private void centered(GuiGraphics graphics, Component text, int top) {
        // Centres the text across the panel width in panel coordinates; odd leftover widths round
        // down.
        graphics.drawString(font, text, (imageWidth - font.width(text)) / 2, top, TEXT, false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips are drawn after super.render so they appear on top of the widgets.
        super.render(graphics, mouseX, mouseY, partialTick);
        if (!menu.targetsView) {
            return;
        }
        List<OutputMenu.TargetRow> rows = menu.getTargetRows();
        // The hover area stops at x 149, so hovering a remove button at x 150 shows its own
        // tooltip instead of the row's.
        if (mouseX < leftPos + 8 || mouseX >= leftPos + 149) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            // Same 16-pixel bands as the background stripes, so a row's tooltip appears only while
            // the mouse is over its stripe.
            if (mouseY < topPos + 63 + i * 16 || mouseY >= topPos + 79 + i * 16) {
                continue;
            }
            OutputMenu.TargetRow row = rows.get(i);
            graphics.renderTooltip(font, List.of(Component.literal(row.dimension()),
                    text("target_position", row.x(), row.y(), row.z(),
                            Component.translatable("direction.overload_sim." + row.face()))),
                    Optional.empty(), mouseX, mouseY);
        }
    }

    /**
     * Icon button that always shows the icon it was built with.
     */
    private static final class OutputButton extends IconButton {
        private final Icon icon;

        OutputButton(Icon icon, Button.OnPress action) {
            super(action);
            this.icon = icon;
        }

        @Override
        protected Icon getIcon() {
            return icon;
        }
    }
}
