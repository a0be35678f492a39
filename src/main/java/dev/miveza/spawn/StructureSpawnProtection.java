/*
 * Decides whether a mob spawn at a position should be blocked because its bounding box would
 * overlap the protected inside of a built structure. It checks three sources in turn: the
 * workstation and simulation chamber that own the position, then every laser controller in the
 * level. Each laser uses a shape chosen by its kind: a sphere, a thin disc aligned with its
 * facing, or constraint fields. All the distance tests rest on the squared gap from a point to the
 * spawn box.
 */
package dev.miveza.spawn;

import dev.miveza.laser.ConstraintFields;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserStructureIndex;
import dev.miveza.multiblock.SimulationControllerBlockEntity;
import dev.miveza.multiblock.SimulationStructure;
import dev.miveza.multiblock.SimulationStructureIndex;
import dev.miveza.workstation.HighEnergyWorkstationBlockEntity;
import dev.miveza.workstation.WorkstationStructureIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StructureSpawnProtection {
    private StructureSpawnProtection() {}

    public static boolean preventsSpawn(ServerLevel level, BlockPos pos, AABB spawnBox) {
        // Unloaded chunks are never protected, which also keeps the owner lookups below from
        // touching them.
        if (!level.hasChunkAt(pos)) return false;

        HighEnergyWorkstationBlockEntity workstation = WorkstationStructureIndex.owner(level, pos);
        if (workstation != null
                && new AABB(workstation.center()).inflate(2.0D).intersects(spawnBox)) {
            return true;
        }

        SimulationControllerBlockEntity simulation = SimulationStructureIndex.owner(level, pos);
        if (simulation != null) {
            SimulationStructure structure = simulation.structure();
            BlockPos min = structure.min();
            // Uses only the interior and leaves out the shell. With size 5 and min at the origin,
            // the chamber runs from (1,1,1) to (4,4,4), a 3x3x3 space.
            int interior = structure.size() - 1;
            AABB chamber = new AABB(
                    Vec3.atLowerCornerOf(min.offset(1, 1, 1)),
                    Vec3.atLowerCornerOf(min.offset(interior, interior, interior)));
            if (chamber.intersects(spawnBox)) return true;
        }

        // The structure is rechecked only for lasers whose region already touches the spawn box.
        // The region is then tested again, because after `checkStructure` the laser must report
        // itself formed for the spawn to be blocked.
        for (LaserMachineBlockEntity laser : LaserStructureIndex.controllers(level)) {
            if (!laserInterior(laser, spawnBox)) continue;
            laser.checkStructure();
            if (laser.formed() && laserInterior(laser, spawnBox)) return true;
        }
        return false;
    }

    private static boolean laserInterior(LaserMachineBlockEntity laser, AABB spawnBox) {
        return switch (laser.kind()) {
            case EMITTER -> sphere(laser.center(), spawnBox, 1.5D);
            case BURST, FOCUS, ENHANCEMENT -> aperture(laser, spawnBox);
            case RECEIVER, CONSTRAINT, DEFLECTOR ->
                    ConstraintFields.intersects(laser.center(), spawnBox);
            case CORE -> false;
        };
    }

    /**
     * Compares the squared distance from the block's center to the nearest point of the box, so
     * any box within `radius` of the center counts.
     */
    private static boolean sphere(BlockPos center, AABB box, double radius) {
        Vec3 position = center.getCenter();
        double x = gapSquared(position.x, box.minX, box.maxX);
        double y = gapSquared(position.y, box.minY, box.maxY);
        double z = gapSquared(position.z, box.minZ, box.maxZ);
        return x + y + z <= radius * radius;
    }

    /**
     * Tests a disc centered on the laser block: one block thick along the facing axis and 2.5
     * blocks in radius across it, since 6.25 is 2.5 squared. The box must overlap the slab and
     * come within that radius.
     */
    private static boolean aperture(LaserMachineBlockEntity laser, AABB box) {
        Vec3 position = laser.center().getCenter();
        boolean along;
        double transverse;
        switch (laser.forward().getAxis()) {
            case X -> {
                along = box.maxX >= position.x - 0.5D && box.minX <= position.x + 0.5D;
                transverse = gapSquared(position.y, box.minY, box.maxY)
                        + gapSquared(position.z, box.minZ, box.maxZ);
            }
            case Y -> {
                along = box.maxY >= position.y - 0.5D && box.minY <= position.y + 0.5D;
                transverse = gapSquared(position.x, box.minX, box.maxX)
                        + gapSquared(position.z, box.minZ, box.maxZ);
            }
            case Z -> {
                along = box.maxZ >= position.z - 0.5D && box.minZ <= position.z + 0.5D;
                transverse = gapSquared(position.x, box.minX, box.maxX)
                        + gapSquared(position.y, box.minY, box.maxY);
            }
            default -> throw new IllegalStateException("unknown matrix axis");
        }
        return along && transverse <= 6.25D;
    }

    /**
     * Gives zero when the value lies within [min, max], and otherwise the squared distance to the
     * nearer edge. For example, value 5 with min 6.2 gives a gap of 1.2 and a result of 1.44.
     */
    private static double gapSquared(double value, double min, double max) {
        double gap = Math.max(0.0D, Math.max(min - value, value - max));
        return gap * gap;
    }
}
