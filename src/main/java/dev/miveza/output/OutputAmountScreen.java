/*
 * A pop-up sub-screen of the output interface GUI for editing the amount set on one config slot.
 * init hides every slot group and builds a digit-only text field, pre-filled from that slot's
 * current stack, plus Apply and Cancel buttons. Apply, or Enter, sends the raw text to the menu
 * through setAmount and then returns to the parent screen. updateBeforeRender re-checks the text
 * before each frame, and keyPressed reads the same active flag, so Enter follows the same rule as
 * the button.
 */
package dev.miveza.output;

import appeng.api.stacks.GenericStack;
import appeng.client.gui.AESubScreen;
import appeng.menu.SlotSemantic;
import appeng.menu.SlotSemantics;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.inventory.Slot;

final class OutputAmountScreen extends AESubScreen<OutputMenu, OutputScreen> {
   private final int slot;
   private EditBox amount;
   private Button apply;

   OutputAmountScreen(OutputScreen parent, int slot) {
      super(parent, "/screens/overload_sim/output_amount.json");
      this.slot = slot;
   }

   protected boolean shouldAddToolbar() {
      return false;
   }

   @Override
   protected void init() {
      super.init();
      // Every slot group is hidden, so the sub-screen shows only the amount field, its buttons and
      // its labels.
      for (SlotSemantic semantic : OutputSlotSemantics.CONFIG) {
         setSlotsHidden(semantic, true);
      }
      for (SlotSemantic semantic : OutputSlotSemantics.STORAGE) {
         setSlotsHidden(semantic, true);
      }
      for (SlotSemantic semantic : List.of(
         SlotSemantics.UPGRADE,
         SlotSemantics.PLAYER_INVENTORY,
         SlotSemantics.PLAYER_HOTBAR
      )) {
         setSlotsHidden(semantic, true);
      }
      GenericStack configured = OutputScreen.displayedStack((Slot) menu.getAllConfigSlots().get(slot));
      amount = new EditBox(font, leftPos + 16, topPos + 43, 144, 18, OutputScreen.text("amount"));
      // Nineteen characters is the digit count of Long.MAX_VALUE (9223372036854775807).
      amount.setMaxLength(19);
      // The filter rejects signs, spaces and separators. An empty string still passes because
      // allMatch on no characters is true, so the field can be cleared.
      amount.setFilter(value -> value.chars().allMatch(Character::isDigit));
      // The field starts at 1 when the slot is empty or its amount is below 1. For example, a
      // stack of 64 shows "64" and a stack of 0 shows "1".
      amount.setValue(Long.toString(configured == null ? 1L : Math.max(1L, configured.amount())));
      addRenderableWidget(amount);
      apply = addRenderableWidget(Button.builder(OutputScreen.text("apply"), button -> {
         menu.setAmount(slot, amount.getValue());
         returnToParent();
      }).bounds(leftPos + 16, topPos + 71, 68, 20).build());
      addRenderableWidget(Button.builder(OutputScreen.text("cancel"), button -> returnToParent())
         .bounds(leftPos + 92, topPos + 71, 68, 20)
         .build());
      setInitialFocus(amount);
   }

   @Override
   protected void updateBeforeRender() {
      super.updateBeforeRender();
      // Apply is enabled only while OutputMenuRules.parseAmount returns a positive value for the
      // text, so empty text or "0" leaves it disabled.
      apply.active = OutputMenuRules.parseAmount(amount.getValue(), Long.MAX_VALUE) > 0L;
   }

   @Override
   public void drawFG(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
      // The slot index is shown one-based, so slot 0 is titled as 1.
      g.drawString(font, OutputScreen.text("amount_title", slot + 1), 8, 8, 0x413F54, false);
      GenericStack configured = OutputScreen.displayedStack((Slot) menu.getAllConfigSlots().get(slot));
      if (configured != null) {
         // The item or fluid name is cut to 160 pixels so it stays inside the panel.
         g.drawString(font, font.plainSubstrByWidth(configured.what().getDisplayName().getString(), 160), 8, 26, 0x413F54, false);
      }
      g.drawString(font, OutputScreen.text("amount_units"), 8, 101, 0x413F54, false);
   }

   @Override
   public void onClose() {
      returnToParent();
   }

   @Override
   public boolean keyPressed(int key, int scan, int modifiers) {
      // Escape closes, Enter applies when the amount is valid
      if (key == 256) {
         returnToParent();
         return true;
      }
      // Enter reuses the flag set in updateBeforeRender, so it can only submit an amount that the
      // Apply button would accept.
      if (key == 257 && apply.active) {
         menu.setAmount(slot, amount.getValue());
         returnToParent();
         return true;
      }
      return super.keyPressed(key, scan, modifiers);
   }
}
