// Stand-in for Minecraft's LevelChunk: one loaded 16x16 column of a level, with the block entities
// it keeps; unloading it unloads and removes them.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final int x;
    private final int z;
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();

    public LevelChunk(Level level, int x, int z) {
        this.level = level;
        this.x = x;
        this.z = z;
    }

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos.x, pos.z);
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

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** The chunk's unload: each block entity hears it and is removed, and the chunk lets them go. */
    public void clearAllBlockEntities() {
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            entity.onChunkUnloaded();
            entity.setRemoved();
        }
        blockEntities.clear();
    }

    /** Puts the block entity back at its position in this chunk's level, to be loaded and ticked again. */
    public void addAndRegisterBlockEntity(BlockEntity entity) {
        level.setBlockEntity(entity);
    }
}
