// Stand-in for Minecraft's Services: the services a server is started with, the authentication ones
// (absent here, so null) and the cache of player profiles.
package net.minecraft.server;

import net.minecraft.server.players.GameProfileCache;

public record Services(Object sessionService, Object servicesKeySet, Object profileRepository, GameProfileCache profileCache) {
}
