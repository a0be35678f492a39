/*
 * Before a game test server starts with no profile cache, this replaces the server's private
 * services value with a copy whose GameProfileCache is backed by a local coil-test-usercache.json.
 * The session service, key set and profile repository are carried over unchanged.
 */
package dev.miveza.gametest;

import java.io.File;
import java.lang.reflect.Field;

import net.minecraft.gametest.framework.GameTestServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.Services;
import net.minecraft.server.players.GameProfileCache;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

@EventBusSubscriber(modid = "overload_sim")
public final class CoilGameTestEnvironment {
    @SubscribeEvent
    public static void prepare(ServerAboutToStartEvent event) {
        MinecraftServer server = event.getServer();
        // Other servers, and game test servers that already have a cache, are left untouched.
        if (!(server instanceof GameTestServer) || server.getProfileCache() != null) return;
        try {
            // The field is looked up by its name. If the lookup or access fails, startup is
            // stopped with an IllegalStateException instead of continuing without a cache.
            Field field = MinecraftServer.class.getDeclaredField("services");
            field.setAccessible(true);
            Services old = (Services) field.get(server);
            GameProfileCache cache = new GameProfileCache(old.profileRepository(), new File("coil-test-usercache.json"));
            // A new Services is built from the old one's parts because only the cache differs.
            field.set(server, new Services(old.sessionService(), old.servicesKeySet(), old.profileRepository(), cache));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot prepare GameTest profile cache", e);
        }
    }
}
