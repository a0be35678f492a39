// Stand-in for Minecraft's Enchantment: an enchantment, known by its key in the enchantment
// registry; nothing here reads its effects.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
