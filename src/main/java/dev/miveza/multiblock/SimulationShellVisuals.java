package dev.miveza.multiblock;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/** Client registry of formed chamber shells, kept per level from the controllers' synced state. */
public final class SimulationShellVisuals {
    private record Shell(BlockPos min, int size) {}

    private static final Map<Level, Map<BlockPos, Shell>> SHELLS = new WeakHashMap<>();

    private SimulationShellVisuals() {}

    /** Records the controller's formed shell, or forgets it when min is null. */
    static synchronized void publish(Level level, BlockPos controller, @Nullable BlockPos min, int size) {
        Map<BlockPos, Shell> shells = SHELLS.computeIfAbsent(level, ignored -> new HashMap<>());
        if (min == null || size < 3) shells.remove(controller);
        else shells.put(controller.immutable(), new Shell(min.immutable(), size));
    }

    /** The controller position of the formed shell that holds this cell, or null. */
    @Nullable public static synchronized BlockPos lookup(Level level, BlockPos pos) {
        Map<BlockPos, Shell> shells = SHELLS.get(level);
        if (shells == null) return null;
        for (Map.Entry<BlockPos, Shell> entry : shells.entrySet()) {
            BlockPos relative = pos.subtract(entry.getValue().min());
            int size = entry.getValue().size();
            if (relative.getX() >= 0 && relative.getY() >= 0 && relative.getZ() >= 0
                    && relative.getX() < size && relative.getY() < size && relative.getZ() < size) return entry.getKey();
        }
        return null;
    }
}
