// Stand-in for Minecraft's ServerPlayer: a player on the server. What the server sends it to read
// goes to its chat, which the loader prints for the player at the console.
package net.minecraft.server.level;

import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public Consumer<Component> chat = message -> {};

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean setGameMode(GameType gameMode) {
        if (this.gameMode == gameMode) return false;
        this.gameMode = gameMode;
        return true;
    }

    @Override
    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }

    /** A player's own commands run at permission level 0; an operator's source raises it. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), 0, server, this);
    }
}
