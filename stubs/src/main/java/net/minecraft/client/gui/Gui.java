// Stand-in for Minecraft's Gui: the in-game overlay, which counts the client's ticks.
package net.minecraft.client.gui;

public final class Gui {
    private int tickCount;

    public void tick() {
        tickCount++;
    }

    public int getGuiTicks() {
        return tickCount;
    }
}
