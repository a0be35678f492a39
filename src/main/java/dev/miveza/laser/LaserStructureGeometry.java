/*
 * Lays out laser multiblocks as offsets from a controller at the origin. centerOffset picks each
 * kind's center from the facing and layout flags. template walks a cube or a flat ring around that
 * center in a basis built from forward, up and right, and labels each offset with a Part. The
 * shorter overloads default the flags to false and the deflector shape version to 1.
 */
package dev.miveza.laser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;

public final class LaserStructureGeometry {
    public enum Part { CONTROLLER, FRAME, GLASS, SOURCE, PORT, AIR }

    private LaserStructureGeometry() {}

    /**
     * The up axis must not be parallel to forward, so vertical beams use NORTH instead.
     */
    public static Direction basisUp(Direction forward) {
        return forward.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
    }

    public static BlockPos centerOffset(LaserKind kind, Direction facing) { return centerOffset(kind, facing, false); }

    public static BlockPos centerOffset(LaserKind kind, Direction facing, boolean receiverPedestalLayout) {
        return centerOffset(kind, facing, receiverPedestalLayout, false);
    }

    public static BlockPos centerOffset(LaserKind kind, Direction facing, boolean receiverPedestalLayout,
                                        boolean deflectorLegacyLayout) {
        return centerOffset(kind, facing, receiverPedestalLayout, deflectorLegacyLayout, 1);
    }

    /**
     * Checks run in order: CORE sits at the origin, a version 2 deflector at a fixed diagonal that
     * ignores facing, and other non-legacy deflectors 3 above. A pedestal receiver sits 3 forward
     * and 4 up, an emitter 2 forward, and every other kind 3 along up. For example, facing NORTH
     * gives a forward of SOUTH, so an emitter center is at (0, 0, 2).
     */
    public static BlockPos centerOffset(LaserKind kind, Direction facing, boolean receiverPedestalLayout,
                                        boolean deflectorLegacyLayout, int deflectorShapeVersion) {
        Direction forward = facing.getOpposite();
        if (kind == LaserKind.CORE) return BlockPos.ZERO;
        // Shape version 2 and later places the deflector center diagonally from the controller
        if (kind == LaserKind.DEFLECTOR && deflectorShapeVersion >= 2)
            return new BlockPos(-2, 2, -2);
        if (kind == LaserKind.DEFLECTOR && !deflectorLegacyLayout) return BlockPos.ZERO.above(3);
        if (kind == LaserKind.RECEIVER && receiverPedestalLayout) {
            return BlockPos.ZERO.relative(forward, 3).relative(basisUp(forward), 4);
        }
        return kind == LaserKind.EMITTER ? BlockPos.ZERO.relative(forward, 2) : BlockPos.ZERO.relative(basisUp(forward), 3);
    }

