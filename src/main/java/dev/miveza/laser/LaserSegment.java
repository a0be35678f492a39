/*
 * A laser beam or particle segment between two points, checked on construction, with a width that
 * narrows along focused beams. Collision code uses bounds() as a coarse box and intersects() as
 * the exact test, which handles only segments parallel to one axis. write and read put the fields
 * in the same order so a segment crosses the network unchanged.
 */
package dev.miveza.laser;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record LaserSegment(Vec3 start, Vec3 end, long energy, boolean focused, boolean particle, long particleCount,
        long launchTick) {
    public static final double BEAM_RADIUS = 1.5D;
    public static final double FOCUS_CORE_RADIUS = 0.018D;
    public static final double FOCUS_DISTANCE = 7.0D;

    /**
     * Convenience form with no particle flight: a count of 0 must come with a launch tick of -1,
     * or the compact constructor throws.
     */
    public LaserSegment(Vec3 start, Vec3 end, long energy, boolean focused, boolean particle) {
        this(start, end, energy, focused, particle, 0L, -1L);
    }

    public LaserSegment {
        // The length limit compares squared distance with 64 squared, so no square root is taken.
        // Energy shares its upper bound with the emitter FE setting.
        if (!valid(start) || !valid(end) || energy < 0 || energy > 1_000_000_000_000_000L
                || start.distanceToSqr(end) > 64.0D * 64.0D) {
            throw new IllegalArgumentException("invalid laser segment");
        }
        // A non-zero count needs the particle flag and a launch tick from zero up to 8 below
        // Long.MAX_VALUE. A zero count needs a launch tick of exactly -1.
        if (particleCount < 0 || particleCount > 1954L
                || (particleCount > 0 && (!particle || launchTick < 0
                || launchTick > Long.MAX_VALUE - 8L))
                || (particleCount == 0 && launchTick != -1L))
            throw new IllegalArgumentException("invalid particle flight");
    }

    /**
     * Rejects null or non-finite components and coordinates past 30,000,001 horizontally or
     * 20,000,000 vertically.
     */
    private static boolean valid(Vec3 vec) {
        return vec != null && Double.isFinite(vec.x) && Double.isFinite(vec.y) && Double.isFinite(vec.z)
                && Math.abs(vec.x) <= 30_000_001.0D && Math.abs(vec.z) <= 30_000_001.0D
                && Math.abs(vec.y) <= 20_000_000.0D;
    }

    public double startRadius() {
        return particle ? 0.035D : BEAM_RADIUS;
    }

    /**
     * Focused beams shrink linearly from 1.5 toward 0.018 over the first 7 blocks and stay there
     * after that. For example, a 3.5-block segment ends at 1.5 - 1.482 * 0.5 = 0.759.
     */
    public double endRadius() {
        if (particle || !focused) {
            return startRadius();
        }
        return BEAM_RADIUS + (FOCUS_CORE_RADIUS - BEAM_RADIUS)
                * Math.min(1.0D, start.distanceTo(end) / FOCUS_DISTANCE);
    }

    public AABB bounds() {
        return new AABB(start, end).inflate(particle ? 0.18D : BEAM_RADIUS);
    }

    /**
     * Particles never collide here. Diagonal or zero-length segments return false, because only
     * the three single-axis cases are tested.
     */
    public boolean intersects(AABB box) {
        if (particle) {
            return false;
        }
        Vec3 delta = end.subtract(start);
        if (delta.x != 0.0D && delta.y == 0.0D && delta.z == 0.0D) {
            return intersectsAxis(start.x, end.x, box.minX, box.maxX,
                    gapSquared(start.y, box.minY, box.maxY) + gapSquared(start.z, box.minZ, box.maxZ));
        }
        if (delta.y != 0.0D && delta.x == 0.0D && delta.z == 0.0D) {
            return intersectsAxis(start.y, end.y, box.minY, box.maxY,
                    gapSquared(start.x, box.minX, box.maxX) + gapSquared(start.z, box.minZ, box.maxZ));
        }
        if (delta.z != 0.0D && delta.x == 0.0D && delta.y == 0.0D) {
            return intersectsAxis(start.z, end.z, box.minZ, box.maxZ,
                    gapSquared(start.x, box.minX, box.maxX) + gapSquared(start.y, box.minY, box.maxY));
        }
        return false;
    }

    /**
     * Finds the fraction range [low, high] of the segment that overlaps the box on its axis,
     * clamped to 0..1. The width is taken at low, the widest point inside the box. For example,
     * from 0 to 10 against a box spanning 4..6, low is 0.4, so a focused radius is 1.5 - 1.482 *
     * (4 / 7) ≈ 0.653. That radius is compared with the squared sideways gap.
     */
    private boolean intersectsAxis(double from, double to, double minimum, double maximum,
            double radialSquared) {
        double first = (minimum - from) / (to - from);
        double last = (maximum - from) / (to - from);
        double low = Math.max(0.0D, Math.min(first, last));
        double high = Math.min(1.0D, Math.max(first, last));
        if (low > high) {
            return false;
        }
        double radius = focused && !particle
                ? BEAM_RADIUS + (FOCUS_CORE_RADIUS - BEAM_RADIUS)
                        * Math.min(1.0D, low * start.distanceTo(end) / FOCUS_DISTANCE)
                : startRadius();
        return radialSquared <= radius * radius;
    }

    /**
     * Gives the distance from the point to the interval, which is zero when the point lies inside
     * it.
     */
    private static double gapSquared(double point, double minimum, double maximum) {
        double gap = Math.max(0.0D, Math.max(minimum - point, point - maximum));
        return gap * gap;
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeDouble(start.x);
        buf.writeDouble(start.y);
        buf.writeDouble(start.z);
        buf.writeDouble(end.x);
        buf.writeDouble(end.y);
        buf.writeDouble(end.z);
        buf.writeVarLong(energy);
        buf.writeBoolean(focused);
        buf.writeBoolean(particle);
        buf.writeVarLong(particleCount);
        buf.writeLong(launchTick);
    }

    /**
     * Builds through the canonical constructor, so out-of-range data throws
     * IllegalArgumentException.
     */
    public static LaserSegment read(RegistryFriendlyByteBuf buf) {
        return new LaserSegment(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), buf.readVarLong(), buf.readBoolean(),
                buf.readBoolean(), buf.readVarLong(), buf.readLong());
    }
}
