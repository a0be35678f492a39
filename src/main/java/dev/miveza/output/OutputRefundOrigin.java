/*
 * Remembers which grid member a refund should go back to, and finds that grid again later. capture
 * prefers the bound frequency transmitter when it sits on the same grid, otherwise picks a member
 * by a fixed order, and of tags the chosen object with a random UUID kept in a static weak map.
 * resolve looks up the block entity or part at the stored place. With a frequency it returns that
 * grid while the transmitter is still registered there; without one it does so only while the map
 * still gives the stored UUID for that object, so an identity saved before a restart no longer
 * matches. toTag and fromTag carry the record through NBT.
 */
package dev.miveza.output;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartHost;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.blockentity.storage.DriveBlockEntity;
import appeng.parts.AEBasePart;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.TransmitterInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** Grid anchor (frequency transmitter or network member) that refunds go back to, scoped to the current runtime. */
record OutputRefundOrigin(int frequencyId, ResourceKey<Level> dimension, BlockPos pos,
        int partSide, boolean part, UUID identity) {

    /**
     * Keys are the anchor objects, a block entity or a part, held weakly so an entry goes away
     * once its object is collected; the map is wrapped as synchronized.
     */
    private static final Map<Object, UUID> RUNTIMES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * token is the object keyed in RUNTIMES, while entity supplies level and position, which for a
     * part is its host block entity; side is the part's 3D data value or -1.
     */
    private record Anchor(Object token, BlockEntity entity, IGridNode node, int side, boolean part) { }

    static @Nullable OutputRefundOrigin capture(OutputInterfaceBlockEntity self, IGrid grid) {
        // Only a server level gives a server for the frequency lookup; on any other level there is
        // no origin.
        if (!(self.getLevel() instanceof ServerLevel level)) {
            return null;
        }
        int id = self.getFrequencyId();
        // The transmitter is used only if its chunk is loaded, its block entity is networked and
        // its main node is on this same grid; otherwise the member scan below decides.
        if (id > 0) {
            Optional<TransmitterInfo> transmitter = FrequencyApi.getTransmitter(level.getServer(), id);
            if (transmitter.isPresent()) {
                TransmitterInfo info = transmitter.get();
                ServerLevel bound = level.getServer().getLevel(info.dimension());
                if (bound != null && bound.hasChunkAt(info.pos())
                        && bound.getBlockEntity(info.pos()) instanceof AENetworkedBlockEntity anchor
                        && anchor.getMainNode().getGrid() == grid) {
                    return of(new Anchor(anchor, anchor, anchor.getMainNode().getNode(), -1, false), id);
                }
            }
        }

        ArrayList<Anchor> candidates = new ArrayList<>();
        // A node counts only as the main node of its owner; the interface itself and removed hosts
        // are skipped.
        for (IGridNode node : grid.getNodes()) {
            if (node.getOwner() instanceof AENetworkedBlockEntity owner && owner != self
                    && !owner.isRemoved() && owner.getMainNode().getNode() == node) {
                candidates.add(new Anchor(owner, owner, node, -1, false));
            } else if (node.getOwner() instanceof AEBasePart part && part.getMainNode().getNode() == node
                    && part.getBlockEntity() != null && !part.getBlockEntity().isRemoved()) {
                candidates.add(new Anchor(part, part.getBlockEntity(), node,
                        part.getSide() == null ? -1 : part.getSide().get3DDataValue(), true));
            }
        }
        // Drives first, then other block entities, then parts; ties broken by dimension and position.
        candidates.sort(Comparator
                .comparingInt((Anchor anchor) -> anchor.entity() instanceof DriveBlockEntity ? 0
                        : (anchor.part() ? 2 : 1))
                .thenComparing(anchor -> anchor.entity().getLevel().dimension().location().toString())
                .thenComparingLong(anchor -> anchor.entity().getBlockPos().asLong()));
        // A drive anywhere on the grid wins over any other member; between two drives the smaller
        // dimension id string, then the smaller packed position wins, so an unchanged grid always
        // yields the same member, stored with frequency -1.
        return candidates.isEmpty() ? null : of(candidates.getFirst(), -1);
    }

    private static OutputRefundOrigin of(Anchor anchor, int frequency) {
        // An object already in the map keeps its UUID, so every capture of the same live anchor
        // shares one identity.
        UUID identity = RUNTIMES.computeIfAbsent(anchor.token(), ignored -> UUID.randomUUID());
        return new OutputRefundOrigin(frequency, anchor.entity().getLevel().dimension(),
                anchor.entity().getBlockPos().immutable(), anchor.side(), anchor.part(), identity);
    }

    /** Returns the origin grid if the frequency's transmitter is still at the stored position, or for the same runtime. */
    @Nullable IGrid resolve(MinecraftServer server) {
        ServerLevel level = server.getLevel(dimension);
        // An unloaded dimension or chunk gives null instead of loading anything.
        if (level == null || !level.hasChunkAt(pos)) {
            return null;
        }
        BlockEntity entity = level.getBlockEntity(pos);
        if (entity == null || entity.isRemoved()) {
            return null;
        }
        Object token = entity;
        IGridNode node = null;
        if (part) {
            // A side of -1 becomes a null direction, the value capture stored for a part without a
            // side.
            Direction direction = partSide < 0 ? null : Direction.from3DDataValue(partSide);
            IPart aePart = entity instanceof IPartHost host ? host.getPart(direction) : null;
            if (!(aePart instanceof AEBasePart base)) {
                return null;
            }
            // For a part the part itself is the map key, the same token capture used.
            token = base;
            node = base.getMainNode().getNode();
        } else if (entity instanceof AENetworkedBlockEntity networked) {
            node = networked.getMainNode().getNode();
        }
        if (node == null) {
            return null;
        }

        boolean sameRuntime = identity.equals(RUNTIMES.get(token));
        // With a frequency the runtime identity is not consulted; the grid is returned only while
        // the transmitter registered for that frequency is at the stored dimension and position.
        if (frequencyId > 0) {
            Optional<TransmitterInfo> current = FrequencyApi.getTransmitter(server, frequencyId);
            return current.isEmpty() || !dimension.equals(current.get().dimension())
                    || !pos.equals(current.get().pos()) ? null : node.getGrid();
        }
        return sameRuntime ? node.getGrid() : null;
    }

    CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Frequency", frequencyId);
        tag.putString("Dimension", dimension.location().toString());
        tag.putLong("Position", pos.asLong());
        tag.putInt("PartSide", partSide);
        tag.putBoolean("Part", part);
        tag.putUUID("Identity", identity);
        return tag;
    }

    static @Nullable OutputRefundOrigin fromTag(CompoundTag tag) {
        // Identity is the only key checked for; any other missing key reads as zero, false or an
        // empty string through CompoundTag defaults.
        if (!tag.hasUUID("Identity")) {
            return null;
        }
        try {
            int side = tag.getInt("PartSide");
            // Allows -1 for no side and 0 to 5, the range of Direction 3D data values, so resolve
            // can pass it to from3DDataValue.
            if (side < -1 || side > 5) {
                return null;
            }
            return new OutputRefundOrigin(tag.getInt("Frequency"),
                    ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(tag.getString("Dimension"))),
                    BlockPos.of(tag.getLong("Position")), side, tag.getBoolean("Part"),
                    tag.getUUID("Identity"));
        } catch (IllegalArgumentException malformed) {
            // A malformed value that throws IllegalArgumentException yields no origin instead of
            // failing the load.
            return null;
        }
    }
}
