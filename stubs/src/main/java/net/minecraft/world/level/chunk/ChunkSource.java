// Stand-in for Minecraft's ChunkSource: which chunks of a level are loaded.
package net.minecraft.world.level.chunk;

public interface ChunkSource {
    boolean hasChunk(int chunkX, int chunkZ);

    int getLoadedChunksCount();
}
