/*
 * Turns a machine's beam into the set of light cells it should hold and keeps that set in step
 * with the world. refresh works out the desired positions from the host's state and segments,
 * releases cells no longer wanted, then claims each wanted position, creating a light block in
 * empty air. The static claim and release helpers do the per-position work against
 * LaserLightBlockEntity leases, and cells records only positions whose claim succeeded. clear
 * releases every recorded cell.
 */
package dev.miveza.laser;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class LaserLightManager {
    /**
     * Upper bound on desired positions per machine, including the emitter's own cell.
     */
    public static final int MAX_CELLS = 128;
    /**
     * Beams are sampled every 8 blocks rather than every block, plus each segment's end point.
     */
    private static final int SAMPLE_DISTANCE = 8;
    private final LaserMachineBlockEntity host;
    private final Set<BlockPos> cells = new LinkedHashSet<>();
    public LaserLightManager(LaserMachineBlockEntity host) {
        this.host = host;
    }
    public static boolean isBeamAir(BlockState state) {
        return state.isAir() || state.is(LaserContent.LIGHT.get());
    }
    public static boolean claim(ServerLevel level, BlockPos position, LaserMachineBlockEntity host) {
        if (host.isRemoved() || host.getLevel() != level) {
            return false;
        }
        // Positions in unloaded chunks, outside the world border or outside build height are never
        // claimed.
        if (!level.hasChunkAt(position)
                || !level.getWorldBorder().isWithinBounds(position)
                || level.isOutsideBuildHeight(position)) {
            return false;
        }
        BlockState state = level.getBlockState(position);
        // Only air is replaced; an existing light block is reused, and any other block fails the
        // instanceof check below.
        if (state.isAir()) {
            level.setBlockAndUpdate(position, LaserContent.LIGHT.get().defaultBlockState());
        }
        return level.getBlockEntity(position) instanceof LaserLightBlockEntity light && light.claim(host);
    }
    public static void release(ServerLevel level, BlockPos position, LaserMachineBlockEntity host) {
        if (level.hasChunkAt(position) && level.getBlockEntity(position) instanceof LaserLightBlockEntity light) {
            light.release(host);
        }
    }
    public void refresh() {
        if (!(host.getLevel() instanceof ServerLevel level)) {
            return;
        }
        LinkedHashSet<BlockPos> desired = new LinkedHashSet<>();
        if (!host.isRemoved() && host.formed()) {
            if (host.kind() == LaserKind.EMITTER) {
                // The emitter cell sits three blocks ahead of the center along the facing and is
                // wanted whenever the structure is formed, even if the beam is off.
                desired.add(host.center().relative(host.forward(), 3));
            }
            if (host.enabled() && host.activeUntil() > level.getGameTime()) {
                for (LaserSegment segment : host.segments()) {
                    if (desired.size() >= MAX_CELLS) {
                        break;
                    }
                    Vec3 delta = segment.end().subtract(segment.start());
                    double length = delta.length();
                    // Zero-length segments are skipped, which also avoids dividing by zero.
                    if (length < 0.001D) {
                        continue;
                    }
                    Vec3 step = delta.scale(1.0D / length);
                    // A segment of length 20 samples 0, 8 and 16, then adds its end at 20; each
                    // point is floored to the block containing it.
                    for (int distance = 0; distance <= length && desired.size() < MAX_CELLS; distance += SAMPLE_DISTANCE) {
                        desired.add(BlockPos.containing(segment.start().add(step.scale(distance))));
                    }
                    if (desired.size() < MAX_CELLS) {
                        desired.add(BlockPos.containing(segment.end()));
                    }
                }
            }
        }

        // Iterates over a copy because matching entries are removed from cells inside the loop.
        for (BlockPos previous : Set.copyOf(cells)) {
            if (!desired.contains(previous)) {
                release(level, previous, host);
                cells.remove(previous);
            }
        }
        for (BlockPos target : desired) {
            // Cells already held are claimed again on each refresh, which is what renews their
            // leases. A failed claim adds nothing, but a previously held cell whose claim fails
            // stays recorded.
            if (claim(level, target, host)) {
                cells.add(target.immutable());
            }
        }
    }
    public void clear() {
        if (host.getLevel() instanceof ServerLevel level) {
            for (BlockPos cell : cells) {
                release(level, cell, host);
            }
        }
        // Emptied even outside a server level, where nothing is released.
        cells.clear();
    }
}
