// Stand-in for Minecraft's ServerPlayer: a player on the server. What the server sends it to read
// goes to its chat, which the loader prints for the player at the console.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player implements CommandSource {
    private final MinecraftServer server;
    public Consumer<Component> chat = message -> {};
    public RegistryFriendlyByteBuf lastMenuData;
    /** The player's client, when one is joined: told of each menu opened and closed here. */
    public Connection connection;
    /** Carries out the player's uses of blocks. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        this(server, level);
        setUUID(profile.id());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean setGameMode(GameType gameMode) {
        if (gameType == gameMode) return false;
        gameType = gameMode;
        updateAbilities();
        return true;
    }

    /**
     * Closes the open menu and opens the provider's. The opening data is written as it would be
     * sent to the player's client and kept with the menu as lastMenuData.
     */
    public MinecraftServer getServer() {
        return server;
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, data -> {});
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        lastMenuData = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        extraData.accept(lastMenuData);
        containerMenu = menu;
        if (connection != null) {
            connection.openScreen(menu, provider.getDisplayName(), new RegistryFriendlyByteBuf(lastMenuData.copy(), registryAccess()));
        }
        return OptionalInt.of(containerCounter);
    }

    /** Closes the menu here and tells the client to close its screen. */
    @Override
    public void closeContainer() {
        doCloseContainer();
        if (connection != null) connection.closeScreen();
    }

    /** Closes the menu here only, as when the client closed it. */
    public void doCloseContainer() {
        super.closeContainer();
    }

    @Override
    public void sendSystemMessage(Component message) {
        chat.accept(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        chat.accept(message);
    }

    /** A player's own commands run at permission level 0; an operator's source raises it. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, serverLevel(), 0, server, this);
    }

    /** What the server sends the player's client about its menus, delivered in-process. */
    public interface Connection {
        void openScreen(AbstractContainerMenu menu, Component title, RegistryFriendlyByteBuf data);

        void closeScreen();
    }
}
