// Stand-in for Minecraft's Item: a kind of item held in stacks.
package net.minecraft.world.item;

public class Item {
}
