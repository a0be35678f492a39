/*
 * Builds and validates the cube-shaped simulation multiblock around a controller, with 3 to 7
 * blocks per side. previewTemplate draws a fixed layout without reading the world. plan walks the
 * live cube and decides cell by cell what block each position must end up as, keeping existing
 * blocks that already fit their role. build checks the player and controller, calls plan, and
 * hands the plan to AutomaticConstruction.build with the controller's grid when its node is
 * active. It then asks the controller to check the structure. The plan carries an availability
 * check that reruns the controller and ownership tests, so the world can be rechecked after
 * planning.
 */
package dev.miveza.multiblock;

import dev.miveza.ModContent;
import dev.miveza.construction.AutomaticConstruction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SimulationAutoConstruction {
    /**
     * Block tags whose members are kept as they are instead of being replaced, frames on edges and
     * faces and glass on the side faces.
     */
    private static final TagKey<Block> FRAMES = TagKey.create(Registries.BLOCK, ModContent.id("simulation_frames"));
    private static final TagKey<Block> GLASS = TagKey.create(Registries.BLOCK, ModContent.id("simulation_glass"));
    /**
     * Blocks from other mods, looked up by registry id: the glass fills side faces, and the
     * interface may replace one bottom edge frame.
     */
    private static final ResourceLocation VIBRANT_GLASS = ResourceLocation.parse("ae2:quartz_vibrant_glass");
    private static final ResourceLocation INTERFACE = ResourceLocation.parse("ae2lt:overloaded_interface");

    private SimulationAutoConstruction() {}

    /**
     * Returns the lowest corner so the controller sits in the bottom layer, on the face it looks
     * out of, at index middle along that face. Example: size 5 facing NORTH gives middle 2 and min
     * = controller + (-2,0,0), so the cube spans x-2..x+2 and z..z+4, extending south behind the
     * controller. For even sizes the controller takes the lower of the two middle positions. UP or
     * DOWN throw.
     */
    public static BlockPos previewMin(final BlockPos controller, final Direction facing, final int size) {
        if (size < 3 || size > 7) throw new IllegalArgumentException("size");
        final int middle = (size - 1) / 2;
        return switch (facing) {
            case NORTH -> controller.offset(-middle, 0, 0);
            case SOUTH -> controller.offset(-middle, 0, 1 - size);
            case WEST -> controller.offset(0, 0, -middle);
            case EAST -> controller.offset(1 - size, 0, -middle);
            default -> throw new IllegalArgumentException("unavailable");
        };
    }

    /**
     * Builds a fixed picture of the finished cube without reading the world, in x, y, z insertion
     * order, and returns it as a read-only map.
     */
    public static Map<BlockPos, BlockState> previewTemplate(final BlockPos controller, final Direction facing, final int size) {
        final var min = previewMin(controller, facing, size);
        final BlockState frame = MultiblockContent.FRAME.get().defaultBlockState();
        final BlockState glass = BuiltInRegistries.BLOCK.get(VIBRANT_GLASS).defaultBlockState();
        final var cells = new LinkedHashMap<BlockPos, BlockState>();
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    final var pos = min.offset(x, y, z);
                    // Counts how many axes sit on the cube's boundary: 0 is interior, 1 a face
                    // cell, 2 an edge and 3 a corner.
                    int boundaries = (x == 0 || x == size - 1 ? 1 : 0)
                            + (y == 0 || y == size - 1 ? 1 : 0)
                            + (z == 0 || z == size - 1 ? 1 : 0);
                    // Order of tests matters: the controller cell wins, then edges, corners and
                    // the whole top layer become frame, then interior and the rest of the bottom
                    // layer stay air, leaving only the four side faces as glass. For size 3 each
                    // side face gets exactly one glass cell, at y = 1.
                    cells.put(pos, pos.equals(controller)
                            ? MultiblockContent.CONTROLLER.get().defaultBlockState()
                                    .setValue(SimulationControllerBlock.FACING, facing)
                            : boundaries >= 2 || y == size - 1
                            ? frame
                            : boundaries == 0 || y == 0
                            ? Blocks.AIR.defaultBlockState()
                            : glass);
                }
            }
        }
        return Collections.unmodifiableMap(cells);
    }

    /**
     * Reads the live world: facing comes from the controller's block state, and each cell keeps
     * its block when it already fits. Any broken rule throws IllegalArgumentException whose
     * message is the reason build reports.
     */
    public static AutomaticConstruction.Plan plan(final SimulationControllerBlockEntity host, final int size) {
        if (size < 3 || size > 7) throw new IllegalArgumentException("size");
        final var level = host.getLevel();
        // The host must still be the block entity stored at its own loaded position.
        if (level == null || host.isRemoved() || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host) {
            throw new IllegalArgumentException("unavailable");
        }
        var controllerState = level.getBlockState(host.getBlockPos());
        if (!controllerState.is(MultiblockContent.CONTROLLER.get())) {
            throw new IllegalArgumentException("unavailable");
        }
        var facing = controllerState.getValue(SimulationControllerBlock.FACING);
        var min = previewMin(host.getBlockPos(), facing, size);
        var cells = new LinkedHashMap<BlockPos, BlockState>();
        var frame = MultiblockContent.FRAME.get().defaultBlockState();
        var glass = BuiltInRegistries.BLOCK.get(VIBRANT_GLASS).defaultBlockState();
        // The registry lookup falls back to air when the block is absent, and a plan would then
        // clear every side face, so it is refused.
        if (glass.isAir()) throw new IllegalArgumentException("unavailable");
        // Counters enforce at most one overload, one smelting and one primordial module and one
        // interface per cube.
        int interfaces = 0;
        int overloads = 0;
        int smelting = 0;
        int primordial = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    final var pos = min.offset(x, y, z);
                    // Every cell must be loaded and free of another structure's claim before its
                    // role is decided.
                    if (!level.hasChunkAt(pos)) throw new IllegalArgumentException("unloaded");
                    if (owned(level, pos, host)) throw new IllegalArgumentException("owned");
                    var existing = level.getBlockState(pos);
                    int boundaries = (x == 0 || x == size - 1 ? 1 : 0)
                            + (y == 0 || y == size - 1 ? 1 : 0)
                            + (z == 0 || z == size - 1 ? 1 : 0);
                    final BlockState expected;
                    if (existing.is(MultiblockContent.CONTROLLER.get())) {
                        // A controller block anywhere but the host position means a second
                        // controller inside the cube.
                        if (!pos.equals(host.getBlockPos())) throw new IllegalArgumentException("controllers");
                        expected = existing;
                    } else if (boundaries == 1) {
                        // Top face cells keep an existing frame; anything else becomes the
                        // standard frame.
                        if (y == size - 1) {
                            expected = isFrame(existing) ? existing : frame;
                        } else if (y == 0) {
                            // Bottom face cells keep recognised module blocks, which are counted,
                            // and frame-tagged blocks; everything else is cleared to air.
                            final var module = MultiblockData.module(existing.getBlock());
                            if (module != null) {
                                // Short-circuiting increments only the counter of the matching
                                // kind, so a second overload or second smelting module fails with
                                // duplicates.
                                if (module == SimulationPartBlock.Kind.OVERLOAD && ++overloads > 1
                                        || module == SimulationPartBlock.Kind.SMELTING && ++smelting > 1) {
                                    throw new IllegalArgumentException("duplicates");
                                }
                                if (module == SimulationPartBlock.Kind.PRIMORDIAL && ++primordial > 1) {
                                    throw new IllegalArgumentException("primordial_duplicates");
                                }
                                // Checked after every module, so a primordial and a smelting
                                // module together fail on whichever of them the scan reaches
                                // second.
                                if (primordial > 0 && smelting > 0) {
                                    throw new IllegalArgumentException("primordial_smelting_conflict");
                                }
                                expected = existing;
                            } else {
                                expected = existing.is(FRAMES) ? existing : Blocks.AIR.defaultBlockState();
                            }
                        } else {
                            // A simulation glass block already here must be a member owned by this
                            // host. Otherwise tagged glass or the imported glass is kept and
                            // anything else is replaced by it.
                            if (existing.is(MultiblockContent.GLASS.get())) {
                                if (!(level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member)
                                        || !member.ownedBy(host)) {
                                    throw new IllegalArgumentException("owned");
                                }
                                expected = existing;
                            } else {
                                expected = existing.is(GLASS) || existing.is(glass.getBlock())
                                        ? existing
                                        : glass;
                            }
                        }
                    } else {
                        if (boundaries == 0) {
                            // Interior cells are cleared except the light at the cube center that
                            // already belongs to this host.
                            final boolean ownLight = pos.equals(SimulationLightBlockEntity.center(min, size))
                                    && existing.is(MultiblockContent.LIGHT.get())
                                    && level.getBlockEntity(pos) instanceof SimulationLightBlockEntity light
                                    && light.ownedBy(host);
                            expected = ownLight ? existing : Blocks.AIR.defaultBlockState();
                        } else if (BuiltInRegistries.BLOCK.getKey(existing.getBlock()).equals(INTERFACE)) {
                            if (y != 0 || boundaries != 2) {
                                throw new IllegalArgumentException("interface_position");
                            }
                            if (++interfaces > 1) {
                                throw new IllegalArgumentException("duplicates");
                            }
                            expected = existing;
                        } else {
                            // Every other edge or corner keeps an existing frame or becomes the
                            // standard frame.
                            expected = isFrame(existing) ? existing : frame;
                        }
                    }
                    cells.put(pos, expected);
                }
            }
        }
        // The identity and controller state captured here let the later availability check detect
        // a replaced controller or a changed facing.
        var identity = host.identity();
        return new AutomaticConstruction.Plan(cells, () -> available(host, identity, controllerState, cells));
    }

    /**
     * Returns a Result instead of throwing; reasons are the short keys used throughout this class.
     */
    public static AutomaticConstruction.Result build(
            final ServerPlayer player, final SimulationControllerBlockEntity host, final int size) {
        var level = host.getLevel();
        // Server side only, same level as the player, and the player within 8 blocks of the
        // controller center, hence the squared distance 64.
        if (level == null || level.isClientSide || host.isRemoved() || player.level() != level
                || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host
                || player.distanceToSqr(host.getBlockPos().getCenter()) > 64) {
            return failure("unavailable");
        }
        // An already formed structure counts as success with nothing placed.
        if (host.structure() != null) return new AutomaticConstruction.Result(true, 0, "already_formed", List.of());
        final AutomaticConstruction.Plan plan;
        try {
            plan = plan(host, size);
        } catch (final IllegalArgumentException invalid) {
            return failure(invalid.getMessage());
        }
        // The grid is passed only while the controller's node is active, and null otherwise.
        final var grid = host.getMainNode().isActive() ? host.getMainNode().getGrid() : null;
        var result = AutomaticConstruction.build(player, host, plan, grid);
        if (!result.successful()) return result;
        // Placement can succeed while formation still fails; the result then becomes a failure
        // that keeps the placed count.
        host.checkStructure();
        if (host.structure() == null) {
            return new AutomaticConstruction.Result(false, result.placed(), "formation_cancelled", List.of());
        }
        return result;
    }

    private static boolean isFrame(final BlockState state) {
        return state.is(MultiblockContent.FRAME.get()) || state.is(FRAMES);
    }

    /**
     * A cell is taken when the structure index reports it for another structure, or a member block
     * entity there has an owner other than this host. Members with no owner count as free.
     */
    private static boolean owned(final Level level, final BlockPos pos, final SimulationControllerBlockEntity host) {
        return SimulationStructureIndex.occupied(level, pos, host)
                || level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member
                && (member.owner() != null && !member.ownedBy(host));
    }

    /**
     * Availability check stored in the plan. The controller must be the same instance with the
     * same identity and exact block state, still unformed, and every planned cell loaded and
     * unclaimed by others.
     */
    private static boolean available(
            final SimulationControllerBlockEntity host, final UUID identity,
            final BlockState controllerState, final Map<BlockPos, BlockState> cells) {
        var level = host.getLevel();
        if (level == null || host.isRemoved() || !host.identity().equals(identity)
                || host.structure() != null || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host
                || !level.getBlockState(host.getBlockPos()).equals(controllerState)) {
            return false;
        }
        for (var pos : cells.keySet()) {
            if (level.hasChunkAt(pos) && !owned(level, pos, host)) continue;
            return false;
        }
        return true;
    }

    private static AutomaticConstruction.Result failure(final String reason) {
        return new AutomaticConstruction.Result(false, 0, reason, List.of());
    }
}
