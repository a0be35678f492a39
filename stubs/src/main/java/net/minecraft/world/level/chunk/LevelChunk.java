// Stand-in for Minecraft's LevelChunk: one loaded 16x16 column of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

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

    /** Puts the block entity back at its position in this chunk's level, to be loaded and ticked again. */
    public void addAndRegisterBlockEntity(BlockEntity entity) {
        level.setBlockEntity(entity);
    }
}
