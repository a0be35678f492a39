// Stand-in for AE2's UpgradesPanel: the card slots beside a machine's panel, each drawn on a slot
// background; hovering the panel while no card is in it shows which cards the machine takes.
package appeng.client.gui.widgets;

import appeng.client.gui.ICompositeWidget;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

public final class UpgradesPanel implements ICompositeWidget {
    private final List<Slot> slots;
    private final Supplier<List<Component>> tooltipSupplier;

    public UpgradesPanel(List<Slot> slots, Supplier<List<Component>> tooltipSupplier) {
        this.slots = slots;
        this.tooltipSupplier = tooltipSupplier;
    }

    @Override
    public void drawBackgroundLayer(GuiGraphics graphics, int leftPos, int topPos) {
        for (Slot slot : slots) {
            if (!slot.isActive()) continue;
            graphics.fill(leftPos + slot.x - 1, topPos + slot.y - 1, leftPos + slot.x + 17, topPos + slot.y + 17, 0xFF8B8B8B);
        }
    }

    @Override
    public List<Component> getTooltip(int x, int y) {
        for (Slot slot : slots) {
            if (slot.isActive() && slot.getItem().isEmpty() && x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) {
                return slots.stream().allMatch(s -> s.getItem().isEmpty()) ? tooltipSupplier.get() : List.of();
            }
        }
        return List.of();
    }
}
