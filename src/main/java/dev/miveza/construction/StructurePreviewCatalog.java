/*
 * Builds preview layouts for every laser kind except CORE, plus the high energy workstation, each
 * as a map from template-relative positions to block states. Layout derives a material list,
 * bounding box and accepted alternatives per cell from those cells. Ring kinds can also be shown
 * flat, which rebuilds the template facing down. The workstation template is built at the origin
 * facing north and has no kind.
 */
package dev.miveza.construction;

import dev.miveza.ModContent;
import dev.miveza.laser.LaserContent;
import dev.miveza.laser.LaserKind;
import dev.miveza.laser.LaserMachineBlock;
import dev.miveza.laser.LaserStructureGeometry;
import dev.miveza.workstation.WorkstationContent;
import dev.miveza.workstation.WorkstationStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Catalogue of the structure layouts shown in previews. */
public final class StructurePreviewCatalog {
    private StructurePreviewCatalog() {
    }

    /**
     * One block and how many cells of the layout hold it.
     */
    public record Material(Block block, int count) {
    }

    /**
     * Inclusive block coordinates, so each size adds one, e.g. minX 0 and maxX 4 give a width of
     * 5.
     */
    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public int width() {
            return maxX - minX + 1;
        }

        public int height() {
            return maxY - minY + 1;
        }

        public int depth() {
            return maxZ - minZ + 1;
        }

        public double centerX() {
            // Centre of the covered block volume, counting the far face of the max block, e.g.
            // minX 0 and maxX 4 give 2.5.
            return (minX + maxX + 1) / 2D;
        }

        public double centerY() {
            return (minY + maxY + 1) / 2D;
        }

