// Stand-in for Minecraft's BaseSpawner: the spawner block logic that may stand behind a mob spawn.
package net.minecraft.world.level;

public abstract class BaseSpawner {
}
