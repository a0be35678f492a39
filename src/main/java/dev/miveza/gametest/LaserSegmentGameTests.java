/*
 * Checks LaserSegment by itself, covering its network codec, its constructor validation, and the
 * hit volumes of ordinary, focused and particle segments, plus its render bounds. Segments start
 * at the origin and run along the six axis directions. The beam helper makes six-block ordinary
 * segments or seven-block focused ones, and point wraps a position in a zero-size box so that
 * intersects can test single points. The level is used only for registry access when building the
 * byte buffer.
 */
package dev.miveza.gametest;

import dev.miveza.laser.LaserSegment;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("overload_sim")
@PrefixGameTestTemplate(false)
public final class LaserSegmentGameTests {
    @GameTest(template = "laser_empty")
    public static void particleMetadataCodecPreservesProductionAndRejectsMalformedCounts(GameTestHelper h) {
        // An unpooled Netty buffer is wrapped with registry access for the codec. It is released
        // in the finally block whatever the outcome.
        var buffer = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(), h.getLevel().registryAccess());
        try {
            // A large non-default count exercises the particle-count metadata.
            var segment = new LaserSegment(Vec3.ZERO, new Vec3(3, 0, 0), 1_000_000_000_000_000L,
                    false, true, 1_954L, 100L);
            // Writing and reading back must produce an equal segment, including the large count
            // and the launch tick.
            segment.write(buffer);
            h.assertTrue(segment.equals(LaserSegment.read(buffer)), "the bounded segment codec preserves exact count and launch time");
            var legacy = new LaserSegment(Vec3.ZERO, new Vec3(3, 0, 0), 100_000L, false, true);
            buffer.clear();
            legacy.write(buffer);
            var restored = LaserSegment.read(buffer);
            // The five-argument constructor must default to a particle count of 0 and a launch
            // tick of -1.
            h.assertTrue(restored.particleCount() == 0L && restored.launchTick() == -1L,
                    "the public five-argument topology constructor invents no particle production");

            // The bytes are laid out by hand as the codec reads them. The varlong after the two
            // booleans is 1_955, one above the 1_954 that round-tripped above, so read must throw
            // IllegalArgumentException.
            buffer.clear();
            buffer.writeDouble(0.0);
            buffer.writeDouble(0.0);
            buffer.writeDouble(0.0);
            buffer.writeDouble(3.0);
            buffer.writeDouble(0.0);
            buffer.writeDouble(0.0);
            buffer.writeVarLong(100_000L);
            buffer.writeBoolean(false);
            buffer.writeBoolean(true);
            buffer.writeVarLong(1_955L);
            buffer.writeLong(100L);
            boolean rejected = false;
            try { LaserSegment.read(buffer); } catch (IllegalArgumentException expected) { rejected = true; }
            h.assertTrue(rejected, "malformed packets cannot exceed the maximum legal core batch");
        } finally { buffer.release(); }
        // Both -2 and Long.MAX_VALUE must be rejected in the constructor. The -1 used by the
        // five-argument constructor lies between them.
        for (long invalidLaunch : new long[]{-2L, Long.MAX_VALUE}) {
            boolean rejected = false;
            try {
                new LaserSegment(Vec3.ZERO, new Vec3(3, 0, 0), 100_000L, false, true, 1L, invalidLaunch);
            } catch (IllegalArgumentException expected) {
                rejected = true;
            }
            h.assertTrue(rejected, "invalid launch times cannot escape the fixed flight lifetime");
        }
        h.succeed();
    }

    /**
     * The direction is expected to be a unit vector, so the end point lies exactly 6 or 7 blocks
     * from the origin.
     */
    private static LaserSegment beam(Vec3 direction, boolean focus) {
        return new LaserSegment(Vec3.ZERO, direction.scale(focus ? 7.0 : 6.0), 100_000L, focus, false);
    }
    private static net.minecraft.world.phys.AABB point(Vec3 point) { return new net.minecraft.world.phys.AABB(point, point); }

    /**
     * These are the six unit axis directions, used so that every geometry check runs once per face
     * direction.
     */
    private static final Vec3[] DIRECTIONS = {
            new Vec3(1, 0, 0), new Vec3(-1, 0, 0),
            new Vec3(0, 1, 0), new Vec3(0, -1, 0),
            new Vec3(0, 0, 1), new Vec3(0, 0, -1)
    };

    @GameTest(template = "laser_empty")
    public static void ordinaryBeamHitsAcrossItsCircularDiameterInEveryDirection(GameTestHelper h) {
        for (Vec3 direction : DIRECTIONS) {
            // The offset axis is always perpendicular to the beam: x for vertical beams and y
            // otherwise.
            Vec3 side = direction.y != 0.0 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            LaserSegment segment = beam(direction, false);
            // At mid-length, 1.5 blocks off axis still hits and 1.501 misses, which puts the
            // radius at 1.5. A point 0.001 past the end misses, which shows the ends are cut flat.
            h.assertTrue(segment.intersects(point(direction.scale(3.0).add(side.scale(1.5)))), "three-block diameter " + direction);
            h.assertTrue(!segment.intersects(point(direction.scale(3.0).add(side.scale(1.501)))), "outside radius " + direction);
            h.assertTrue(!segment.intersects(point(direction.scale(6.001))), "flat endpoint caps stay bounded");
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void circularBeamExcludesSquareBoundingBoxCorners(GameTestHelper h) {
        LaserSegment segment = beam(new Vec3(1, 0, 0), false);
        // The nearest corner of the first box, (1.1, 1.1), lies √2.42 ≈ 1.556 off axis, beyond
        // 1.5. The second box's corner at (1.0, 1.0) lies √2 ≈ 1.414 off axis, within it.
        h.assertTrue(!segment.intersects(new net.minecraft.world.phys.AABB(2.0, 1.1, 1.1, 3.0, 1.4, 1.4)),
                "square corner outside circular radius is excluded");
        h.assertTrue(segment.intersects(new net.minecraft.world.phys.AABB(2.0, 1.0, 1.0, 3.0, 1.4, 1.4)),
                "closer corner inside circular radius is included");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void focusContractsOverSevenBlocksInEveryDirection(GameTestHelper h) {
        for (Vec3 direction : DIRECTIONS) {
            Vec3 side = direction.y != 0.0 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
            LaserSegment segment = beam(direction, true);
            // The radius narrows along the focus. An offset of 1.2 hits at one block, misses at
            // six, and at seven only about 0.018 remains, so 0.017 hits and 0.02 misses.
            h.assertTrue(segment.intersects(point(direction.add(side.scale(1.2)))), "wide entrance " + direction);
            h.assertTrue(!segment.intersects(point(direction.scale(6.0).add(side.scale(1.2)))), "narrow endpoint " + direction);
            h.assertTrue(segment.intersects(point(direction.scale(7.0).add(side.scale(0.017)))), "core center " + direction);
            h.assertTrue(!segment.intersects(point(direction.scale(7.0).add(side.scale(0.02)))), "core periphery " + direction);
        }
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void focusTestsTheBoxAtItsNearestAxialSlice(GameTestHelper h) {
        LaserSegment segment = beam(new Vec3(1, 0, 0), true);
        // The first box's nearest slice is at x = 1, where the focus is still wider than 1.2. The
        // second box's nearest slice is at x = 2, where the focus is already narrower.
        h.assertTrue(segment.intersects(new net.minecraft.world.phys.AABB(1.0, 1.2, 0.0, 2.0, 1.4, 0.1)),
                "nearest overlapping axial slice remains wide enough");
        h.assertTrue(!segment.intersects(new net.minecraft.world.phys.AABB(2.0, 1.2, 0.0, 3.0, 1.4, 0.1)),
                "later overlapping axial slices contract beyond the box");
        // A fourteen-block focus stays at its 0.018 core past seven blocks, so 0.1 off axis misses.
        h.assertTrue(!new LaserSegment(Vec3.ZERO, new Vec3(14, 0, 0), 100_000L, true, false)
                .intersects(new net.minecraft.world.phys.AABB(8.0, 0.1, 0.0, 9.0, 0.2, 0.1)), "no wider past the focus");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void blockedFocusKeepsItsPartialTaperInsteadOfCollapsingAtTheObstruction(GameTestHelper h) {
        LaserSegment segment = new LaserSegment(Vec3.ZERO, new Vec3(2, 0, 0), 100_000L, true, false);
        // The radius is consistent with a linear taper from 1.5 to 0.018 over seven blocks, cut
        // off at x = 2: 1.5 − 1.482 × 2/7 ≈ 1.07657. A point 0.9 off axis therefore still hits.
        h.assertTrue(segment.intersects(point(new Vec3(2, 0.9, 0))), "truncated focus keeps width at the blocked slice");
        h.assertTrue(Math.abs(segment.endRadius() - 1.0765714285714285) < 1e-12,
                "truncated visual radius follows full seven-block taper");
        h.succeed();
    }

    @GameTest(template = "laser_empty")
    public static void sharedRenderBoundsContainTheWideEntranceAndOrdinaryBeam(GameTestHelper h) {
        for (boolean focused : new boolean[]{false, true}) {
            LaserSegment segment = beam(new Vec3(1, 0, 0), focused);
            // Both kinds must have bounds reaching 1.49 off axis in y and in z just past the
            // start, which covers the full 1.5 entrance radius.
            h.assertTrue(segment.bounds().contains(new Vec3(0.01, 1.49, 0.0)), "render bounds include full beam entrance height");
            h.assertTrue(segment.bounds().contains(new Vec3(0.01, 0.0, 1.49)), "render bounds include full beam entrance width");
        }
        h.succeed();
    }
    @GameTest(template = "laser_empty")
    public static void particleSegmentsRemainHarmlessEvenWhenTheirBoundsCrossAnEntity(GameTestHelper h) {
        // The fifth argument marks a particle segment. Even a box that fully encloses it must not
        // register a hit.
        LaserSegment segment = new LaserSegment(Vec3.ZERO, new Vec3(3, 0, 0), 100_000L, false, true);
        h.assertTrue(!segment.intersects(new net.minecraft.world.phys.AABB(-1.0, -1.0, -1.0, 4.0, 1.0, 1.0)),
                "cosmetic particle segments have no damaging volume");
        h.succeed();
    }
}
