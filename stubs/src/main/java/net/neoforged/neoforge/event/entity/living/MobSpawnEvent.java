// Stand-in for NeoForge's MobSpawnEvent: checks a mob's spawn; a listener may set the result to
// FAIL to stop it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;

public abstract class MobSpawnEvent extends Event {
    private final LevelAccessor level;
    private final MobSpawnType spawnType;

    protected MobSpawnEvent(LevelAccessor level, MobSpawnType spawnType) {
        this.level = level;
        this.spawnType = spawnType;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    // Whether a kind of mob may spawn at a position, before the mob exists.
    public static class SpawnPlacementCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private final EntityType<?> entityType;
        private final BlockPos pos;
        private Result result = Result.DEFAULT;

        /** The random source and the vanilla placement's own answer are not read here. */
        public SpawnPlacementCheck(EntityType<?> entityType, LevelAccessor level, MobSpawnType spawnType, BlockPos pos,
                RandomSource random, boolean defaultResult) {
            super(level, spawnType);
            this.entityType = entityType;
            this.pos = pos;
        }

        public EntityType<?> getEntityType() {
            return entityType;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }

    // Whether a mob about to spawn at its position may stay there.
    public static class PositionCheck extends MobSpawnEvent {
        public enum Result { SUCCEED, DEFAULT, FAIL }

        private final Entity entity;
        private Result result = Result.DEFAULT;

        public PositionCheck(Entity entity, LevelAccessor level, MobSpawnType spawnType, BaseSpawner spawner) {
            super(level, spawnType);
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public Result getResult() {
            return result;
        }

        public void setResult(Result result) {
            this.result = result;
        }
    }
}
