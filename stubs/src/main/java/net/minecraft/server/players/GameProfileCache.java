// Stand-in for Minecraft's GameProfileCache: the server's cache of player profiles, looked up
// through a profile repository and kept in a file.
package net.minecraft.server.players;

import java.io.File;

public class GameProfileCache {
    private final Object profileRepository;
    private final File file;

    public GameProfileCache(Object profileRepository, File file) {
        this.profileRepository = profileRepository;
        this.file = file;
    }
}
