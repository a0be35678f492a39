/*
 * Moves a laser template, given as offsets from the controller, onto world positions, leaving out
 * air and controller parts, and returns an unmodifiable map in the template's iteration order.
 */
package dev.miveza.construction;

import dev.miveza.laser.LaserStructureGeometry;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/** Bounded translation of a relative laser template onto a controller position, skipping air and the controller. */
public final class ConstructionProjectionGeometry {
    /**
     * Templates larger than this are rejected before any position is computed.
     */
    public static final int MAX_VISIBLE_CELLS = 512;

    private ConstructionProjectionGeometry() {}

    public static Map<BlockPos, LaserStructureGeometry.Part> laserCells(BlockPos controller,
            Map<BlockPos, LaserStructureGeometry.Part> relativeTemplate) {
        if (relativeTemplate.size() > MAX_VISIBLE_CELLS) {
            throw new IllegalArgumentException("projection size");
        }
        LinkedHashMap<BlockPos, LaserStructureGeometry.Part> result = new LinkedHashMap<>();
        relativeTemplate.forEach((offset, part) -> {
            if (part != LaserStructureGeometry.Part.AIR
                    && part != LaserStructureGeometry.Part.CONTROLLER) {
                // Offsets are added to the controller, e.g. controller (10,64,10) with offset
                // (1,-1,0) gives (11,63,10).
                result.put(controller.offset(offset).immutable(), part);
            }
        });
        return Collections.unmodifiableMap(result);
    }
}
