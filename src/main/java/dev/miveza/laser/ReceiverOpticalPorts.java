/*
 * Works out which blocks of a receiver's structure act as its optical ports, letting placed port
 * blocks at any allowed optical position stand in for the template's fixed ports. resolve rewrites
 * the structure map, compatible tests whether a position is a candidate, and accepts decides
 * whether a beam may enter through a port. All three use the same candidate offsets, derived from
 * the receiver's facing and pedestal layout.
 */
package dev.miveza.laser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class ReceiverOpticalPorts {
    private ReceiverOpticalPorts() {
    }

    public static Map<BlockPos, LaserStructureGeometry.Part> resolve(
            LaserMachineBlockEntity host,
            Map<BlockPos, LaserStructureGeometry.Part> canonical) {
        Level level = host.getLevel();
        // Other machine kinds and entities without a level keep the canonical layout unchanged.
        if (host.kind() != LaserKind.RECEIVER || level == null) {
            return canonical;
        }

        LinkedHashSet<BlockPos> selected = new LinkedHashSet<>();
        for (BlockPos offset : LaserStructureGeometry.receiverOpticalOffsets(
                facing(host), host.receiverPedestalLayout())) {
            LaserStructureGeometry.Part part = canonical.get(offset);
            // Only candidates the template already marks as frame or port may become ports.
            if (part != LaserStructureGeometry.Part.FRAME
                    && part != LaserStructureGeometry.Part.PORT) {
                continue;
            }
            BlockPos pos = host.getBlockPos().offset(offset);
            // Blocks in chunks the chunk source does not hold are not read, so an unloaded port is
            // never selected.
            if (loaded(level, pos)
                    && level.getBlockState(pos).is(LaserContent.PORT.get())) {
                selected.add(offset);
            }
        }
        if (selected.isEmpty()) {
            return canonical;
        }

        // Placed ports replace the canonical port positions.
        LinkedHashMap<BlockPos, LaserStructureGeometry.Part> resolved =
                new LinkedHashMap<>();
        // All canonical ports are first demoted to frame and the selected offsets are written
        // afterwards, so a placed port at a canonical port position stays a port; e.g. canonical
        // port A with a placed port only at frame B yields A as FRAME and B as PORT.
        canonical.forEach((offset, part) -> resolved.put(offset,
                part == LaserStructureGeometry.Part.PORT
                        ? LaserStructureGeometry.Part.FRAME : part));
        selected.forEach(offset -> resolved.put(offset,
                LaserStructureGeometry.Part.PORT));
        return Collections.unmodifiableMap(resolved);
    }

    public static boolean compatible(LaserMachineBlockEntity host, BlockPos pos) {
        return host.kind() == LaserKind.RECEIVER && pos != null
                && LaserStructureGeometry.receiverOpticalOffsets(
                        facing(host), host.receiverPedestalLayout())
                        .contains(pos.subtract(host.getBlockPos()));
    }

    public static boolean accepts(LaserMachineBlockEntity host,
            BlockPos port, Direction incoming) {
        Level level = host.getLevel();
        // The port must also lie exactly three blocks from the center on the side opposite the
        // incoming direction, so each incoming direction admits one port position.
        return level != null && incoming != null && port != null
                && host.kind() == LaserKind.RECEIVER && host.formed()
                && host.enabled() && compatible(host, port)
                && host.center().relative(incoming.getOpposite(), 3).equals(port)
                && loaded(level, port)
                && level.getBlockState(port).is(LaserContent.PORT.get());
    }

    /**
     * On the client the receiver's visual facing is used; on the server, the FACING property of
     * the block state.
     */
    private static Direction facing(LaserMachineBlockEntity host) {
        return host.getLevel() != null && host.getLevel().isClientSide
                ? host.receiverVisualFacing() : host.getBlockState()
                        .getValue(LaserMachineBlock.FACING);
    }

    private static boolean loaded(Level level, BlockPos pos) {
        // Shifting by 4 turns block into chunk coordinates and floors negatives, e.g. x = -1 gives
        // chunk -1.
        return level.getChunkSource().hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
