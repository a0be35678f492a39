/*
 * Turns a laser machine's structure template into a placement plan and runs automatic construction
 * for a player. build checks the host and the player, refreshes the formed state, gets a plan, and
 * hands it to AutomaticConstruction together with the machine's grid. After placement it checks
 * formation again. plan maps each template entry to the block state wanted at an absolute position
 * and attaches a check that the host and its surroundings are unchanged. Planning problems are
 * thrown as IllegalArgumentException messages, which build returns as the failure reason.
 */
package dev.miveza.laser;

import dev.miveza.construction.AutomaticConstruction;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class LaserAutoConstruction {
    private static final ResourceLocation INTERFACE = ResourceLocation.parse("ae2lt:overloaded_interface");

    private LaserAutoConstruction() {}

    /**
     * Captures the host's current level, identity, facing and layout flags so the returned check
     * can compare against them later.
     */
    public static AutomaticConstruction.Plan plan(LaserMachineBlockEntity source) {
        Level level = source.getLevel();
        UUID identity = source.identity();
        BlockPos origin = source.getBlockPos();
        LaserKind kind = source.kind();
        Direction facing = source.getBlockState().getValue(LaserMachineBlock.FACING);
        boolean pedestal = source.receiverPedestalLayout();
        int deflectorShape = source.deflectorShapeVersion();
        boolean deflectorLegacy = source.deflectorLegacyLayout();
        // Insertion order follows the template's iteration order.
        LinkedHashMap<BlockPos, BlockState> states = new LinkedHashMap<>();
        int interfaces = 0;
        for (var entry : source.structureTemplate().entrySet()) {
            BlockPos position = origin.offset(entry.getKey());
            // Any unloaded position aborts the whole plan with reason "unloaded".
            if (!level.hasChunkAt(position)) throw new IllegalArgumentException("unloaded");
            Block wanted = switch (entry.getValue()) {
                case AIR -> Blocks.AIR;
                case FRAME -> LaserContent.FRAME.get();
                case GLASS -> LaserContent.GLASS.get();
                case SOURCE -> LaserContent.SOURCE.get();
                case PORT -> LaserContent.PORT.get();
                case CONTROLLER -> LaserContent.machine(kind);
            };
            // The controller keeps the host's own state, so facing and other properties are not
            // reset to defaults.
            BlockState replacement = entry.getValue() == LaserStructureGeometry.Part.CONTROLLER
                    ? source.getBlockState() : wanted.defaultBlockState();
            BlockState existing = level.getBlockState(position);
            // A frame slot that already holds the overloaded interface is kept as is. At most one
            // is allowed, and it must not sit forward of the center. With forward pointing to
            // negative z, an offset of (0, 0, -2) gives a dot product of 2 and is rejected, while
            // a product of 0 or less passes.
            if (entry.getValue() == LaserStructureGeometry.Part.FRAME
                    && BuiltInRegistries.BLOCK.getKey(existing.getBlock()).equals(INTERFACE)) {
                BlockPos relative = position.subtract(source.center());
                var outward = source.forward().getNormal();
                if (++interfaces > 1) throw new IllegalArgumentException("duplicates");
                if (relative.getX() * outward.getX() + relative.getY() * outward.getY()
                        + relative.getZ() * outward.getZ() > 0) {
                    throw new IllegalArgumentException("interface_position");
                }
                replacement = existing;
            }
            states.put(position.immutable(), replacement);
        }
        // The check fails if the host was removed, replaced, turned or laid out differently, or if
        // LaserStructureIndex reports any planned position as occupied by or touching a structure.
        return new AutomaticConstruction.Plan(states, () ->
            source.getLevel() == level && !source.isRemoved() && source.identity().equals(identity)
                && level.hasChunkAt(origin)
                && level.getBlockEntity(origin) == source
                && source.getBlockState().getValue(LaserMachineBlock.FACING) == facing
                && source.receiverPedestalLayout() == pedestal
                && source.deflectorShapeVersion() == deflectorShape
                && source.deflectorLegacyLayout() == deflectorLegacy
                && states.keySet().stream().noneMatch(position -> LaserStructureIndex.occupied(
                    level, position, source) || LaserStructureIndex.touching(level, position, source)));
    }

    public static AutomaticConstruction.Result build(ServerPlayer player, LaserMachineBlockEntity source) {
        // 64.0 is a squared distance, so the player must be within 8 blocks of the controller's
        // center.
        if (source.isRemoved() || source.getLevel() != player.level() || !player.isAlive()
                || player.isSpectator() || player.distanceToSqr(source.getBlockPos().getCenter()) > 64.0D
                || !source.getLevel().hasChunkAt(source.getBlockPos())
                || source.getLevel().getBlockEntity(source.getBlockPos()) != source) {
            return new AutomaticConstruction.Result(false, 0, "host_invalid", java.util.List.of());
        }
        // Refreshing first lets an already complete structure report success with nothing placed.
        source.checkStructure();
        if (source.formed()) return new AutomaticConstruction.Result(true, 0, "already_formed", java.util.List.of());
        if (source.explosionTriggered()) return new AutomaticConstruction.Result(false, 0, "unavailable", java.util.List.of());
        AutomaticConstruction.Plan plan;
        try {
            plan = plan(source);
        } catch (IllegalArgumentException invalid) {
            return new AutomaticConstruction.Result(false, 0, invalid.getMessage(), java.util.List.of());
        }
        // The grid is passed only while the main node is active, otherwise null.
        appeng.api.networking.IGrid grid = source.getMainNode().isActive() ? source.getMainNode().getGrid() : null;
        AutomaticConstruction.Result result = AutomaticConstruction.build(player, source, plan, grid);
        // Successful placement does not guarantee formation. The structure is checked again, and
        // if it is still not formed, the placed count is reported with reason
        // "formation_cancelled".
        if (result.successful()) {
            source.checkStructure();
            source.bridge().refresh();
            source.sync();
            if (!source.formed()) return new AutomaticConstruction.Result(false, result.placed(),
                    "formation_cancelled", java.util.List.of());
        }
        return result;
    }
}
