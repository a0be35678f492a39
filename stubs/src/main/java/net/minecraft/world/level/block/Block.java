// Stand-in for Minecraft's Block: a kind of block placed in a level.
package net.minecraft.world.level.block;

public class Block {
}
