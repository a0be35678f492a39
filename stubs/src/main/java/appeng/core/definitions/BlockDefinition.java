// Stand-in for AE2's BlockDefinition: one registered AE2 block as AEBlocks names it.
package appeng.core.definitions;

import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredBlock;

public final class BlockDefinition<T extends Block> {
    private final DeferredBlock<T> block;

    BlockDefinition(DeferredBlock<T> block) {
        this.block = block;
    }

    public T block() {
        return block.get();
    }
}
