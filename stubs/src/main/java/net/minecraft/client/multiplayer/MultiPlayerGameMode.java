// Stand-in for Minecraft's MultiPlayerGameMode: sends the player's inventory clicks to the server,
// and carries out the player's right click on a block on the client, then sends it to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.phys.BlockHitResult;

public class MultiPlayerGameMode {
    /** Where clicks go: the server's menu of that container id, and the server player's game mode, in-process. */
    public interface Connection {
        void containerClick(int containerId, int slotId, int button, ClickType type);

        void useItemOn(InteractionHand hand, BlockHitResult hit);
    }

    private final Connection connection;

    public MultiPlayerGameMode(Connection connection) {
        this.connection = connection;
    }

    public void handleInventoryMouseClick(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player.containerMenu == null || player.containerMenu.containerId != containerId) return;
        connection.containerClick(containerId, slotId, button, type);
    }

    /** A right click on a block: the same steps as the server's, on the client's level, then the click goes to the server. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = ServerPlayerGameMode.use(player, player.level(), player.getItemInHand(hand), hand, hit);
        connection.useItemOn(hand, hit);
        return result;
    }
}
