// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection on the
// server. Made, it becomes the player's connection; what the server has to tell that player's
// client goes through send (a connection of its own, with nothing at its end here).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerGamePacketListenerImpl implements ServerPlayer.Connection {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.player = player;
        player.connection = this;
    }

    public void send(Packet<?> packet) {}

    /** Screens open on the client only, which a connection without one does not have. */
    @Override
    public void openScreen(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf data) {}

    @Override
    public void closeScreen() {}
}
