// Stand-in for Minecraft's MobSpawnType: why a mob is spawning.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL, CHUNK_GENERATION, SPAWNER, SPAWN_EGG, COMMAND, EVENT
}
