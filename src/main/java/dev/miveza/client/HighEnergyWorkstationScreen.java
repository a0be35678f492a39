/*
 * Draws and drives the client screen for the workstation menu, reading every shown value (formed
 * flag, power, progress, fluid amounts, slot quantities) from public fields and methods on the
 * menu. Toolbar buttons forward to menu actions (auto build, eject and network export toggles),
 * open the frequency binding screen, or toggle a construction projection and close the container.
 * The first 18 slots get their own drawing, clicking and tooltips: items render at count one with
 * a compact quantity label, and clicks become menu requests instead of normal slot transfers. Both
 * fluid tanks use fixed rectangles that drawing, hit-testing and tooltips must keep in step.
 */
package dev.miveza.client;

import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.GenericStack;
import appeng.client.gui.AEBaseScreen;
import appeng.client.gui.Icon;
import appeng.client.gui.style.StyleManager;
import appeng.client.gui.widgets.IconButton;
import appeng.menu.SlotSemantics;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;

import dev.miveza.workstation.HighEnergyWorkstationMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;

public final class HighEnergyWorkstationScreen extends AEBaseScreen<HighEnergyWorkstationMenu> {
    /**
     * RGB colour passed to drawString for every label drawn through text(), with the shadow turned
     * off.
     */
    private static final int TEXT = 0x413F54;
    /**
     * Kept as fields so updateBeforeRender can refresh their active flag or toggle state every
     * frame; the frequency button has no changing state and is not stored.
     */
    private final Button build, projection;
    private final TextureToggleButton eject, network;
    public HighEnergyWorkstationScreen(HighEnergyWorkstationMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, StyleManager.loadStyleDoc("/screens/overload_sim/workstation.json"));
        var frequency = new TextureToggleButton(TextureToggleButton.ButtonType.FREQUENCY_BIND, b -> FrequencyApi.openBindingScreen(menu));
        frequency.setTooltipAt(0, List.of(Component.translatable("gui.overload_sim.frequency")));
        addToLeftToolbar(frequency);
        build = addToLeftToolbar(new IconButton(b -> menu.autoBuild()) {
            @Override protected Icon getIcon() { return Icon.PLACEMENT_BLOCK; }
            @Override public List<Component> getTooltipMessage() {
                var lines = new ArrayList<Component>();
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build"));
                lines.add(Component.translatable("gui.overload_sim.construction.auto_build_hint"));
                // Feedback is added only when the menu holds a non-empty JSON string and a level
                // exists, because parsing needs the level's registry access; a string that parses
                // to null adds no line.
                if (!menu.buildFeedback.isEmpty() && minecraft.level != null) {
                    var feedback = Component.Serializer.fromJson(menu.buildFeedback, minecraft.level.registryAccess());
                    if (feedback != null) lines.add(feedback);
                }
                return lines;
            }
        });
        build.setMessage(Component.translatable("gui.overload_sim.construction.auto_build"));
        // Uses the menu's host to toggle the projection, then closes the container if a player is
        // present.
        projection = addToLeftToolbar(new IconButton(b -> { ConstructionProjection.toggleWorkstation(menu.host()); if (minecraft.player != null) minecraft.player.closeContainer(); }) {
            @Override protected Icon getIcon() { return Icon.PATTERN_ACCESS_SHOW; }
            @Override public List<Component> getTooltipMessage() { return List.of(Component.translatable("gui.overload_sim.construction.projection"), Component.translatable("gui.overload_sim.construction.projection_hint")); }
        });
        projection.setMessage(Component.translatable("gui.overload_sim.construction.projection"));
        // Both export buttons share the AUTO_EXPORT texture and are added last, so the toolbar
        // order is frequency, build, projection, eject, network.
        eject = outputToggle(menu, false);
        network = outputToggle(menu, true);
        addToLeftToolbar(eject); addToLeftToolbar(network);
    }
    /**
     * The network flag selects both the menu method the click calls and the translation keys; the
     * first tooltip line fills the state word (enabled or disabled) into the key, and the second
     * line is a hint shared by both states.
     */
    private static TextureToggleButton outputToggle(HighEnergyWorkstationMenu menu, boolean network) {
        var button = new TextureToggleButton(TextureToggleButton.ButtonType.AUTO_EXPORT, b -> { if (network) menu.toggleNetworkExport(); else menu.toggleEject(); });
        var key = "gui.overload_sim.workstation." + (network ? "network_export" : "eject");
        var hint = Component.translatable("gui.overload_sim.workstation." + (network ? "network_hint" : "eject_hint"));
        button.setTooltipOn(List.of(Component.translatable(key, Component.translatable("gui.overload_sim.enabled")), hint));
        button.setTooltipOff(List.of(Component.translatable(key, Component.translatable("gui.overload_sim.disabled")), hint));
        return button;
    }
    /**
     * Hides the dialog title text and makes sure machine input, machine output and both player
     * inventory slot groups are shown.
     */
    @Override protected void init() { super.init(); setTextHidden("dialog_title", true); setSlotsHidden(SlotSemantics.MACHINE_INPUT, false); setSlotsHidden(SlotSemantics.MACHINE_OUTPUT, false); setSlotsHidden(SlotSemantics.PLAYER_INVENTORY, false); setSlotsHidden(SlotSemantics.PLAYER_HOTBAR, false); }
    /**
     * Auto build and projection stay clickable only while the structure is not formed; the toggles
     * mirror the menu's eject and networkExport flags.
     */
    @Override protected void updateBeforeRender() { super.updateBeforeRender(); build.active = !menu.formed; projection.active = !menu.formed; eject.setState(menu.eject); network.setState(menu.networkExport); }
    @Override public void drawBG(net.minecraft.client.gui.GuiGraphics graphics, int x, int y, int mx, int my, float partial) {
        panel(graphics, x, y, imageWidth, imageHeight); graphics.fill(x+5,y+5,x+imageWidth-5,y+19,0xfff4d4e8);
        // Two 82x65 panels hold the input and output slot grids, with the player inventory and
        // hotbar panels below them.
        panel(graphics,x+7,y+69,82,65); panel(graphics,x+112,y+69,82,65); panel(graphics,x+16,y+156,168,58); panel(graphics,x+16,y+214,168,22);
        // Backgrounds are drawn only for active slots, one pixel up and left so the 18 px icon
        // frames the 16 px item.
        for (Slot slot : menu.slots) if (slot.isActive()) SimulationScreen.icon(graphics, Icon.SLOT_BACKGROUND, x+slot.x-1, y+slot.y-1);
        // The progress bar sits under the arrow between the two slot panels and fills by progress
        // over cycleTicks.
        SimulationScreen.icon(graphics, Icon.ARROW_RIGHT, x+91, y+92); bar(graphics,x+92,y+114,16,menu.progress,menu.cycleTicks,0xffed99c5);
        graphics.fill(x+12,y+148,x+188,y+149,0xffb5a9bc);
        fluidTank(graphics,x+10,y+71,menu.inputFluidDisplay,menu.tankCapacity); fluidTank(graphics,x+180,y+71,menu.outputFluidDisplay,menu.tankCapacity);
    }
    private static void fluidTank(net.minecraft.client.gui.GuiGraphics graphics,int x,int y,GenericStack display,int cap){
        graphics.fill(x,y,x+14,y+60,0xff77768c);graphics.fill(x+1,y+1,x+13,y+59,0xfffdf8fc);graphics.fill(x+2,y+2,x+12,y+58,0xffaaacc1);
        // Drawn only for a fluid key with a positive amount and a still texture. Fill height is
        // ceil(amount*56/cap) clamped to 1..56, e.g. 1000 of 16000 gives 3.5, rounded up to 4 px;
        // max(1,cap) avoids dividing by zero. The sprite is tiled in 16 px steps from the bottom
        // up, the scissor clips it to the 10x56 interior, and the tint's ARGB bytes become colour
        // factors.
        if(display!=null&&display.what() instanceof AEFluidKey key&&display.amount()>0){FluidStack stack=key.toStack(1);var client=IClientFluidTypeExtensions.of(stack.getFluid());ResourceLocation loc=client.getStillTexture(stack);if(loc!=null){TextureAtlasSprite sprite=Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(loc);int color=client.getTintColor(stack);int height=Math.clamp((int)Math.ceil(display.amount()*56.0/Math.max(1,cap)),1,56);graphics.enableScissor(x+2,y+58-height,x+12,y+58);for(int yy=y+58;yy>y+58-height;yy-=16)graphics.blit(x+2,yy-16,0,10,16,sprite,((color>>16)&255)/255f,((color>>8)&255)/255f,(color&255)/255f,(color>>>24)/255f);graphics.disableScissor();}}
        // Six short tick marks every 10 px along the tank's right edge, drawn over the fluid.
        for(int i=0;i<6;i++)graphics.fill(x+8,y+5+i*10,x+13,y+6+i*10,0xfffdf8fc);
    }
    /**
     * Three nested fills: a 1 px dark border, a 2 px light rim, then a grey interior.
     */
    static void panel(net.minecraft.client.gui.GuiGraphics graphics,int x,int y,int w,int h){graphics.fill(x,y,x+w,y+h,0xff77768c);graphics.fill(x+1,y+1,x+w-1,y+h-1,0xfffdf8fc);graphics.fill(x+3,y+3,x+w-3,y+h-3,0xffd8d7e1);}
    /**
     * Filled width is w*clamp(value,0,max)/max in long arithmetic, e.g. 30 of 120 over 16 px gives
     * 4 px; a max of zero or less leaves the bar empty.
     */
    private static void bar(net.minecraft.client.gui.GuiGraphics graphics,int x,int y,int w,long value,long max,int color){graphics.fill(x,y,x+w,y+5,0xff9391a8);int filled=max<=0?0:(int)(w*Math.clamp(value,0,max)/max);graphics.fill(x,y,x+filled,y+5,color);}
    @Override public void drawFG(net.minecraft.client.gui.GuiGraphics graphics,int x,int y,int mx,int my){
        // Coordinates here are relative to the screen's top-left corner, and the last argument is
        // the width each label is cut to.
        text(graphics,title,8,7,184); text(graphics,Component.translatable("gui.overload_sim.workstation."+(menu.formed?"formed":"unformed")),12,25,176);
        text(graphics,Component.translatable("gui.overload_sim.workstation.strength",LaserScreen.compact(menu.power)),12,38,176); text(graphics,Component.translatable("gui.overload_sim.workstation.parallel",menu.parallel),12,51,176);
        text(graphics,Component.translatable("gui.overload_sim.workstation.inputs"),33,62,55); text(graphics,Component.translatable("gui.overload_sim.workstation.outputs"),115,62,55);
        text(graphics,Component.literal(menu.progress+"/"+menu.cycleTicks),91,121,30); text(graphics,Component.translatable("gui.overload_sim.workstation.fluid_input_compact",LaserScreen.compact(menu.inputFluidAmount)),10,137,79); text(graphics,Component.translatable("gui.overload_sim.workstation.fluid_output_compact",LaserScreen.compact(menu.outputFluidAmount)),112,137,82); text(graphics,Component.translatable("container.inventory"),20,150,162);
    }
    /**
     * Truncates the plain string to the pixel width, so styling on the component is not kept.
     */
    private void text(net.minecraft.client.gui.GuiGraphics graphics,Component component,int x,int y,int width){graphics.drawString(font,font.plainSubstrByWidth(component.getString(),width),x,y,TEXT,false);}
    @Override public void renderSlot(net.minecraft.client.gui.GuiGraphics graphics,Slot slot){
        // Slots 0 to 17 show the item at count one and label it with the menu's own quantity.
        // Whole millions get "M" and whole thousands "k" by integer division, so 2,500,000 shows
        // "2M" and 1,500 shows "1k". The text is drawn at 0.65 scale, pushed to z 200 above the
        // item, with coordinates divided by the scale so it right-aligns at slot.x+17.
        if(slot.index<0||slot.index>=18){super.renderSlot(graphics,slot);return;}ItemStack stack=slot.getItem();if(stack.isEmpty())return;graphics.renderItem(stack.copyWithCount(1),slot.x,slot.y);long quantity=menu.quantity(slot.index);if(quantity<=0)return;String s=quantity>=1_000_000?quantity/1_000_000+"M":quantity>=1_000?quantity/1_000+"k":Long.toString(quantity);float scale=.65f;graphics.pose().pushPose();graphics.pose().translate(0,0,200);graphics.pose().scale(scale,scale,1);graphics.drawString(font,s,(int)((slot.x+17-font.width(s)*scale)/scale),(int)((slot.y+11)/scale),0xffffff,true);graphics.pose().popPose();
    }
    /**
     * Tanks are checked before slots. Left or right click on a tank requests that fluid, and on a
     * machine slot requests the item with mode 2 if shift is held, otherwise the button number.
     * Any click on either is consumed so the normal handling never sees it.
     */
    @Override public boolean mouseClicked(double x,double y,int button){int tank=fluidUnderMouse(x,y);if(tank>=0){if(button==0||button==1)menu.requestFluid(tank);return true;}Slot slot=getSlotUnderMouse();if(slot!=null&&slot.index>=0&&slot.index<18){if(button==0||button==1)menu.requestItem(slot.index,hasShiftDown()?2:button);return true;}return super.mouseClicked(x,y,button);}
    /**
     * Matches the 60 px tank drawn in drawBG at x offsets 10 and 180, each 14 px wide; returns 0
     * for input, 1 for output, -1 for none.
     */
    private int fluidUnderMouse(double x,double y){if(y<topPos+71||y>=topPos+131)return -1;return x>=leftPos+10&&x<leftPos+24?0:x>=leftPos+180&&x<leftPos+194?1:-1;}
    // The first 18 slots are machine slots; clicks on them go through menu requests instead.
    @Override protected void slotClicked(Slot slot,int index,int button,ClickType type){if(index>=0&&index<18)return;super.slotClicked(slot,index,button,type);}
    /**
     * Tooltips are tried in order: a machine slot (name if present, count over slotCapacity, then
     * an input hint for indices below 9 or an output hint), then the header area from x 10 to 190
     * and y 24 to 64 with exact values, then a tank with its fluid, amount and tankCapacity.
     */
    @Override public void render(net.minecraft.client.gui.GuiGraphics graphics,int mx,int my,float partial){super.render(graphics,mx,my,partial);Slot slot=getSlotUnderMouse();if(slot!=null&&slot.index>=0&&slot.index<18){var lines=new ArrayList<Component>();if(!slot.getItem().isEmpty())lines.add(slot.getItem().getHoverName());lines.add(Component.translatable("gui.overload_sim.workstation.slot_count",menu.quantity(slot.index),menu.slotCapacity));lines.add(Component.translatable("gui.overload_sim.workstation."+(slot.index<9?"input_hint":"output_hint")));graphics.renderTooltip(font,lines,Optional.empty(),mx,my);}else if(mx>=leftPos+10&&mx<leftPos+190&&my>=topPos+24&&my<topPos+64){graphics.renderTooltip(font,List.of(Component.translatable("gui.overload_sim.workstation.exact_strength",menu.power),Component.translatable("gui.overload_sim.workstation.laser_gate",menu.laserThreshold),Component.translatable("gui.overload_sim.workstation.cycle",menu.parallelLimit,menu.cycleTicks),Component.translatable("gui.overload_sim.workstation.last_recipe",menu.recipe.isEmpty()?Component.translatable("gui.overload_sim.workstation.no_recipe"):Component.literal(menu.recipe)),Component.translatable("gui.overload_sim.multiblock.frequency",menu.frequency)),Optional.empty(),mx,my);}
        else if(fluidUnderMouse(mx,my)>=0){boolean input=fluidUnderMouse(mx,my)==0;String fluid=input?menu.inputFluid:menu.outputFluid;long amount=input?menu.inputFluidAmount:menu.outputFluidAmount;graphics.renderTooltip(font,List.of(fluid.isEmpty()?Component.translatable("gui.overload_sim.workstation.empty_fluid"):Component.literal(fluid),Component.translatable("gui.overload_sim.workstation.fluid_capacity",amount,menu.tankCapacity),Component.translatable("gui.overload_sim.workstation.fluid_hint")),Optional.empty(),mx,my);}
    }
}
