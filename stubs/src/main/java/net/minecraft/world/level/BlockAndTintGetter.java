// Stand-in for Minecraft's BlockAndTintGetter: a block view that renderers read.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
