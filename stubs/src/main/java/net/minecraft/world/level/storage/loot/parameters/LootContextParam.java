// Stand-in for Minecraft's LootContextParam: the name of a value given to a loot computation.
package net.minecraft.world.level.storage.loot.parameters;

public record LootContextParam<T>(String name) {
}
