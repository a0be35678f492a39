// Stand-in for Minecraft's MouseHandler: the window's mouse. A wheel turn over the game's own
// window, with no screen open, moves the hotbar selection one slot per notch (up: left).
package net.minecraft.client;

public final class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().getWindow() || minecraft.screen != null || minecraft.player == null || yOffset == 0.0) return;
        var inventory = minecraft.player.getInventory();
        inventory.selected = Math.floorMod(inventory.selected - (int) Math.signum(yOffset), 9);
    }
}
