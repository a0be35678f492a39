// Stand-in for Minecraft's ClientChunkCache: the chunks the client has; the client has those the
// server has loaded.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache implements ChunkSource {
    private final ClientLevel level;
    private final ChunkSource server;

    ClientChunkCache(ClientLevel level, ChunkSource server) {
        this.level = level;
        this.server = server;
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return server.hasChunk(chunkX, chunkZ);
    }

    @Override
    public int getLoadedChunksCount() {
        return server.getLoadedChunksCount();
    }

    /** The chunk if the client has it; never loads one. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return hasChunk(chunkX, chunkZ) ? new LevelChunk(level, chunkX, chunkZ) : null;
    }
}
