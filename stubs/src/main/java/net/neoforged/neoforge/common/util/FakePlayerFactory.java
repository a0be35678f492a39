// Stand-in for NeoForge's FakePlayerFactory: one fake player per level and profile.
package net.neoforged.neoforge.common.util;

import java.util.HashMap;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

/**
 * Never emptied here, while NeoForge drops a level's fake players when that level unloads.
 */
public final class FakePlayerFactory {
    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new HashMap<>();

    private FakePlayerFactory() {}

    public static FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }
}
