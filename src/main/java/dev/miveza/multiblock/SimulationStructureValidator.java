/*
 * Checks whether the cube of edge size at min can form a chamber for one controller, and returns
 * either the structure it forms or the first error code met. validate wraps scan into a Result,
 * with valid set exactly when a structure came back. scan first makes sure the host is still live,
 * then visits every cell. It sorts each cell by how many cube faces it lies on, which tells
 * interior, side face, roof, floor and edge cells apart. Along the way it gathers the bound
 * members, the glass, the interface and the module counts. member, isFrame and owned decide which
 * cells are bound and which belong to another controller.
 */
package dev.miveza.multiblock;

import dev.miveza.ModContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Checks a chamber cube against the rules SimulationAutoConstruction plans by, with the same error
 * codes: frames on every edge and the roof, vibrant glass on the side faces, air, modules or
 * frames on the floor, air inside, one shell interface on a bottom edge at most.
 */
public final class SimulationStructureValidator {
    private static final TagKey<Block> FRAMES = TagKey.create(Registries.BLOCK, ModContent.id("simulation_frames"));
    private static final TagKey<Block> GLASS = TagKey.create(Registries.BLOCK, ModContent.id("simulation_glass"));
    private static final ResourceLocation VIBRANT_GLASS = ResourceLocation.parse("ae2:quartz_vibrant_glass");
    private static final ResourceLocation INTERFACE = ResourceLocation.parse("ae2lt:overloaded_interface");

    /** error is "" when valid. */
    public record Result(boolean valid, String error) {}

    /** A scan's outcome: the structure the cube forms, or the first error met. */
    record Scan(@Nullable SimulationStructure structure, String error) {}

    private SimulationStructureValidator() {}

    public static Result validate(SimulationControllerBlockEntity host, BlockPos min, int size) {
        Scan scan = scan(host, min, size);
        return new Result(scan.structure() != null, scan.error());
    }