    /**
     * Collects the points 3 blocks from the receiver center on each horizontal side, plus one
     * toward the facing. The set drops the duplicate when facing is horizontal and leaves out any
     * point equal to the origin.
     */
    public static List<BlockPos> receiverOpticalOffsets(Direction facing, boolean receiverPedestalLayout) {
        BlockPos center = centerOffset(LaserKind.RECEIVER, facing, receiverPedestalLayout);
        LinkedHashSet<BlockPos> result = new LinkedHashSet<>();
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos offset = center.relative(side, 3);
            if (!offset.equals(BlockPos.ZERO)) result.add(offset.immutable());
        }
        BlockPos canonical = center.relative(facing, 3);
        if (!canonical.equals(BlockPos.ZERO)) result.add(canonical.immutable());
        return List.copyOf(result);
    }

    public static Map<BlockPos, Part> template(LaserKind kind, Direction facing) { return template(kind, facing, false); }

    public static Map<BlockPos, Part> template(LaserKind kind, Direction facing, boolean receiverPedestalLayout) {
        return template(kind, facing, receiverPedestalLayout, false);
    }

    public static Map<BlockPos, Part> template(LaserKind kind, Direction facing, boolean receiverPedestalLayout,
                                               boolean deflectorLegacyLayout) {
        return template(kind, facing, receiverPedestalLayout, deflectorLegacyLayout, 1);
    }

    public static Map<BlockPos, Part> template(LaserKind kind, Direction facing, boolean receiverPedestalLayout,
                                               boolean deflectorLegacyLayout, int deflectorShapeVersion) {
        LinkedHashMap<BlockPos, Part> result = new LinkedHashMap<>();
        if (kind == LaserKind.CORE) { result.put(BlockPos.ZERO, Part.CONTROLLER); return Collections.unmodifiableMap(result); }
        // Non-legacy deflectors always build facing NORTH, whatever the facing.
        Direction forward = kind == LaserKind.DEFLECTOR && !deflectorLegacyLayout
                ? Direction.NORTH : facing.getOpposite();
        Direction up = basisUp(forward);
        Vec3i u = up.getNormal(), f = forward.getNormal();
        // Right is the cross product of up and forward. For forward SOUTH (0, 0, 1) and up (0, 1,
        // 0), right comes out as (1, 0, 0).
        BlockPos right = new BlockPos(u.getY()*f.getZ() - u.getZ()*f.getY(),
                u.getZ()*f.getX() - u.getX()*f.getZ(), u.getX()*f.getY() - u.getY()*f.getX());
        BlockPos center = centerOffset(kind, facing, receiverPedestalLayout, deflectorLegacyLayout, deflectorShapeVersion);
        int radius = kind == LaserKind.EMITTER ? 2 : 3;
        // Ring kinds are a single flat layer at z = 0, so their loop never leaves that plane.
        boolean ring = kind == LaserKind.CONSTRAINT || kind == LaserKind.ENHANCEMENT || kind == LaserKind.BURST || kind == LaserKind.FOCUS;
        for (int x = -radius; x <= radius; x++) for (int y = -radius; y <= radius; y++) for (int z = ring ? 0 : -radius; z <= (ring ? 0 : radius); z++) {
            BlockPos offset = center.offset(right.getX()*x + u.getX()*y + f.getX()*z,
                    right.getY()*x + u.getY()*y + f.getY()*z,
                    right.getZ()*x + u.getZ()*y + f.getZ()*z);
            Part part;
            if (ring) {
                int radial = x*x + y*y;
                // Squared radii from 7 to 12 form a hollow square-ish annulus of frame.
                part = radial >= 7 && radial <= 12 ? Part.FRAME : Part.AIR;
            } else if (kind == LaserKind.EMITTER) {
                // The hollow ellipsoid has semi-axes 2.25 across and 2.5 along forward. For
                // example, (2, 0, 0) gives 4 / 5.0625 ≈ 0.79 with a squared length of 4, so it is
                // frame.
                double ellipsoid = (x*x + y*y) / 5.0625 + z*z / 6.25;
                part = ellipsoid <= 1.0 && x*x + y*y + z*z >= 3 ? Part.FRAME : Part.AIR;
                if (x == 0 && y == 0 && z == 0) part = Part.SOURCE;
                if (x == 0 && y == 0 && z == 2) part = Part.PORT;
            } else if (kind == LaserKind.DEFLECTOR) {
                int distance = x*x + y*y + z*z;
                part = distance >= 7 && distance <= 12 ? Part.FRAME : Part.AIR;
                // This matches only the six axis tips at distance 3. On version 1 non-legacy
                // deflectors, the top and bottom tips stay frame, so those have only four side
                // ports.
                if (Math.abs(x) + Math.abs(y) + Math.abs(z) == 3 && (Math.abs(x) == 3 || Math.abs(y) == 3 || Math.abs(z) == 3))
                    part = deflectorShapeVersion < 2 && !deflectorLegacyLayout && y != 0
                            ? Part.FRAME : Part.PORT;
            } else {
                int distance = x*x + y*y + z*z;
                boolean shell = distance >= 7 && distance <= 12;
                // Shell blocks with no zero coordinate become glass and the rest frame. The port
                // sits 3 behind the center.
                part = shell ? x != 0 && y != 0 && z != 0 ? Part.GLASS : Part.FRAME : Part.AIR;
                if (x == 0 && y == 0 && z == -3) part = Part.PORT;
            }
            result.put(offset.immutable(), part);
        }
        if (kind == LaserKind.RECEIVER && receiverPedestalLayout) {
            // A 7-wide, 2-high, 7-deep pedestal slab measured from the controller. It overwrites
            // any shell entries at the same offsets.
            for (int x = -3; x <= 3; x++) for (int y = -1; y <= 0; y++) for (int z = 0; z <= 6; z++)
                result.put(new BlockPos(right.getX()*x + u.getX()*y + f.getX()*z, right.getY()*x + u.getY()*y + f.getY()*z,
                        right.getZ()*x + u.getZ()*y + f.getZ()*z), Part.FRAME);
        }
        // Written last so the controller replaces whatever part the shape put at the origin.
        result.put(BlockPos.ZERO, Part.CONTROLLER);
        return Collections.unmodifiableMap(result);
    }
}
