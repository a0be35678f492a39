package dev.miveza.multiblock;

import appeng.blockentity.grid.AENetworkedBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The chamber controller: its identity, which the structure index and menus check, and the
 * structure it has formed, if any.
 */
public final class SimulationControllerBlockEntity extends AENetworkedBlockEntity {
    private final UUID identity = UUID.randomUUID();
    @Nullable private SimulationStructure structure;
    private boolean structureDirty = true;

    public SimulationControllerBlockEntity(BlockPos position, BlockState state) {
        super(MultiblockContent.CONTROLLER_ENTITY.get(), position, state);
    }

    public UUID identity() {
        return identity;
    }

    /** The formed structure, or null while unformed. */
    @Nullable public SimulationStructure structure() {
        return structure;
    }

    /**
     * True while formed and every chunk the shell spans is loaded. A shell is at most 7 wide, so
     * it spans at most two chunks per axis and its four bottom corners sample them all.
     */
    public boolean loaded() {
        if (level == null || structure == null) return false;
        int far = structure.size() - 1;
        BlockPos min = structure.min();
        return level.hasChunkAt(min) && level.hasChunkAt(min.offset(far, 0, 0))
                && level.hasChunkAt(min.offset(0, 0, far)) && level.hasChunkAt(min.offset(far, 0, far));
    }

    /** Flags the structure for a full recheck on the next checkStructure. */
    public void markStructureDirty() {
        structureDirty = true;
    }

    public void checkStructure() {
        throw new UnsupportedOperationException("The simulation chamber works");
    }

    public void tick() {
        throw new UnsupportedOperationException("The simulation chamber works");
    }
}