        public double centerZ() {
            return (minZ + maxZ + 1) / 2D;
        }
    }

    public record Layout(ResourceLocation id, Block controller, LaserKind kind, Map<BlockPos, BlockState> cells) {
        public Layout {
            // Positions are stored immutable, and the check below throws unless exactly one cell
            // holds the controller block.
            LinkedHashMap<BlockPos, BlockState> copy = new LinkedHashMap<>();
            cells.forEach((position, state) -> copy.put(position.immutable(), state));
            cells = Collections.unmodifiableMap(copy);
            if (cells.values().stream().filter(state -> state.is(controller)).count() != 1) {
                throw new IllegalArgumentException("exactly one controller required");
            }
        }

        public List<Material> materials() {
            // The controller is seeded first so it leads the list; merging then counts non-air
            // cells, so it ends with its real count.
            LinkedHashMap<Block, Integer> counts = new LinkedHashMap<>();
            counts.put(controller, 0);
            cells.values().stream().filter(state -> !state.isAir())
                    .forEach(state -> counts.merge(state.getBlock(), 1, Integer::sum));
            return counts.entrySet().stream().map(entry -> new Material(entry.getKey(), entry.getValue())).toList();
        }

        public Bounds bounds() {
            // Air cells do not widen the box; only occupied positions set each min and max.
            List<BlockPos> occupied = cells.entrySet().stream().filter(entry -> !entry.getValue().isAir())
                    .map(Map.Entry::getKey).toList();
            return new Bounds(occupied.stream().mapToInt(Vec3i::getX).min().orElseThrow(),
                    occupied.stream().mapToInt(Vec3i::getY).min().orElseThrow(),
                    occupied.stream().mapToInt(Vec3i::getZ).min().orElseThrow(),
                    occupied.stream().mapToInt(Vec3i::getX).max().orElseThrow(),
                    occupied.stream().mapToInt(Vec3i::getY).max().orElseThrow(),
                    occupied.stream().mapToInt(Vec3i::getZ).max().orElseThrow());
        }

        /**
         * Kinds that can also be shown flat.
         */
        public boolean ring() {
            return kind == LaserKind.CONSTRAINT || kind == LaserKind.ENHANCEMENT
                    || kind == LaserKind.BURST || kind == LaserKind.FOCUS;
        }

        /**
         * The flat view applies only to ring kinds, and rebuilds the template facing down rather
         * than turning the stored cells.
         */
        public Map<BlockPos, BlockState> cells(boolean flat) {
            return flat && ring() ? laserCells(kind, Direction.DOWN) : cells;
        }

        /**
         * The exact state always comes first; frame cells of laser layouts may add options, cells
         * outside the active layout give an empty list, and the workstation, whose kind is null,
         * gets only the exact state.
         */
        public List<BlockState> alternatives(BlockPos position, boolean flat) {
            Map<BlockPos, BlockState> active = cells(flat);
            BlockState exact = active.get(position);
            if (exact == null) {
                return List.of();
            }
            ArrayList<BlockState> result = new ArrayList<>();
            result.add(exact);
            if (!exact.is(LaserContent.FRAME.get()) || kind == null) {
                return List.copyOf(result);
            }
            // Uses the same facing that built the active cells, so origin and beam direction line
            // up with the shown positions.
            Direction facing = flat && ring() ? Direction.DOWN : Direction.NORTH;
            BlockPos origin = LaserStructureGeometry.centerOffset(kind, facing,
                    kind == LaserKind.RECEIVER, false, 2);
            BlockPos relative = position.subtract(origin);
            Vec3i beamDirection = facing.getOpposite().getNormal();
            // Dot product of the offset from the template centre with the beam direction, the
            // opposite of facing; e.g. facing NORTH gives beam (0,0,1), so a frame at relative z
            // -1 has along -1.
            int along = relative.getX() * beamDirection.getX() + relative.getY() * beamDirection.getY()
                    + relative.getZ() * beamDirection.getZ();
            if (along <= 0) {
                // The interface is offered only if that id is registered, since the block registry
                // falls back to air and the isAir check filters that out.
                Block network = BuiltInRegistries.BLOCK.get(
                        ResourceLocation.parse("ae2lt:overloaded_interface"));
                if (!network.defaultBlockState().isAir()) {
                    result.add(network.defaultBlockState());
                }
            }
            // Receiver optical positions are always taken for NORTH, since the receiver is not a
            // ring kind and is never shown flat.
            if (kind == LaserKind.RECEIVER && LaserStructureGeometry
                    .receiverOpticalOffsets(Direction.NORTH, true).contains(position)) {
                result.add(LaserContent.PORT.get().defaultBlockState());
            }
            return List.copyOf(result);
        }
    }

    /**
     * Builds new Layout objects on every call.
     */
    public static List<Layout> layouts() {
        ArrayList<Layout> result = new ArrayList<>();
        for (LaserKind kind : LaserKind.values()) {
            if (kind != LaserKind.CORE) {
                result.add(new Layout(ModContent.id(kind.id()), LaserContent.machine(kind), kind,
                        laserCells(kind, Direction.NORTH)));
            }
        }
        BlockPos controller = BlockPos.ZERO;
        result.add(new Layout(ModContent.id("high_energy_workstation"), WorkstationContent.CONTROLLER.get(), null,
                WorkstationStructure.template(controller, Direction.NORTH)));
        return List.copyOf(result);
    }

    private static Map<BlockPos, BlockState> laserCells(LaserKind kind, Direction facing) {
        LinkedHashMap<BlockPos, BlockState> result = new LinkedHashMap<>();
        // Uses the same receiver flag and trailing arguments as the centre offset in alternatives,
        // so both describe the same template.
        LaserStructureGeometry.template(kind, facing, kind == LaserKind.RECEIVER, false, 2).forEach(
                (position, part) -> result.put(position, switch (part) {
                    // Only the controller gets a facing; every other part uses its default state.
                    case CONTROLLER -> LaserContent.machine(kind).defaultBlockState()
                            .setValue(LaserMachineBlock.FACING, facing);
                    case FRAME -> LaserContent.FRAME.get().defaultBlockState();
                    case GLASS -> LaserContent.GLASS.get().defaultBlockState();
                    case SOURCE -> LaserContent.SOURCE.get().defaultBlockState();
                    case PORT -> LaserContent.PORT.get().defaultBlockState();
                    case AIR -> Blocks.AIR.defaultBlockState();
                }));
        return Collections.unmodifiableMap(result);
    }
}
