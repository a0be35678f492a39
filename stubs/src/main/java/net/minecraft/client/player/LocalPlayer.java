// Stand-in for Minecraft's LocalPlayer: the client's own player, the copy of its server player.
// Closing its menu also closes the screen and tells the server.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final Runnable closeOnServer;

    public LocalPlayer(ClientLevel level, Runnable closeOnServer) {
        super(level);
        this.closeOnServer = closeOnServer;
    }

    @Override
    public void closeContainer() {
        closeOnServer.run();
        clientSideCloseContainer();
    }

    /** Closes the menu and screen here only, as when the server closed them. */
    public void clientSideCloseContainer() {
        super.closeContainer();
        if (Minecraft.getInstance().screen != null) Minecraft.getInstance().setScreen(null);
    }
}
