/*
 * Keeps natural mob spawns out of protected structure space and provides sphere geometry around a
 * block. Both spawn-event listeners leave the actual decision to StructureSpawnProtection. bounds
 * and intersects are standalone helpers for a sphere of RADIUS around a block's center.
 */
package dev.miveza.laser;

import dev.miveza.spawn.StructureSpawnProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;

public final class ConstraintFields {
    public static final double RADIUS = 2.5D;
    private static boolean registered;

    private ConstraintFields() {}

    /**
     * Returns the cube that encloses the sphere: a zero-size box at the block center grown by
     * RADIUS on every side, so 5 blocks wide.
     */
    public static AABB bounds(BlockPos source) {
        Vec3 center = source.getCenter();
        return new AABB(center, center).inflate(RADIUS);
    }

    /**
     * Sphere-box test that takes the closest gap on each axis and compares the squared distance
     * with the squared radius. For a center x of 0.5 and a box from 2 to 3, dx is 1.5. If the
     * center lies inside the box on y and z, the sum is 2.25, which is within 6.25, so the test
     * passes.
     */
    public static boolean intersects(BlockPos source, AABB box) {
        Vec3 center = source.getCenter();
        double dx = gap(center.x, box.minX, box.maxX);
        double dy = gap(center.y, box.minY, box.maxY);
        double dz = gap(center.z, box.minZ, box.maxZ);
        return dx * dx + dy * dy + dz * dz <= RADIUS * RADIUS;
    }

    /**
     * Zero when value lies within [min, max], otherwise the distance to the nearer edge.
     */
    private static double gap(double value, double min, double max) {
        return Math.max(0.0D, Math.max(min - value, value - max));
    }

    public static void register() {
        // Guard so repeated calls do not add duplicate listeners.
        if (registered) return;
        registered = true;
        NeoForge.EVENT_BUS.addListener((MobSpawnEvent.SpawnPlacementCheck event) -> {
            if (event.getSpawnType() != MobSpawnType.NATURAL || !(event.getLevel() instanceof ServerLevel level)) return;
            BlockPos pos = event.getPos();
            var type = event.getEntityType();
            // The entity does not exist yet, so its box is built from the type's dimensions,
            // centered horizontally on the block and standing on the block's floor.
            AABB box = type.getDimensions().makeBoundingBox(
                pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            if (StructureSpawnProtection.preventsSpawn(level, pos, box)) {
                event.setResult(MobSpawnEvent.SpawnPlacementCheck.Result.FAIL);
            }
        });
        NeoForge.EVENT_BUS.addListener((MobSpawnEvent.PositionCheck event) -> {
            if (event.getSpawnType() != MobSpawnType.NATURAL || !(event.getLevel() instanceof ServerLevel level)) return;
            if (StructureSpawnProtection.preventsSpawn(level,
                    event.getEntity().blockPosition(), event.getEntity().getBoundingBox())) {
                event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
            }
        });
    }
}