    /** Reads the cube cell by cell in x, y, z order and stops at the first failing cell. */
    static Scan scan(SimulationControllerBlockEntity host, BlockPos min, int size) {
        Level level = host.getLevel();
        // Edges from 3 to 7 are accepted; anything else fails before the level is read.
        if (size < 3 || size > 7) return failed("size");
        // The host must still be loaded, still be the block entity at its own position, and still
        // stand on a controller block; a stale or replaced host gives "unavailable".
        if (level == null || host.isRemoved() || !level.hasChunkAt(host.getBlockPos())
                || level.getBlockEntity(host.getBlockPos()) != host
                || !level.getBlockState(host.getBlockPos()).is(MultiblockContent.CONTROLLER.get())) {
            return failed("unavailable");
        }
        // The vibrant glass block is looked up by id on each scan, so every side-face cell
        // compares against the same block.
        Block vibrant = BuiltInRegistries.BLOCK.get(VIBRANT_GLASS);
        List<BlockPos> members = new ArrayList<>();
        List<BlockPos> glass = new ArrayList<>();
        BlockPos networkInterface = null;
        boolean controller = false;
        int t1 = 0, t2 = 0, t3 = 0, fortune = 0, overloads = 0, smelting = 0, primordial = 0;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                for (int z = 0; z < size; z++) {
                    BlockPos pos = min.offset(x, y, z);
                    // The chunk is checked before the cell is read, so an unloaded cell stops the
                    // scan with "unloaded" instead of reading a default state.
                    if (!level.hasChunkAt(pos)) return failed("unloaded");
                    // Ownership is tested before the block type, so a cell bound to another
                    // controller fails as "owned" whatever it holds.
                    if (owned(level, pos, host)) return failed("owned");
                    BlockState state = level.getBlockState(pos);
                    // Counts the axes on which the cell sits on a face: 0 interior, 1 face, 2
                    // edge, 3 corner. For size 5, cell (0,0,2) has x=0 and y=0, giving 2, a bottom
                    // edge.
                    int boundaries = (x == 0 || x == size - 1 ? 1 : 0)
                            + (y == 0 || y == size - 1 ? 1 : 0)
                            + (z == 0 || z == size - 1 ? 1 : 0);
                    if (state.is(MultiblockContent.CONTROLLER.get())) {
                        // Only the host may sit in the cube, and only in a bottom edge cell.
                        if (!pos.equals(host.getBlockPos())) return failed("controllers");
                        // A bottom corner has 3 boundaries and fails here; only the middle cells
                        // of the four bottom edges qualify.
                        if (y != 0 || boundaries != 2) return failed("controller");
                        controller = true;
                        continue;
                    }
                    if (boundaries == 0) {
                        // The interior may hold only air, or the light at the cube's centre owned
                        // by this host.
                        boolean ownLight = pos.equals(SimulationLightBlockEntity.center(min, size))
                                && state.is(MultiblockContent.LIGHT.get())
                                && level.getBlockEntity(pos) instanceof SimulationLightBlockEntity light
                                && light.ownedBy(host);
                        if (!state.isAir() && !ownLight) return failed("interior");
                    } else if (boundaries == 1 && y == size - 1) {
                        if (!isFrame(state)) return failed("roof");
                        member(level, pos, members);
                    } else if (boundaries == 1 && y == 0) {
                        SimulationPartBlock.Kind module = MultiblockData.module(state.getBlock());
                        if (module != null) {
                            // && binds tighter than ||, so each counter only goes up when its own
                            // kind matches; a second overload or a second smelting module fails
                            // "duplicates".
                            if (module == SimulationPartBlock.Kind.OVERLOAD && ++overloads > 1
                                    || module == SimulationPartBlock.Kind.SMELTING && ++smelting > 1) {
                                return failed("duplicates");
                            }
                            if (module == SimulationPartBlock.Kind.PRIMORDIAL && ++primordial > 1) {
                                return failed("primordial_duplicates");
                            }
                            // Tested after every module, so whichever of primordial or smelting
                            // comes second in scan order trips the conflict.
                            if (primordial > 0 && smelting > 0) return failed("primordial_smelting_conflict");
                            switch (module) {
                                case T1 -> t1++;
                                case T2 -> t2++;
                                case T3 -> t3++;
                                case FORTUNE -> fortune++;
                                default -> { }
                            }
                            // Modules are counted even without a member block entity, but member
                            // binds only cells that hold one.
                            member(level, pos, members);
                        } else if (state.is(FRAMES)) {
                            member(level, pos, members);
                        } else if (!state.isAir()) {
                            return failed("floor");
                        }
                    } else if (boundaries == 1) {
                        // Reached only by the side faces, since roof and floor faces were taken
                        // above.
                        if (state.is(MultiblockContent.GLASS.get())) {
                            // Converted glass counts only while it is this host's.
                            if (!(level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member)
                                    || !member.ownedBy(host)) return failed("owned");
                        } else if (!state.is(GLASS) && !state.is(vibrant)) {
                            return failed("glass");
                        }
                        // Accepted glass goes into both lists, so glass cells are also bound
                        // members.
                        glass.add(pos.immutable());
                        members.add(pos.immutable());
                    } else if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(INTERFACE)) {
                        if (y != 0 || boundaries != 2) return failed("interface_position");
                        if (networkInterface != null) return failed("duplicates");
                        networkInterface = pos.immutable();
                    } else if (isFrame(state)) {
                        member(level, pos, members);
                    } else {
                        return failed("edge");
                    }
                }
            }
        }
        // The host's own cell sets this flag, so a host outside the cube fails here.
        if (!controller) return failed("controller");
        // The lists are copied so the returned structure cannot change. Each module flag is true
        // when at least one such module was counted.
        return new Scan(new SimulationStructure(min.immutable(), size, List.copyOf(members), List.copyOf(glass),
                networkInterface, t1, t2, t3, fortune, overloads > 0, smelting > 0, primordial > 0), "");
    }

    private static Scan failed(String error) {
        return new Scan(null, error);
    }

    /** Cells holding a member block entity are bound by the controller; tagged foreign frames are not. */
    private static void member(Level level, BlockPos pos, List<BlockPos> members) {
        if (level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity) members.add(pos.immutable());
    }

    private static boolean isFrame(BlockState state) {
        return state.is(MultiblockContent.FRAME.get()) || state.is(FRAMES);
    }

    /**
     * A cell counts as taken when the index places it in another host's cube, or when its member
     * entity names an owner other than this host. Unowned members pass.
     */
    private static boolean owned(Level level, BlockPos pos, SimulationControllerBlockEntity host) {
        return SimulationStructureIndex.occupied(level, pos, host)
                || level.getBlockEntity(pos) instanceof SimulationMemberBlockEntity member
                && member.owner() != null && !member.ownedBy(host);
    }
}
