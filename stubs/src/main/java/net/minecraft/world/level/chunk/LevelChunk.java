// Stand-in for Minecraft's LevelChunk: one loaded 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public Level getLevel() {
        return level;
    }

    public int getChunkX() {
        return x;
    }

    public int getChunkZ() {
        return z;
    }
}
