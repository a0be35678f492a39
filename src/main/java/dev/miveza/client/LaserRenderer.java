/*
 * Draws each formed laser machine once per frame: its skin mesh, kind-specific extras, stored and
 * flying particles, and beams. Three weak maps keyed by block entity cache the skin, the light
 * samples and the prepared meshes. Each cache is rebuilt only when its inputs change. render first
 * tests the body bounds and then the segment bounds against the frustum, and stops early when
 * nothing can be seen. skin must run before geometry, because geometry compares the skin's lists
 * by identity. A skin rebuild also drops the lighting cache, and surfaceLighting then rebuilds it
 * in the same frame. Segment loops stop after MAX_SEGMENTS and skip segments that fail valid.
 */
package dev.miveza.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.miveza.ModContent;
import dev.miveza.core.DeflectorCrystalMesh;
import dev.miveza.core.DeflectorShellMesh;
import dev.miveza.core.EmitterReactorMesh;
import dev.miveza.core.GateMatrixMesh;
import dev.miveza.core.IndustrialMachineMesh;
import dev.miveza.core.ParticleFlightVisuals;
import dev.miveza.core.ReceiverParticleVisuals;
import dev.miveza.core.ReceiverPedestalMesh;
import dev.miveza.core.ReceiverPortMesh;
import dev.miveza.core.ReceiverShellMesh;
import dev.miveza.core.WorkstationRenderLighting;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlockEntity;
import dev.miveza.laser.LaserSegment;
import dev.miveza.laser.LaserStructureGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renders formed laser machines: their skins, particles and beams. */
public final class LaserRenderer implements BlockEntityRenderer<LaserMachineBlockEntity> {
    /**
     * Facet count used by tube; each facet spans 360 / 12 = 30 degrees of the ring.
     */
    private static final int SIDES = 12;
    /** Most segments checked or drawn per machine. */
    private static final int MAX_SEGMENTS = 128;
    private final BlockEntityRendererProvider.Context context;
    /**
     * A WeakHashMap holds its keys weakly, so a cache entry can be dropped once its block entity
     * is no longer referenced elsewhere.
     */
    private final Map<LaserMachineBlockEntity, Skin> skins = new WeakHashMap<>();
    private final Map<LaserMachineBlockEntity, Lighting> lighting = new WeakHashMap<>();
    private final Map<LaserMachineBlockEntity, Geometry> geometry = new WeakHashMap<>();
    /**
     * Built once in machine-local coordinates and shared by every deflector; machineSkin
     * translates and rotates the pose before drawing it.
     */
    private final PreparedMachineMesh crystal =
            PreparedMachineMesh.surfaces(DeflectorCrystalMesh.surfaces());
    /**
     * Holds one clock per emitter so that launch timing carries over between frames.
     */
    private final Map<LaserMachineBlockEntity, ParticleFlightVisuals.Clock> flights = new WeakHashMap<>();

    /** Machine-local frame of right, up and forward axes. */
    private record Basis(Vec3 right, Vec3 up, Vec3 forward) {
        /**
         * Maps local coordinates to a world-space offset along the three axes. For example, with
         * the identity frame, apply(1, 0, 2) gives (1, 0, 2).
         */
        Vec3 apply(double x, double y, double z) {
            return right.scale(x).add(up.scale(y)).add(forward.scale(z));
        }

        /**
         * Projects a world offset onto each axis. This inverts apply only when the three axes are
         * unit length and mutually perpendicular, as in the identity frame.
         */
        Vec3 local(Vec3 world) {
            return new Vec3(world.dot(right), world.dot(up), world.dot(forward));
        }
    }

    /** Cached skin mesh for one facing, layout, deflector shape and set of openings. */
    private record Skin(Direction facing, boolean pedestal, int deflectorShape, long tick,
                        List<BlockPos> openings, List<IndustrialMachineMesh.Surface> mesh,
                        List<ReceiverShellMesh.Quad> glass) {}
    /** Cached surface light samples for one machine center and frame. */
    private record Lighting(BlockPos center, Basis basis, PreparedSurfaceLighting samples) {}
    /** Meshes prepared for one skin, center and frame. */
    private record Geometry(List<IndustrialMachineMesh.Surface> source, List<ReceiverShellMesh.Quad> glass,
                            Vec3 center, Basis basis, PreparedMachineMesh body, PreparedMachineMesh panes,
                            PreparedMachineMesh screen, PreparedMachineMesh core) {}

