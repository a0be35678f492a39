// Stand-in for Minecraft's GameTestServer: the server a game-test run starts, which is given no
// profile cache.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;

public class GameTestServer extends MinecraftServer {
    public GameTestServer() {
        super(new Services(null, null, null, null));
    }
}
