// Stand-in for Minecraft's MultiPlayerGameMode: sends the player's inventory clicks to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** Where a click goes: the server's menu of that container id, delivered in-process. */
    @FunctionalInterface
    public interface Connection {
        void containerClick(int containerId, int slotId, int button, ClickType type);
    }

    private final Connection connection;

    public MultiPlayerGameMode(Connection connection) {
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) return;
        connection.containerClick(containerId, slotId, button, type);
    }
}