    public LaserRenderer(BlockEntityRendererProvider.Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldRenderOffScreen(LaserMachineBlockEntity machine) {
        // Formed machines extend well past their own block, so they keep rendering when that block
        // is off screen.
        return machine.formed();
    }

    public int getViewDistance() {
        // Matches the 128-block length cap that valid puts on a segment.
        return 128;
    }

    @Override
    public AABB getRenderBoundingBox(LaserMachineBlockEntity machine) {
        // Starts from the body box and grows it to cover every valid segment among the first
        // MAX_SEGMENTS, so beams far from the body still count as on screen.
        AABB box = bodyBounds(machine);
        int visited = 0;
        for (LaserSegment segment : machine.segments()) {
            // The post-increment counts the segment before testing it, so the 129th segment ends
            // the loop.
            if (visited++ >= MAX_SEGMENTS) break;
            if (valid(segment)) box = box.minmax(segment.bounds());
        }
        return box;
    }

    /** Conservatively includes the spherical renderer plus a receiver's decorative plinth. */
    private static AABB bodyBounds(LaserMachineBlockEntity machine) {
        // An unformed machine covers only its own block.
        AABB box = new AABB(machine.getBlockPos());
        if (!machine.formed()) return box;
        Vec3 center = Vec3.atCenterOf(machine.center());
        // Half-size of the cube around the center: 3.0 for a core, 3.75 for an emitter, and 4.3
        // for every other kind, which gives a cube 8.6 blocks wide.
        double inflate = machine.kind() == LaserKind.CORE ? 3.0
                : machine.kind() == LaserKind.EMITTER ? 3.75 : 4.3;
        box = box.minmax(new AABB(center, center).inflate(inflate));
        if (machine.kind() == LaserKind.RECEIVER && machine.receiverPedestalLayout()) {
            Basis basis = basis(machine);
            // Adds the eight corners of the plinth box in the machine frame: x and z at ±3.6, and
            // y at -5.6 below or -3.4 above. With the identity frame, one corner is center + (3.6,
            // -5.6, 3.6).
            for (int x : new int[] {-1, 1})
                for (int y : new int[] {-1, 1})
                    for (int z : new int[] {-1, 1}) {
                        Vec3 corner = center.add(basis.apply(x * 3.6,
                                y < 0 ? -5.6 : -3.4, z * 3.6));
                        box = box.minmax(new AABB(corner, corner));
                    }
        }
        return box;
    }

    @Override
    public void render(LaserMachineBlockEntity machine, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight, int overlay) {
        // Nothing is drawn without a level or before the structure is formed.
        if (machine.getLevel() == null || !machine.formed()) return;
        boolean bodyVisible = ClientRenderVisibility.visible(bodyBounds(machine));
        // The machine counts as active while its activeUntil tick is still ahead of the current
        // game time.
        boolean active = machine.activeUntil() > machine.getLevel().getGameTime();
        if (!bodyVisible) {
            // An inactive machine draws no beams, so a hidden body leaves nothing to draw.
            if (!active) return;
            // If every renderable beam is also outside Minecraft's frustum, avoid all visual work.
            boolean beamVisible = false;
            int visited = 0;
            for (LaserSegment segment : machine.segments()) {
                if (visited++ >= MAX_SEGMENTS) break;
                if (valid(segment) && ClientRenderVisibility.visible(segment.bounds())) {
                    beamVisible = true;
                    break;
                }
            }
            if (!beamVisible) return;
        }
        // Adding the partial tick to the game time lets animations move smoothly between ticks.
        double time = machine.getLevel().getGameTime() + partialTick;
        Vec3 origin = Vec3.atLowerCornerOf(machine.getBlockPos());
        // The pose is positioned at the block's lower corner, so positions are made relative to
        // it. A block at (10, 64, 10) with its center cell at (12, 65, 10) gives a center of (2.5,
        // 1.5, 0.5).
        Vec3 center = Vec3.atCenterOf(machine.center()).subtract(origin);
        if (bodyVisible) {
            Basis basis = basis(machine);
            // When the skin is hidden, geometry receives null and prepares empty body and glass
            // meshes. The core attachments are still prepared for a core.
            Skin skin = machine.receiverSkinVisible() ? skin(machine, basis) : null;
            // Must follow skin, because a rebuilt skin hands over new list objects and geometry
            // compares them by identity.
            Geometry prepared = geometry(machine, skin, center, basis);
            ToIntFunction<ReceiverShellMesh.Quad> faceLight =
                    surfaceLighting(machine, packedLight);
            if (skin != null) machineSkin(machine, prepared, center, pose, buffers, faceLight);
            if (machine.kind() == LaserKind.CORE) {
                // The core attachments are drawn whenever a core's body is visible, even when its
                // skin is hidden. The energy effect is added only while the core is active.
                VertexConsumer fissionLayer =
                        buffers.getBuffer(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS));
                prepared.core.draw(pose.last(), fissionLayer, fissionLayer, atlas(), faceLight);
                if (active) {
                    LaserEnergyEffects.core(context, center, time, machine.collapseStartTick(), pose, buffers);
                }
            }
        }
        VertexConsumer ribbon = buffers.getBuffer(RenderType.lightning());
        Matrix4f matrix = pose.last().pose();

        // Stored receiver particles are shown even when the machine is inactive, but only while
        // the body is visible.
        if (machine.kind() == LaserKind.RECEIVER && bodyVisible) {
            containment(matrix, ribbon, center, time, machine.particles().stored(),
                    machine.particles().capacity());
        }
        // Emitters keep a per-machine clock of particle launches across frames.
        ParticleFlightVisuals.Clock flightClock = null;
        // The clock is fed before the inactive return below, so it keeps seeing launch ticks on
        // frames where no flights are drawn. It takes the launch tick of each particle segment,
        // among the first MAX_SEGMENTS, that carries particles.
        if (machine.kind() == LaserKind.EMITTER) {
            flightClock = flights.computeIfAbsent(machine, ignored -> new ParticleFlightVisuals.Clock());
            flightClock.beginFrame(time, machine.segments().stream()
                    .limit(MAX_SEGMENTS)
                    .filter(segment -> segment.particle() && segment.particleCount() > 0L)
                    .mapToLong(LaserSegment::launchTick)
                    .toArray());
        }
        // Every step below draws output from an active machine.
        if (!active) return;
        // A burst machine's effect also needs a positive last power and a visible body.
        if (machine.kind() == LaserKind.BURST && machine.lastPower() > 0L && bodyVisible) {
            Basis basis = basis(machine);
            LaserEnergyEffects.burst(matrix, ribbon, center, basis.right, basis.up, basis.forward, time,
                    machine.getBlockPos().asLong());
        }

        // The energy sprite is looked up once per frame and reused for every beam segment.
        TextureAtlasSprite energySprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ModContent.id("block/laser_energy_flow"));
        VertexConsumer beam = buffers.getBuffer(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, true));
        int visited = 0;
        for (LaserSegment segment : machine.segments()) {
            if (visited++ >= MAX_SEGMENTS) break;
            // Each segment is culled on its own, so a partly visible machine draws only the beams
            // that are on screen.
            if (!valid(segment) || !ClientRenderVisibility.visible(segment.bounds())) continue;
            Vec3 start = segment.start().subtract(origin);
            Vec3 end = segment.end().subtract(origin);
            if (segment.particle()) {
                // Emitters count visible particles through their own clock. Other kinds use the
                // stateless count, which depends only on the launch tick and the time.
                int count = flightClock == null
                        ? ParticleFlightVisuals.visibleCount(segment.particleCount(), segment.launchTick(), time)
                        : flightClock.visibleCount(segment.particleCount(), segment.launchTick(), time);
                double phase = ParticleFlightVisuals.progress(segment.launchTick(), time);
                Vec3 direction = end.subtract(start).normalize();
                // Crossing with world up gives a perpendicular direction. For nearly vertical
                // segments (|y| ≥ 0.9), the x axis is used instead, because the cross product with
                // up would be close to zero there.
                Vec3 right = direction.cross(Math.abs(direction.y) < 0.9
                        ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                Vec3 up = direction.cross(right).normalize();
                // The loop switches between the lightning and beacon-beam buffers, so each segment
                // requests the one it needs again.
                ribbon = buffers.getBuffer(RenderType.lightning());
                for (int index = 0; index < count; index++) {
                    // A single particle stays on the segment's axis. Otherwise the square-root
                    // term spreads the particles evenly over a disc. The sine factor narrows the
                    // spread to zero at both ends and widens it to 0.14 at mid-flight. Example:
                    // count 4, index 0, phase 0.5 gives 0.14 × √0.125 ≈ 0.049.
                    double radius = count == 1 ? 0.0
                            : 0.14 * Math.sqrt((index + 0.5) / count) * Math.sin(phase * Math.PI);
                    // Each particle turns about 137.5 degrees past the one before it, so the
                    // points fan out around the axis instead of forming a line.
                    double angle = index * 2.399963229728653;
                    Vec3 point = start.lerp(end, phase)
                            .add(right.scale(radius * Math.cos(angle)))
                            .add(up.scale(radius * Math.sin(angle)));
                    spark(matrix, ribbon, point, 0.035, 1.0F, 0.85F, 0.96F, 0.92F);
                }
                continue;
            }
            // Each beam is drawn twice. The outer pass uses the full radii at alpha 0.38. The core
            // pass uses 0.375 of the radii at alpha 0.9, so a 0.4 radius gives a 0.15 core.
            double startRadius = segment.startRadius();
            double endRadius = segment.endRadius();
            beam = buffers.getBuffer(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, true));
            LaserEnergyEffects.beam(pose.last(), beam, energySprite, start, end, startRadius, endRadius, 0.38F);
            LaserEnergyEffects.beam(pose.last(), beam, energySprite, start, end,
                    startRadius * 0.375, endRadius * 0.375, 0.9F);
        }
    }

    /** Rejects segments with non-finite ends, zero length or a length above 128 blocks. */
    private static boolean valid(LaserSegment segment) {
        Vec3 start = segment.start();
        Vec3 end = segment.end();
        // Squared distances are compared. Above 0.0001 means longer than 0.01 blocks, and at most
        // 16,384 means no longer than 128 blocks.
        return finite(start) && finite(end) && start.distanceToSqr(end) > 0.0001
                && start.distanceToSqr(end) <= 16_384.0;
    }

    /**
     * The sprite is looked up in the block atlas on each call.
     */
    private static TextureAtlasSprite atlas() {
        return Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ModContent.id("block/laser_pixel_atlas"));
    }

    private static Basis basis(LaserMachineBlockEntity machine) {
        // Deflectors always use the world-aligned frame, whatever their facing.
        if (machine.kind() == LaserKind.DEFLECTOR) {
            return new Basis(new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
        }
        // Forward is the opposite of the visual facing, and right is up × forward. For forward (0,
        // 0, 1) and up (0, 1, 0), right comes out as (1, 0, 0).
        Direction forward = machine.receiverVisualFacing().getOpposite();
        Vec3 f = Vec3.atLowerCornerOf(forward.getNormal());
        Vec3 up = Vec3.atLowerCornerOf(LaserStructureGeometry.basisUp(forward).getNormal());
        return new Basis(up.cross(f), up, f);
    }

    private ToIntFunction<ReceiverShellMesh.Quad> surfaceLighting(
            LaserMachineBlockEntity machine, int fallback) {
        Basis basis = basis(machine);
        BlockPos center = machine.center();
        Lighting cached = lighting.get(machine);
        // Vec3 and BlockPos compare by value, so moving the center or turning the frame rebuilds
        // the samples. skin also removes this entry whenever it builds a new mesh.
        if (cached == null || !cached.center.equals(center) || !cached.basis.equals(basis)) {
            Vec3 origin = center.getCenter();
            // Turns a machine-local sample point into a world position: center + right·x + up·y +
            // forward·z. This is the same mapping as Basis.apply, offset by the block center.
            PreparedSurfaceLighting samples = new PreparedSurfaceLighting(point ->
                new WorkstationRenderLighting.Point(
                    origin.x + basis.right.x * point.x() + basis.up.x * point.y()
                        + basis.forward.x * point.z(),
                    origin.y + basis.right.y * point.x() + basis.up.y * point.y()
                        + basis.forward.y * point.z(),
                    origin.z + basis.right.z * point.x() + basis.up.z * point.y()
                        + basis.forward.z * point.z())
            , true);
            cached = new Lighting(center, basis, samples);
            lighting.put(machine, cached);
        }
        // Called once per frame to produce the per-face light function. The block's packed light
        // is passed as the fallback.
        return cached.samples.beginFrame(machine.getLevel(), fallback);
    }

    private Geometry geometry(LaserMachineBlockEntity machine, Skin skin, Vec3 center, Basis basis) {
        List<IndustrialMachineMesh.Surface> source =
                skin == null ? List.of() : skin.mesh;
        List<ReceiverShellMesh.Quad> glass = skin == null ? List.of() : skin.glass;
        Geometry cached = geometry.get(machine);
        // The lists are compared by reference. skin hands back the same list objects while nothing
        // changed, so a rebuilt skin always forces new meshes here. Center and frame are compared
        // by value.
        if (cached == null || cached.source != source || cached.glass != glass
                || !cached.center.equals(center) || !cached.basis.equals(basis)) {
            // All four meshes are prepared in the machine frame around the center. The screen is
            // prepared for every kind but drawn only for receivers on a pedestal. Attachments are
            // non-empty only for a core.
            cached = new Geometry(source, glass, center, basis,
                    PreparedMachineMesh.surfaces(source, center, basis.right, basis.up, basis.forward),
                    PreparedMachineMesh.panes(glass, center, basis.right, basis.up, basis.forward,
                            66.5F, 2.5F, 11, 11),
                    PreparedMachineMesh.panes(List.of(ReceiverPedestalMesh.screen()), center, basis.right, basis.up, basis.forward,
                            0, 0, 128, 128),
                    PreparedMachineMesh.surfaces(machine.kind() == LaserKind.CORE
                            ? IndustrialMachineMesh.coreAttachments() : List.of(), center, basis.right, basis.up,
                            basis.forward));
            geometry.put(machine, cached);
        }
        return cached;
    }

    /** Draws the machine body, the spinning deflector crystal and the receiver glass and screen. */
    private void machineSkin(LaserMachineBlockEntity machine, Geometry prepared, Vec3 center, PoseStack pose,
                             MultiBufferSource buffers,
                             ToIntFunction<ReceiverShellMesh.Quad> faceLight) {
        TextureAtlasSprite sprite = atlas();
        VertexConsumer porcelain = buffers.getBuffer(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS));
        // The non-translucent beacon-beam layer carries the glowing parts of the body, the crystal
        // and the screen.
        VertexConsumer bloom = buffers.getBuffer(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, false));
        prepared.body.draw(pose.last(), porcelain, bloom, sprite, faceLight);
        if (machine.kind() == LaserKind.DEFLECTOR) {
            pose.pushPose();
            pose.translate(center.x, center.y, center.z);
            // Turns 0.05 degrees per game tick, so one full turn takes 7200 ticks and the modulo
            // wraps the angle at 360. It ignores the partial tick, so the crystal steps once per
            // tick.
            pose.mulPose(Axis.YP.rotationDegrees((float) ((machine.getLevel().getGameTime() % 7200L) * 0.05)));
            // Packed light 0x00F000F0 sets block and sky light to full, so the crystal looks
            // self-lit.
            crystal.draw(pose.last(), bloom, bloom, sprite, corner -> 0x00F000F0);
            pose.popPose();
        }
        if (machine.kind() == LaserKind.RECEIVER) {
            // Glass needs the translucent entity layer so that the particles inside show through.
            VertexConsumer particleGlass = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
            prepared.panes.draw(pose.last(), particleGlass, particleGlass, sprite, faceLight);
            if (machine.receiverPedestalLayout()) {
                TextureAtlasSprite display = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                        .apply(ModContent.id("block/simulation_controller_ecg"));
                // The bloom buffer is requested again because a translucent buffer was requested
                // after it.
                bloom = buffers.getBuffer(RenderType.beaconBeam(InventoryMenu.BLOCK_ATLAS, false));
                prepared.screen.draw(pose.last(), bloom, bloom, display, corner -> 0x00F000F0);
            }
        }
    }

    /** Builds the skin mesh with open structure cells cut out; reuses the last mesh while nothing changed. */
    private Skin skin(LaserMachineBlockEntity machine, Basis basis) {
        // Within one game tick, a matching cache is returned without scanning the structure.
        // Openings are therefore rechecked at most once per tick.
        long tick = machine.getLevel().getGameTime();
        Direction facing = machine.receiverVisualFacing();
        boolean pedestal = machine.receiverPedestalLayout();
        int deflectorShape = machine.deflectorShapeVersion();
        Skin cached = skins.get(machine);
        if (cached != null && cached.tick == tick && cached.facing == facing
                && cached.pedestal == pedestal && cached.deflectorShape == deflectorShape) return cached;
        // Open cells are the template cells that are not air, frame or glass, plus frame cells
        // whose frame block is absent from the world. Keys are offsets from the block entity's
        // position.
        ArrayList<BlockPos> openings = new ArrayList<>();
        for (Map.Entry<BlockPos, LaserStructureGeometry.Part> part
                : machine.structureTemplate().entrySet()) {
            // Deflector ports stay covered by the shell.
            if (machine.kind() == LaserKind.DEFLECTOR
                    && part.getValue() == LaserStructureGeometry.Part.PORT) continue;
            if (part.getValue() != LaserStructureGeometry.Part.AIR
                    && part.getValue() != LaserStructureGeometry.Part.FRAME
                    && part.getValue() != LaserStructureGeometry.Part.GLASS) openings.add(part.getKey());
            else if (part.getValue() == LaserStructureGeometry.Part.FRAME) {
                // A frame cell counts as open when its frame block is missing.
                BlockPos position = machine.getBlockPos().offset(part.getKey());
                // This reads the live world, so breaking a frame block opens its cell on the next
                // tick's scan.
                if (machine.getLevel().getBlockState(position).getBlock() != LaserContent.FRAME.get())
                    openings.add(part.getKey());
            }
        }
        // With the same state and openings, the old mesh and glass lists are kept and only the
        // tick is updated. This keeps geometry's identity check matching and leaves the lighting
        // cache in place.
        if (cached != null && cached.facing == facing
                && cached.pedestal == pedestal
                && cached.deflectorShape == deflectorShape && cached.openings.equals(openings)) {
            Skin next = new Skin(facing, pedestal, deflectorShape, tick,
                    cached.openings, cached.mesh, cached.glass);
            skins.put(machine, next);
            return next;
        }
        ArrayList<IndustrialMachineMesh.Surface> result = new ArrayList<>();
        List<ReceiverShellMesh.Quad> panes = List.of();
        // The center's offset from this block. Subtracting it from a template key and projecting
        // the result gives that cell's coordinates in the machine frame, relative to the center.
        Vec3 centerOffset = Vec3.atLowerCornerOf(machine.center().subtract(machine.getBlockPos()));
        if (machine.kind() == LaserKind.RECEIVER) {
            // One armoured ring of radius 3.3 around each of the three local axes.
            for (int axis = 0; axis < 3; axis++) result.addAll(IndustrialMachineMesh.armouredRing(axis, 3.3));
            ArrayList<IndustrialMachineMesh.Surface> localGlass = new ArrayList<>();
            for (ReceiverShellMesh.Quad quad : ReceiverShellMesh.glass()) {
                // The glass quads are wrapped as surfaces so that withoutCell can cut them the
                // same way it cuts the shell.
                localGlass.add(new IndustrialMachineMesh.Surface(quad, 4, false));
            }
            for (BlockPos opening : openings) {
                Vec3 local = basis.local(
                        Vec3.atLowerCornerOf(opening).subtract(centerOffset));
                // Each opening removes its cell from both the shell and the glass.
                result = new ArrayList<>(IndustrialMachineMesh.withoutCell(result, local.x, local.y, local.z));
                localGlass = new ArrayList<>(IndustrialMachineMesh.withoutCell(
                        localGlass, local.x, local.y, local.z));
            }
            for (Map.Entry<BlockPos, LaserStructureGeometry.Part> part
                    : machine.structureTemplate().entrySet()) {
                if (part.getValue() == LaserStructureGeometry.Part.PORT) {
                    Vec3 local = basis.local(
                        Vec3.atLowerCornerOf(part.getKey()).subtract(centerOffset));
                    // A port's axis is the first local coordinate, in x, y, z order, whose size
                    // exceeds 2.5. Its sign gives the side. Example: local (0, -3, 0) gives axis 1
                    // with sign -1.
                    int axis = Math.abs(local.x) > 2.5 ? 0
                            : Math.abs(local.y) > 2.5 ? 1 : 2;
                    int sign = (axis == 0 ? local.x : axis == 1 ? local.y : local.z) > 0
                            ? 1 : -1;
                    result.addAll(ReceiverPortMesh.surfaces(axis, sign));
                    for (ReceiverShellMesh.Quad lens : ReceiverPortMesh.glass(axis, sign))
                        localGlass.add(new IndustrialMachineMesh.Surface(lens, 4, false));
                }
            }
            // Extracted after the cutting and after the port lenses are added, so the panes
            // include both.
            panes = localGlass.stream().map(IndustrialMachineMesh.Surface::quad).toList();
            if (pedestal) {
                List<IndustrialMachineMesh.Surface> plinth = ReceiverPedestalMesh.surfaces();
                for (BlockPos opening : openings) {
                    // The block entity's own cell is never cut from the plinth.
                    if (opening.equals(BlockPos.ZERO)) continue;
                    Vec3 local = basis.local(Vec3.atLowerCornerOf(opening).subtract(centerOffset));
                    // Only openings at local y ≤ -3.5, below the body, cut into the plinth.
                    if (local.y <= -3.5) {
                        plinth = IndustrialMachineMesh.withoutCell(plinth, local.x, local.y, local.z);
                    }
                }
                result.addAll(plinth);
            }
        } else if (machine.kind() == LaserKind.CONSTRAINT || machine.kind() == LaserKind.ENHANCEMENT
                || machine.kind() == LaserKind.BURST || machine.kind() == LaserKind.FOCUS) {
            // These four kinds share one ring of radius 3.05 around the forward axis. Constraint
            // and focus machines add the outer gate matrix, with the focus variant chosen by the
            // flag.
            result.addAll(IndustrialMachineMesh.armouredRing(2, 3.05));
            if (machine.kind() == LaserKind.CONSTRAINT || machine.kind() == LaserKind.FOCUS) {
                result.addAll(GateMatrixMesh.outer(machine.kind() == LaserKind.FOCUS));
            }
            for (BlockPos opening : openings) {
                Vec3 local = basis.local(
                        Vec3.atLowerCornerOf(opening).subtract(centerOffset));
                result = new ArrayList<>(IndustrialMachineMesh.withoutCell(
                        result, local.x, local.y, local.z));
            }
        } else if (machine.kind() == LaserKind.EMITTER) {
            result.addAll(EmitterReactorMesh.surfaces());
            for (BlockPos opening : openings) {
                Vec3 local = basis.local(Vec3.atLowerCornerOf(opening).subtract(centerOffset));
                // Openings on the forward axis, at or in front of the center, are left uncut.
                if (Math.abs(local.x) < 0.01 && Math.abs(local.y) < 0.01 && local.z >= 0) continue;
                result = new ArrayList<>(IndustrialMachineMesh.withoutCell(result, local.x, local.y, local.z));
            }
        } else if (machine.kind() == LaserKind.DEFLECTOR) {
            // Shape versions of 2 or above select the alternative shell.
            result.addAll(DeflectorShellMesh.surfaces(machine.deflectorShapeVersion() >= 2));
            for (BlockPos opening : openings) {
                Vec3 local = basis.local(Vec3.atLowerCornerOf(opening).subtract(centerOffset));
                result = new ArrayList<>(IndustrialMachineMesh.withoutCell(
                        result, local.x, local.y, local.z));
            }
        }
        // Openings and surfaces are stored as unmodifiable copies, so later frames compare against
        // a fixed snapshot.
        Skin next = new Skin(facing, pedestal, deflectorShape, tick, List.copyOf(openings), List.copyOf(result), panes);
        skins.put(machine, next);
        // A new mesh drops the cached light samples, and surfaceLighting rebuilds them within the
        // same render call.
        lighting.remove(machine);
        return next;
    }

    private static boolean finite(Vec3 point) {
        return Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z);
    }

    /** Draws the stored particles moving inside the receiver, each with a two-part trail. */
    private static void containment(Matrix4f matrix, VertexConsumer vertices, Vec3 center,
                                    double time, long stored, long capacity) {
        // The number drawn is derived from the stored amount and the capacity.
        int particles = ReceiverParticleVisuals.count(stored, capacity);
        for (int index = 0; index < particles; index++) {
            Vec3 point = particlePoint(index, time, center);
            // The trail samples the same particle's path 1.5 and 3 ticks earlier. The newer
            // section is thicker and more opaque than the older one.
            Vec3 previous = particlePoint(index, time - 1.5, center);
            Vec3 older = particlePoint(index, time - 3.0, center);
            spark(matrix, vertices, point, 0.027, 1.0F, 0.93F, 0.98F, 1F);
            particleRibbon(matrix, vertices, previous, point, 0.016F, 0.9F);
            particleRibbon(matrix, vertices, older, previous, 0.009F, 0.38F);
        }
    }

    private static Vec3 particlePoint(int index, double time, Vec3 center) {
        ReceiverParticleVisuals.Point p = ReceiverParticleVisuals.position(index, time);
        return center.add(p.x(), p.y(), p.z());
    }

    /** Draws each particle as three crossing double-sided quads. */
    private static void spark(Matrix4f matrix, VertexConsumer vertices, Vec3 point, double size,
                              float red, float green, float blue, float alpha) {
        // Three axis-aligned quads, each emitted twice with opposite winding so that both faces
        // show: 24 vertices per spark. Corner order in the plane is (-s, -s), (s, -s), (s, s),
        // (-s, s).
        for (int axis = 0; axis < 3; axis++) {
            for (int reverse = 0; reverse < 2; reverse++)
                for (int corner = 0; corner < 4; corner++) {
                    int index = reverse == 0 ? corner : 3 - corner;
                    double a = index == 0 || index == 3 ? -size : size;
                    double b = index < 2 ? -size : size;
                    Vec3 offset = axis == 0 ? new Vec3(0, a, b)
                            : axis == 1 ? new Vec3(a, 0, b) : new Vec3(a, b, 0);
                    Vec3 vertex = point.add(offset);
                    vertices.addVertex(matrix, (float) vertex.x, (float) vertex.y, (float) vertex.z)
                            .setColor(red, green, blue, alpha);
                }
        }
    }

    private static void particleRibbon(Matrix4f matrix, VertexConsumer vertices, Vec3 start,
                                       Vec3 end, float thickness, float alpha) {
        // Two quads stretched from start to end, one widened along world x and one along world y,
        // each emitted with both windings for 16 vertices. The width runs ±thickness along the
        // world axes, not perpendicular to the segment.
        for (int axis = 0; axis < 2; axis++)
            for (int reverse = 0; reverse < 2; reverse++)
                for (int corner = 0; corner < 4; corner++) {
                    int index = reverse == 0 ? corner : 3 - corner;
                    Vec3 vertex = index == 0 || index == 3 ? start : end;
                    double thicknessDirection = index < 2 ? -thickness : thickness;
                    vertex = vertex.add(axis == 0 ? thicknessDirection : 0,
                            axis == 1 ? thicknessDirection : 0, 0);
                    vertices.addVertex(matrix, (float) vertex.x, (float) vertex.y, (float) vertex.z)
                            .setColor(1.0F, 0.55F, 0.78F, alpha);
                }
    }

    private static void tube(Matrix4f matrix, VertexConsumer vertices, Vec3 start, Vec3 end,
                             double startRadius, double endRadius, float red, float green,
                             float blue, float alpha) {
        // Uses the same perpendicular frame as the particle spread in render.
        Vec3 direction = end.subtract(start).normalize();
        Vec3 right = direction.cross(Math.abs(direction.y) < 0.9
                ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        Vec3 up = direction.cross(right).normalize();
        // Each of the 12 facets joins two neighbouring angles 30 degrees apart. Its radius runs
        // from startRadius at the start to endRadius at the end, and it is emitted with both
        // windings.
        for (int side = 0; side < SIDES; side++) {
            double firstAngle = Math.PI * 2 * side / SIDES;
            double secondAngle = Math.PI * 2 * (side + 1) / SIDES;
            Vec3 first = right.scale(Math.cos(firstAngle)).add(up.scale(Math.sin(firstAngle)));
            Vec3 second = right.scale(Math.cos(secondAngle)).add(up.scale(Math.sin(secondAngle)));
            Vec3[] quad = {start.add(first.scale(startRadius)), end.add(first.scale(endRadius)),
                    end.add(second.scale(endRadius)), start.add(second.scale(startRadius))};
            for (int reverse = 0; reverse < 2; reverse++)
                for (int index = 0; index < 4; index++) {
                    Vec3 vertex = quad[reverse == 0 ? index : 3 - index];
                    vertices.addVertex(matrix, (float) vertex.x, (float) vertex.y, (float) vertex.z)
                            .setColor(red, green, blue, alpha);
                }
        }
    }
}
