/*
 * Routes emitter beams through chains of deflectors in one batch per tick, splitting energy among
 * output faces and tracking how much of every beam each emitter contributed. process builds or
 * reuses a cached per-level topology, grows the set of emitters that share deflectors, seeds one
 * beam per paying emitter, and lets Batch trace the beams cell by cell, combining inputs at each
 * deflector in dependency order. The results become per-emitter Routes whose lease ends a fixed
 * number of ticks later. refresh turns all live Routes into drawn segments and per-machine power
 * totals, while remove or a new publish re-leases or deactivates external targets as contributors
 * drop away. Static weak maps hold routes, processed ticks, per-tick claims and topology, shared
 * by every call.
 */
package dev.miveza.laser;

import dev.miveza.api.LaserEvents;
import dev.miveza.api.LaserExtensions;
import dev.miveza.config.MachineSettings;
import dev.miveza.core.LaserMath;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

final class DeflectorBatchRouter {
    /**
     * Total order by packed block position (BlockPos.asLong), used wherever a winner or a
     * processing order must not depend on hash iteration, so the same world state always yields
     * the same owner, split and sort.
     */
    private static final Comparator<LaserMachineBlockEntity> ORDER = Comparator.comparingLong(node -> node.getBlockPos().asLong());

    /**
     * A drawn segment together with the energy each root emitter put into it; its drawn power is
     * recomputed from those shares whenever contributors go live or stale.
     */
    private record SharedLine(LaserSegment line, Map<LaserMachineBlockEntity, Long> shares) {
    }

    /**
     * An external target hit by a batch, with the per-emitter energy reaching it; the revoked flag
     * makes deactivate call the hook at most once per instance, even if both remove and publish
     * decide to drop it.
     */
    private static final class SharedTarget {
        private final LaserNetwork.ExternalTarget target;
        private final Map<LaserMachineBlockEntity, Long> shares;
        private boolean revoked;

        SharedTarget(LaserNetwork.ExternalTarget target, Map<LaserMachineBlockEntity, Long> shares) {
            this.target = target;
            this.shares = shares;
        }

        LaserNetwork.ExternalTarget target() {
            return target;
        }

        Map<LaserMachineBlockEntity, Long> shares() {
            return shares;
        }

        void deactivate() {
            if (revoked) {
                return;
            }
            revoked = true;
            target.hook().deactivate(target.context());
        }
    }

    /**
     * One emitter's published result: the lines and targets it contributes to, the energy it put
     * into each machine, and the game tick until which the route counts as live.
     */
    private record Route(List<SharedLine> lines, List<SharedTarget> targets,
            Map<LaserMachineBlockEntity, Long> powers, long until) {
    }

    /**
     * Keyed weakly by block entity, so a root that is no longer referenced drops out without an
     * explicit remove.
     */
    private static final Map<LaserMachineBlockEntity, Route> ROUTES = new WeakHashMap<>();
    /**
     * Game tick on which each emitter was last included as a source in a batch; process uses it to
     * skip re-routing an emitter already handled this tick.
     */
    private static final Map<LaserMachineBlockEntity, Long> PROCESSED = new WeakHashMap<>();

    /**
     * Per-level record of deflector positions already taken by some batch in the current tick; it
     * is reset lazily when the tick changes.
     */
    private static final class BatchClaims {
        long tick = -1L;
        final Set<BlockPos> matrices = new HashSet<>();
    }

    private static final Map<ServerLevel, BatchClaims> CLAIMS = new WeakHashMap<>();

    /**
     * A beam waiting to be traced: start cell (excluded from the trace), direction, energy,
     * remaining range, machine positions it has passed, per-root shares, and the machine it left,
     * which prune uses to recheck the output face.
     */
    private record Beam(BlockPos start, Direction direction, long energy, int range, Set<BlockPos> visited,
            Map<LaserMachineBlockEntity, Long> shares, LaserMachineBlockEntity physicalSource) {
    }

    private DeflectorBatchRouter() {
    }

    /**
     * A route counts only while its root is present, enabled and formed and its lease has not run
     * out; with until = 122 it is live through tick 121 and stale from tick 122.
     */
    private static boolean live(LaserMachineBlockEntity root, Route route) {
        return !root.isRemoved() && root.enabled() && root.formed() && root.getLevel() != null
                && route.until() > root.getLevel().getGameTime();
    }

    /**
     * True if any live route sent energy through node; process uses it to decide whether an old
     * core's visuals may be stopped.
     */
    static boolean retained(LaserMachineBlockEntity node) {
        return ROUTES.entrySet().stream().anyMatch(e ->
                live(e.getKey(), e.getValue()) && e.getValue().powers().containsKey(node));
    }

    /**
     * Among live routes that power node, the one whose root sorts first in ORDER owns it, so a
     * node powered by emitters at packed positions 10 and 40 belongs only to the one at 10; with
     * no such route every root is allowed.
     */
    static boolean ownsNode(LaserMachineBlockEntity root, LaserMachineBlockEntity node) {
        LaserMachineBlockEntity owner = ROUTES.entrySet().stream()
                .filter(e -> live(e.getKey(), e.getValue())
                        && e.getValue().powers().containsKey(node))
                .map(Map.Entry::getKey).min(ORDER).orElse(null);
        return owner == null || owner == root;
    }

    /**
     * Picks which live contributor draws a shared line so overlapping routes don't draw it twice;
     * returns null when no contributor has a live route, and refresh then draws it for nobody.
     */
    private static LaserMachineBlockEntity visualOwner(Map<LaserMachineBlockEntity, Long> shares) {
        return shares.keySet().stream().filter(root -> {
            Route route = ROUTES.get(root);
            return route != null && live(root, route);
        }).min(ORDER).orElse(null);
    }

    /**
     * Drops root's route; only when stopped are the remaining routes redrawn and each of its
     * targets either re-leased with the energy still supplied by other live contributors or, if no
     * live route reaches the same target, deactivated. Removing first keeps root's own share out
     * of activePower.
     */
    static void remove(LaserMachineBlockEntity root, boolean stopped) {
        Route old = ROUTES.remove(root);
        if (old == null) return;
        if (!stopped) return;
        refresh();
        for (SharedTarget shared : old.targets()) {
            long remaining = activePower(shared.shares());
            LaserNetwork.ExternalTarget target = shared.target();
            if (remaining > 0) {
                LaserExtensions.TargetContext c = target.context();
                target.hook().refreshLease(new LaserExtensions.TargetContext(c.level(), c.position(),
                        c.incoming(), remaining, c.batchTick(), c.source(), c.sourceIdentity()));
            } else if (!targetRetained(target)) {
                shared.deactivate();
            }
        }
    }

    /**
     * Whether any live route, through any of its shared targets, still reaches a target equal to
     * this one under sameTarget.
     */
    private static boolean targetRetained(LaserNetwork.ExternalTarget target) {
        return ROUTES.entrySet().stream()
                .filter(e -> live(e.getKey(), e.getValue()))
                .flatMap(e -> e.getValue().targets().stream())
                .anyMatch(s -> sameTarget(s.target(), target));
    }

    /**
     * Targets match on the same hook instance, position and emitter identity; context energy and
     * tick are ignored, so a re-leased target still matches its earlier context.
     */
    private static boolean sameTarget(LaserNetwork.ExternalTarget a, LaserNetwork.ExternalTarget b) {
        return a.hook() == b.hook()
                && a.context().position().equals(b.context().position())
                && Objects.equals(a.context().sourceIdentity(), b.context().sourceIdentity());
    }

    /**
     * Sums only the shares of roots whose routes are still live, so shares {A:100, B:50} with B's
     * lease expired give 100; Math.addExact throws ArithmeticException rather than wrapping past a
     * long.
     */
    private static long activePower(Map<LaserMachineBlockEntity, Long> shares) {
        long sum = 0L;
        for (var entry : shares.entrySet()) {
            Route route = ROUTES.get(entry.getKey());
            if (route != null && live(entry.getKey(), route)) sum = Math.addExact(sum, entry.getValue());
        }
        return sum;
    }

    /**
     * Rebuilds every live root's drawn segments and every powered node's totals from the current
     * ROUTES. A node's power is the sum across routes and its lease the latest until, so two
     * routes giving 40 and 60 with leases 110 and 115 leave lastPower 100 and activeUntil 115.
     */
    private static void refresh() {
        HashMap<LaserMachineBlockEntity, Long> totals = new HashMap<>();
        HashMap<LaserMachineBlockEntity, Long> leases = new HashMap<>();
        for (var entry : List.copyOf(ROUTES.entrySet())) {
            LaserMachineBlockEntity root = entry.getKey();
            Route route = entry.getValue();
            if (!live(root, route)) continue;
            ArrayList<LaserSegment> lines = new ArrayList<>();
            for (SharedLine shared : route.lines()) {
                // Each shared line is drawn only by its lowest-positioned live root.
                if (visualOwner(shared.shares()) != root) continue;
                // The segment is redrawn with the power of live contributors only, so a line fed
                // partly by a stale emitter dims instead of keeping its old value, and a line with
                // no live power is dropped.
                long power = activePower(shared.shares());
                if (power <= 0L) continue;
                LaserSegment l = shared.line();
                lines.add(new LaserSegment(l.start(), l.end(), power, l.focused(), l.particle(),
                        l.particleCount(), l.launchTick()));
            }
            root.segments = List.copyOf(lines);
            root.refreshLaserLights();
            root.sync();
            route.powers().forEach((node, nodePower) -> {
                totals.merge(node, nodePower, Math::addExact);
                leases.merge(node, route.until(), Math::max);
            });
        }
        // Only nodes in some live route are updated here; any other node keeps its previous
        // values.
        totals.forEach((node, nodeTotal) -> {
            node.lastPower = nodeTotal;
            node.activeUntil = leases.get(node);
            node.status = "working";
            node.sync();
        });
    }

    /**
     * Routes the batch containing requested for this tick and returns whether it was handled here;
     * false only when requested isn't a formed, enabled machine on a server level or its beam
     * reaches no deflector.
     */
    static boolean process(LaserMachineBlockEntity requested) {
        if (!(requested.getLevel() instanceof ServerLevel level)) return false;
        requested.checkStructure();
        if (!(requested.enabled() && requested.formed())) return false;
        long now = level.getGameTime();
        // Already a source in some batch this tick: only revalidate its existing path and clear it
        // if the world no longer matches.
        if (Objects.equals(PROCESSED.get(requested), now)) {
            LaserNetwork.Path path = LaserNetwork.PATHS.get(requested);
            if (path != null && !LaserNetwork.valid(level, path)) LaserNetwork.clear(requested, true);
            return true;
        }
        Topology topology = topology(level, requested);
        Map<BlockPos, LaserMachineBlockEntity> ports = topology.ports();
        Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> edges = topology.edges();
        Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> reaches = topology.reaches();
        // Deflectors reachable from requested's first hit; empty when its beam hits no deflector,
        // in which case any old route is cleared.
        LinkedHashSet<LaserMachineBlockEntity> component =
                new LinkedHashSet<>(reaches.getOrDefault(requested, Set.of()));
        if (component.isEmpty()) {
            if (ROUTES.containsKey(requested)) LaserNetwork.clear(requested, true);
            return false;
        }
        LinkedHashSet<LaserMachineBlockEntity> sources = new LinkedHashSet<>();
        sources.add(requested);
        // Grow the component until every emitter sharing a deflector with it is included.
        for (boolean changed = true; changed; ) {
            // Example: E1 reaches {D1,D2}, E2 reaches {D2,D3}, E3 reaches {D3}. Starting from E1,
            // a pass adds E2 and D3 because D2 overlaps, and E3 once D3 is in the component;
            // passes repeat until one adds nothing.
            changed = false;
            for (var e : reaches.entrySet()) {
                if (!Collections.disjoint(component, e.getValue())) {
                    if (sources.add(e.getKey())) changed = true;
                    if (component.addAll(e.getValue())) changed = true;
                }
            }
        }
        // One batch per deflector set per tick: if another request already claimed any of these
        // deflectors this tick, this call reports it as handled and does nothing.
        BatchClaims claims = CLAIMS.computeIfAbsent(level, ignored -> new BatchClaims());
        if (claims.tick != now) {
            claims.tick = now;
            claims.matrices.clear();
        }
        if (component.stream().anyMatch(member -> claims.matrices.contains(member.getBlockPos()))) return true;
        component.forEach(member -> claims.matrices.add(member.getBlockPos().immutable()));
        // Topological order of the component, so each deflector is combined only after every
        // deflector feeding it has been traced, except where edges form a cycle.
        ArrayList<LaserMachineBlockEntity> order = new ArrayList<>();
        HashMap<LaserMachineBlockEntity, Integer> state = new HashMap<>();
        for (LaserMachineBlockEntity matrix : component.stream().sorted(ORDER).toList())
            sort(matrix, edges, state, order);
        Collections.reverse(order);
        Batch batch = new Batch(level, now, ports, order);
        ArrayList<LaserNetwork.ExternalTarget> previous = new ArrayList<>();
        HashSet<LaserMachineBlockEntity> previousCores = new HashSet<>();
        // Sorting the sources fixes the order their seed beams are queued, and so which beam
        // reaches a contested port first.
        for (LaserMachineBlockEntity source : sources.stream().sorted(ORDER).toList()) {
            Route old = ROUTES.get(source);
            // Old targets and cores are collected so anything no longer reached after this batch
            // can be switched off below.
            if (old != null) old.targets().forEach(target -> previous.add(target.target()));
            LaserNetwork.Path oldPath = LaserNetwork.PATHS.get(source);
            if (oldPath != null) {
                previous.addAll(oldPath.targets());
                for (LaserMachineBlockEntity node : oldPath.nodes())
                    if (node.kind() == LaserKind.CORE) previousCores.add(node);
            }
            LaserNetwork.clear(source, false);
            // Marks the source so a later process call for it this tick only revalidates.
            PROCESSED.put(source, now);
            source.checkStructure();
            // An emitter whose own output exceeds the beam limit never fires and is left out of
            // roots.
            if (LaserSettings.emitterFe() > MachineSettings.beamLimit()) {
                LaserNetwork.clear(source, true);
                source.status = "beam_limit";
                source.refreshLaserLights();
                source.sync();
                continue;
            }
            // Payment is taken only after the structure check; an emitter that can't pay drops out
            // with its path cleared and is not added to roots.
            if (!(source.enabled() && source.formed() && source.tryPay(LaserSettings.emitterFe(), 0L, false))) {
                LaserNetwork.clear(source, true);
                source.status = "no_energy";
                source.refreshLaserLights();
                source.sync();
                continue;
            }
            batch.roots.add(source);
            batch.nodes.put(source, new LinkedHashSet<>(Set.of(source)));
            batch.powers.put(source, new HashMap<>(Map.of(source, LaserSettings.emitterFe())));
            // The beam starts two blocks ahead of the emitter center, the same start topology
            // uses, so the traced path and the cached reach agree; visited starts with the
            // emitter's own position.
            batch.queue.add(new Beam(source.center().relative(source.forward(), 2), source.forward(),
                    LaserSettings.emitterFe(), MachineSettings.intValue(MachineSettings.LASER_EMITTER_RANGE),
                    new HashSet<>(Set.of(source.getBlockPos())), Map.of(source, LaserSettings.emitterFe()), source));
        }
        // publish must follow run, since it reads the nodes, powers, lines and targets that run
        // filled.
        batch.run();
        batch.publish();
        // A core that was on an old path keeps its visuals only if some live route still powers
        // it.
        for (LaserMachineBlockEntity core : previousCores)
            if (!retained(core)) {
                core.stopCollapseVisuals();
                core.sync();
            }
        ArrayList<LaserNetwork.ExternalTarget> revoked = new ArrayList<>();
        // An old target is deactivated only if neither a live route nor this batch reaches it;
        // revoked keeps the same target from being deactivated twice when several sources listed
        // it.
        for (LaserNetwork.ExternalTarget old : previous)
            if (!targetRetained(old)
                    && batch.targets.stream().noneMatch(target -> sameTarget(target.target(), old))
                    && revoked.stream().noneMatch(target -> sameTarget(target, old))) {
                old.hook().deactivate(old.context());
                revoked.add(old);
            }
        return true;
    }

    /**
     * Cached graph for a level: cells where beams enter each machine, which deflectors feed which,
     * and which deflectors each emitter reaches; valid only for the revision and ranges it was
     * built with.
     */
    private record Topology(long revision, int emitterRange, int deflectorRange, int constraintRange,
            Map<BlockPos, LaserMachineBlockEntity> ports,
            Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> edges,
            Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> reaches) {
    }

    private static final Map<ServerLevel, Topology> TOPOLOGY = new WeakHashMap<>();

    /**
     * Drops a level's cached topology so the next process call rebuilds it.
     */
    static void invalidate(ServerLevel level) {
        TOPOLOGY.remove(level);
    }

    static void clearTopology() {
        TOPOLOGY.clear();
    }

    /**
     * Returns the cached topology unless the optical revision or any of the three ranges changed.
     * Otherwise it rechecks the candidates, builds the port map, links each formed, enabled
     * deflector's output faces to the next deflector they reach, and for each formed, enabled
     * emitter collects every deflector reachable from its first hit.
     */
    private static Topology topology(ServerLevel level, LaserMachineBlockEntity requested) {
        int emitterRange = MachineSettings.intValue(MachineSettings.LASER_EMITTER_RANGE);
        int deflectorRange = MachineSettings.intValue(MachineSettings.LASER_DEFLECTOR_RANGE);
        int constraintRange = MachineSettings.intValue(MachineSettings.LASER_CONSTRAINT_RANGE);
        Topology cached = TOPOLOGY.get(level);
        if (cached != null && cached.revision() == OpticalChanges.revision(level)
                && cached.emitterRange() == emitterRange && cached.deflectorRange() == deflectorRange
                && cached.constraintRange() == constraintRange) return cached;
        ArrayList<LaserMachineBlockEntity> candidates =
                new ArrayList<>(LaserStructureIndex.controllers(level).stream().limit(256).toList());
        if (!candidates.contains(requested)) candidates.add(requested);
        for (LaserMachineBlockEntity node : candidates) node.checkStructure();
        Map<BlockPos, LaserMachineBlockEntity> ports = ports(level, candidates);
        HashMap<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> edges = new HashMap<>();
        for (LaserMachineBlockEntity matrix : candidates) {
            if (matrix.kind() != LaserKind.DEFLECTOR || !matrix.formed() || !matrix.enabled()) continue;
            LinkedHashSet<LaserMachineBlockEntity> next = new LinkedHashSet<>();
            for (Direction side : outputs(matrix)) {
                // A face's port is three blocks from the deflector center, the same cell Batch
                // starts that face's beam from.
                LaserMachineBlockEntity target = nextMatrix(level, ports, matrix.center().relative(side, 3),
                        side, MachineSettings.intValue(MachineSettings.LASER_DEFLECTOR_RANGE));
                if (target != null) next.add(target);
            }
            edges.put(matrix, next);
        }
        HashMap<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> reaches = new HashMap<>();
        for (LaserMachineBlockEntity source : candidates) {
            if (source.kind() != LaserKind.EMITTER || !source.formed() || !source.enabled()) continue;
            LaserMachineBlockEntity first = nextMatrix(level, ports,
                    source.center().relative(source.forward(), 2), source.forward(),
                    MachineSettings.intValue(MachineSettings.LASER_EMITTER_RANGE));
            LinkedHashSet<LaserMachineBlockEntity> reachable = new LinkedHashSet<>();
            if (first != null) reachable(first, edges, reachable);
            reaches.put(source, reachable);
        }
        Topology result = new Topology(OpticalChanges.revision(level), emitterRange, deflectorRange,
                constraintRange, ports, edges, reaches);
        TOPOLOGY.put(level, result);
        return result;
    }

    /**
     * Depth-first closure over edges; seen doubles as the visited set, so a cycle D1→D2→D1 stops
     * at the second D1.
     */
    private static void reachable(LaserMachineBlockEntity node,
            Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> edges,
            Set<LaserMachineBlockEntity> seen) {
        if (!seen.add(node)) return;
        for (LaserMachineBlockEntity next : edges.getOrDefault(node, Set.of()))
            reachable(next, edges, seen);
    }

    // Post-order depth-first walk; the caller reverses the result to get a topological order.
    private static void sort(LaserMachineBlockEntity node,
            Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> edges,
            Map<LaserMachineBlockEntity, Integer> state, List<LaserMachineBlockEntity> order) {
        // Any recorded state stops the walk, so a node met again while still in progress (state 1)
        // breaks a cycle instead of recursing. Example: edges D1→D2, D1→D3, D2→D3 give post-order
        // D3, D2, D1, reversed to D1, D2, D3.
        if (state.containsKey(node)) return;
        state.put(node, 1);
        for (LaserMachineBlockEntity next : edges.getOrDefault(node, Set.of()).stream().sorted(ORDER).toList())
            sort(next, edges, state, order);
        state.put(node, 2);
        order.add(node);
    }

    /**
     * Output faces are those in side mode 2, except a face whose port would sit on the controller
     * block itself; their order follows Direction.values(), which fixes which face index gets
     * which split portion.
     */
    private static List<Direction> outputs(LaserMachineBlockEntity matrix) {
        return Arrays.stream(Direction.values())
                .filter(d -> matrix.sideMode(d) == 2
                        && !matrix.center().relative(d, 3).equals(matrix.getBlockPos()))
                .toList();
    }

    /**
     * Maps each cell where a beam meets a formed, enabled machine: cores at their block,
     * deflectors at each optical-side port that actually holds a port block, receivers three
     * blocks behind their center, and other non-emitter kinds at their center. A later candidate
     * with the same cell overwrites an earlier one.
     */
    private static Map<BlockPos, LaserMachineBlockEntity> ports(ServerLevel level,
            List<LaserMachineBlockEntity> candidates) {
        HashMap<BlockPos, LaserMachineBlockEntity> ports = new HashMap<>();
        for (LaserMachineBlockEntity node : candidates) {
            if (!node.formed() || !node.enabled()) continue;
            if (node.kind() == LaserKind.CORE) ports.put(node.getBlockPos(), node);
            else if (node.kind() == LaserKind.DEFLECTOR)
                for (Direction side : Direction.values()) {
                    BlockPos port = node.center().relative(side, 3);
                    if (node.supportsOpticalSide(side) && !port.equals(node.getBlockPos())
                            && level.getBlockState(port).is((Block) LaserContent.PORT.get())) ports.put(port, node);
                }
            else if (node.kind() == LaserKind.RECEIVER)
                ports.put(node.center().relative(node.forward().getOpposite(), 3), node);
            else if (node.kind() != LaserKind.EMITTER) ports.put(node.center(), node);
        }
        return ports;
    }

    /**
     * Follows a beam without paying any cost to find the deflector it would enter, or null.
     * Machines facing along the beam continue it from their cell with range reduced by the
     * distance travelled (a constraint resets it instead), and custom modifiers continue it with
     * range 64; range 16 with an enhancement 5 cells out continues with 11. It stops on an
     * unloaded chunk, a core, receiver, focus, wrong-facing machine or target, a blocked cell, a
     * revisit, or after 128 hops.
     */
    private static LaserMachineBlockEntity nextMatrix(ServerLevel level,
            Map<BlockPos, LaserMachineBlockEntity> ports, BlockPos start, Direction direction, int range) {
        HashSet<BlockPos> visited = new HashSet<>();
        for (int hops = 0; hops < 128 && range > 0; hops++) {
            boolean continued = false;
            for (int distance = 1; distance <= range; distance++) {
                BlockPos pos = start.relative(direction, distance);
                if (!level.hasChunkAt(pos)) return null;
                LaserMachineBlockEntity target = ports.get(pos);
                if (target != null) {
                    if (target.kind() == LaserKind.DEFLECTOR)
                        return target.sideMode(direction.getOpposite()) == 1 ? target : null;
                    if (target.forward() != direction || target.kind() == LaserKind.CORE
                            || target.kind() == LaserKind.RECEIVER || target.kind() == LaserKind.FOCUS
                            || !visited.add(target.getBlockPos())) return null;
                    range = target.kind() == LaserKind.CONSTRAINT
                            ? MachineSettings.intValue(MachineSettings.LASER_CONSTRAINT_RANGE)
                            : range - distance; start = pos; continued = true; break;
                }
                BlockState block = OpticalChanges.block(level, pos);
                ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block.getBlock());
                if (LaserExtensions.target(id) != null) return null;
                if (LaserExtensions.modifier(id) == null) {
                    if (!OpticalChanges.clear(level, pos)) return null;
                } else {
                    if (!visited.add(pos)) return null;
                    start = pos;
                    range = 64;
                    continued = true;
                    break;
                }
            }
            // Range ran out with nothing to follow.
            if (!continued) return null;
        }
        return null;
    }

    // Splits total across the sources in proportion to their shares, using cumulative rounding so nothing is lost.
    private static Map<LaserMachineBlockEntity, Long> scale(Map<LaserMachineBlockEntity, Long> shares, long total) {
        long original = shares.values().stream().mapToLong(Long::longValue).sum();
        long seen = 0L, allocated = 0L;
        LinkedHashMap<LaserMachineBlockEntity, Long> result = new LinkedHashMap<>();
        // Example: shares {A:3, B:1} with A first in ORDER and total 10: A's cumulative bound is
        // 10·3/4 = 7 and B's is 10·4/4 = 10, so A gets 7 and B gets 3. A source whose bound
        // doesn't rise is left out, and a non-positive sum or total yields an empty map.
        if (original <= 0L || total <= 0L) return result;
        for (LaserMachineBlockEntity source : shares.keySet().stream().sorted(ORDER).toList()) {
            seen += shares.get(source);
            // BigInteger keeps total times seen from wrapping when both are large.
            long next = BigInteger.valueOf(total).multiply(BigInteger.valueOf(seen))
                    .divide(BigInteger.valueOf(original)).longValueExact();
            if (next > allocated) result.put(source, next - allocated);
            allocated = next;
        }
        return Map.copyOf(result);
    }

    /**
     * Mutable state of one batch: the beam queue, per-deflector inputs, and per-root records of
     * machines, energies, cells and watched blocks that publish turns into each root's path and
     * route.
     */
    private static final class Batch {
        final ServerLevel level;
        final long now;
        final Map<BlockPos, LaserMachineBlockEntity> ports;
        final List<LaserMachineBlockEntity> order;
        final Set<LaserMachineBlockEntity> roots = new LinkedHashSet<>();
        /**
         * Machines each root's energy passed through, starting with the root itself.
         */
        final Map<LaserMachineBlockEntity, Set<LaserMachineBlockEntity>> nodes = new HashMap<>();
        /**
         * Energy each root delivered to each machine, summed over every beam that reached it.
         */
        final Map<LaserMachineBlockEntity, Map<LaserMachineBlockEntity, Long>> powers = new HashMap<>();
        final List<SharedLine> lines = new ArrayList<>();
        final List<SharedTarget> targets = new ArrayList<>();
        /**
         * Empty cells each root's beams crossed, later checked through LaserNetwork.valid.
         */
        final Map<LaserMachineBlockEntity, Set<BlockPos>> clearCells = new HashMap<>();
        /**
         * Block state seen at each watched position, per root, so a changed block makes that
         * root's path invalid.
         */
        final Map<LaserMachineBlockEntity, Map<BlockPos, BlockState>> watched = new HashMap<>();
        final ArrayDeque<Beam> queue = new ArrayDeque<>();
        /**
         * Beams that entered each deflector, held until the deflector's turn in order.
         */
        final Map<LaserMachineBlockEntity, List<Beam>> inputs = new HashMap<>();
        /**
         * Port and machine cells already entered in this batch; the first beam to reach one takes
         * it and later beams end there.
         */
        final Set<BlockPos> claims = new HashSet<>();
        /**
         * Deflectors already combined; a beam reaching one afterwards, for example around a cycle,
         * is not accepted.
         */
        final Set<LaserMachineBlockEntity> evaluated = new HashSet<>();
        /**
         * hops counts dequeued beams (at most 128) and steps counts traced cells (at most 512)
         * across the whole batch.
         */
        int hops, steps;

        Batch(ServerLevel level, long now, Map<BlockPos, LaserMachineBlockEntity> ports,
                List<LaserMachineBlockEntity> order) {
            this.level = level;
            this.now = now;
            this.ports = ports;
            this.order = order;
        }

        /**
         * Lines are capped at 128 per batch and zero-length ones are skipped.
         */
        void line(BlockPos from, BlockPos to, long energy, Map<LaserMachineBlockEntity, Long> shares) {
            if (lines.size() < 128 && !from.equals(to))
                lines.add(new SharedLine(new LaserSegment(from.getCenter(), to.getCenter(),
                        energy, false, false), shares));
        }

        /**
         * Credits node only to contributors that are roots of this batch; shares from emitters
         * outside it are ignored.
         */
        void activity(LaserMachineBlockEntity node, Map<LaserMachineBlockEntity, Long> shares) {
            for (var e : shares.entrySet()) if (nodes.containsKey(e.getKey())) {
                nodes.get(e.getKey()).add(node);
                powers.get(e.getKey()).merge(node, e.getValue(), Long::sum);
            }
        }

        void cell(BlockPos position, Map<LaserMachineBlockEntity, Long> shares) {
            for (LaserMachineBlockEntity root : shares.keySet())
                clearCells.computeIfAbsent(root, ignored -> new LinkedHashSet<>()).add(position);
        }

        void watch(BlockPos position, BlockState state, Map<LaserMachineBlockEntity, Long> shares) {
            for (LaserMachineBlockEntity root : shares.keySet())
                watched.computeIfAbsent(root, ignored -> new HashMap<>())
                        .put(position.immutable(), state);
        }

        // Keeps only the shares whose emitter is still present and whose path so far is still intact.
        Map<LaserMachineBlockEntity, Long> validShares(Map<LaserMachineBlockEntity, Long> shares) {
            HashMap<LaserMachineBlockEntity, Long> valid = new HashMap<>();
            for (var e : shares.entrySet()) {
                LaserMachineBlockEntity root = e.getKey();
                // A root must still be the block entity at its own position in this level, loaded
                // and enabled.
                if (root.isRemoved() || !root.enabled() || root.getLevel() != level
                        || !level.hasChunkAt(root.getBlockPos())
                        || level.getBlockEntity(root.getBlockPos()) != root) continue;
                // The path so far has no targets; it checks only the machines, cells and watched
                // blocks recorded for the root up to now.
                LaserNetwork.Path prefix = new LaserNetwork.Path(List.copyOf(nodes.getOrDefault(root, Set.of())),
                        List.copyOf(clearCells.getOrDefault(root, Set.of())),
                        Map.copyOf(watched.getOrDefault(root, Map.of())), List.of());
                if (LaserNetwork.valid(level, prefix)) valid.put(root, e.getValue());
            }
            return Map.copyOf(valid);
        }

        /**
         * Drops a beam whose deflector face stopped being an output, or whose valid shares add to
         * nothing; otherwise energy becomes the sum of the remaining shares, so a beam of 300
         * carrying a 100 share from a removed emitter continues at 200.
         */
        Beam prune(Beam beam) {
            if (beam.physicalSource().kind() == LaserKind.DEFLECTOR
                    && beam.physicalSource().sideMode(beam.direction()) != 2) return null;
            Map<LaserMachineBlockEntity, Long> valid = validShares(beam.shares());
            long energy = valid.values().stream().mapToLong(Long::longValue).sum();
            return energy <= 0L ? null : new Beam(beam.start(), beam.direction(), energy,
                    beam.range(), beam.visited(), valid, beam.physicalSource());
        }

        /**
         * Traces the seed beams first, then visits deflectors in topological order, draining new
         * beams after each one so downstream deflectors have their inputs before their turn.
         */
        void run() {
            drain();
            for (LaserMachineBlockEntity matrix : order) {
                // Marked before combining, so beams produced from here can't be accepted back into
                // it.
                evaluated.add(matrix);
                List<Beam> arriving = inputs.getOrDefault(matrix, List.of()).stream()
                        .map(this::prune).filter(Objects::nonNull).toList();
                if (arriving.isEmpty()) continue;
                long total = 0L;
                HashMap<LaserMachineBlockEntity, Long> shares = new HashMap<>();
                HashSet<BlockPos> visited = new HashSet<>();
                boolean overLimit = false;
                for (Beam beam : arriving) {
                    // overLimit records that LaserMath.boost rejected the combined energy; the
                    // deflector is then shut down for this tick.
                    try { total = LaserMath.boost(total, beam.energy()); }
                    catch (IllegalArgumentException tooStrong) { overLimit = true; }
                    beam.shares().forEach((contributor, power) -> shares.merge(contributor, power, Long::sum));
                    visited.addAll(beam.visited());
                }
                if (overLimit || total > MachineSettings.beamLimit()) {
                    matrix.status = "beam_limit";
                    matrix.activeUntil = 0L;
                    matrix.lastPower = 0L;
                    matrix.sync();
                    continue;
                }
                // Listeners see the combined total as both input and output and may cancel, change
                // the output energy or change the range.
                LaserEvents.BeforeModifier event = new LaserEvents.BeforeModifier(level, matrix.getBlockPos(),
                        BuiltInRegistries.BLOCK.getKey(matrix.getBlockState().getBlock()), total, total,
                        MachineSettings.intValue(MachineSettings.LASER_DEFLECTOR_RANGE));
                NeoForge.EVENT_BUS.post(event);
                matrix.checkStructure();
                // The event or structure check may have changed the deflector, so every arriving
                // beam must still enter through an input face (mode 1).
                if (event.isCanceled() || !matrix.formed() || !matrix.enabled()
                        || arriving.stream().anyMatch(b -> matrix.sideMode(b.direction().getOpposite()) != 1))
                    continue;
                if (event.outputEnergy() > MachineSettings.beamLimit()) {
                    matrix.status = "beam_limit";
                    matrix.sync();
                    continue;
                }
                // Output is reattributed to contributors in proportion to what each sent in, then
                // filtered to those still valid.
                Map<LaserMachineBlockEntity, Long> allocationShares = validShares(
                        scale(shares, event.outputEnergy()));
                long power = allocationShares.values().stream().mapToLong(Long::longValue).sum();
                List<Direction> faces = outputs(matrix);
                if (power <= 0L || faces.isEmpty()) {
                    matrix.status = faces.isEmpty() ? "no_outputs" : "idle";
                    matrix.sync();
                    continue;
                }
                // Adding the deflector to visited stops its own output beams from re-entering it.
                visited.add(matrix.getBlockPos());
                activity(matrix, allocationShares);
                long[] split = LaserMath.split(power, faces.size());
                ArrayList<Map<LaserMachineBlockEntity, Long>> outputShares = new ArrayList<>();
                for (int i = 0; i < faces.size(); i++) outputShares.add(new HashMap<>());
                // Attribute each output's energy to sources by splitting the running total per source.
                long cumulative = 0L;
                // For face i a source gets the increase in split(cumulative)[i] caused by adding
                // its power; whenever no face's portion shrinks as the total grows, these
                // increases add up to split[i] for the final cumulative, which equals power.
                long[] previous = new long[faces.size()];
                for (LaserMachineBlockEntity source : allocationShares.keySet().stream()
                        .sorted(ORDER).toList()) {
                    cumulative += allocationShares.get(source);
                    long[] current = LaserMath.split(cumulative, faces.size());
                    for (int i = 0; i < faces.size(); i++)
                        if (current[i] > previous[i]) outputShares.get(i).put(source, current[i] - previous[i]);
                    previous = current;
                }
                for (int i = 0; i < faces.size(); i++) if (split[i] > 0L) {
                    Direction d = faces.get(i);
                    // The line runs from center to the face's port, and the output beam is traced
                    // onward from that port.
                    BlockPos out = matrix.center().relative(d, 3);
                    Map<LaserMachineBlockEntity, Long> allocation = Map.copyOf(outputShares.get(i));
                    line(matrix.center(), out, split[i], allocation);
                    // With a non-positive event range the output is drawn but not traced.
                    if (event.range() > 0) queue.add(new Beam(out, d, split[i], event.range(),
                            new HashSet<>(visited), allocation, matrix));
                }
                // Draining here, before the next deflector in order, delivers this deflector's
                // outputs to their inputs first.
                drain();
            }
        }

        /**
         * Traces queued beams cell by cell until the queue empties or the hop, step or line budget
         * runs out. A beam ends at the first machine port, accepting target, custom modifier or
         * blocked cell; machines and modifiers that pass it on queue a new beam from their cell,
         * and deflector hits are filed in inputs for run.
         */
        void drain() {
            while (!queue.isEmpty() && hops++ < 128 && steps < 512 && lines.size() < 128) {
                Beam beam = prune(queue.removeFirst());
                if (beam == null) continue;
                BlockPos end = beam.start();
                boolean drawn = false;
                // Because steps++ sits in the condition, a beam cut short by the step budget is
                // drawn to the last cell it reached.
                for (int distance = 1; distance <= beam.range() && steps++ < 512; distance++) {
                    BlockPos pos = beam.start().relative(beam.direction(), distance);
                    if (!level.hasChunkAt(pos)) break;
                    LaserMachineBlockEntity target = ports.get(pos);
                    if (target != null) {
                        end = pos;
                        line(beam.start(), end, beam.energy(), beam.shares());
                        drawn = true;
                        if (target.kind() == LaserKind.DEFLECTOR) {
                            Direction face = beam.direction().getOpposite();
                            // Accepted only at a real input port of a deflector not yet visited by
                            // this beam and not yet evaluated, and only for the first beam to
                            // claim that port this batch.
                            if (target.sideMode(face) == 1 && target.center().relative(face, 3).equals(pos)
                                    && !beam.visited().contains(target.getBlockPos())
                                    && !evaluated.contains(target) && claims.add(pos)) {
                                line(pos, target.center(), beam.energy(), beam.shares());
                                inputs.computeIfAbsent(target, ignored -> new ArrayList<>()).add(beam);
                            }
                        } else if (target.forward() == beam.direction() && target.kind() != LaserKind.CORE
                                && target.kind() != LaserKind.RECEIVER
                                && !beam.visited().contains(target.getBlockPos())
                                && claims.add(target.getBlockPos())) {
                            long power = beam.energy();
                            long cost = 0L, ehv = 0L;
                            // Range left after reaching the machine; a constraint replaces it with
                            // its own range and a focus sets 7.
                            int range = beam.range() - distance;
                            try {
                                // Costs are computed here but paid only after the event and
                                // validity checks, so a cancelled or over-limit hop charges
                                // nothing.
                                switch (target.kind()) {
                                    case CONSTRAINT -> { cost = LaserSettings.constraintFe();
                                        range = MachineSettings.intValue(MachineSettings.LASER_CONSTRAINT_RANGE); }
                                    case ENHANCEMENT -> { cost = target.boost();
                                        power = LaserMath.boost(power, cost); }
                                    case BURST -> { ehv = LaserSettings.burstEhv();
                                        power = MachineSettings.amplify(power); }
                                    case FOCUS -> range = 7;
                                    default -> { }
                                }
                            } catch (IllegalArgumentException tooStrong) {
                                // A boost that LaserMath rejects marks the machine over the limit
                                // and ends the beam.
                                target.status = "beam_limit";
                                target.sync();
                                break;
                            }
                            LaserEvents.BeforeModifier event = new LaserEvents.BeforeModifier(level,
                                    target.getBlockPos(), BuiltInRegistries.BLOCK.getKey(target.getBlockState().getBlock()),
                                    beam.energy(), power, range);
                            NeoForge.EVENT_BUS.post(event);
                            target.checkStructure();
                            if (event.isCanceled() || !target.formed() || !target.enabled()) break;
                            if (event.outputEnergy() > MachineSettings.beamLimit()) {
                                target.status = "beam_limit";
                                target.sync();
                                break;
                            }
                            Map<LaserMachineBlockEntity, Long> allocation = validShares(
                                    scale(beam.shares(), event.outputEnergy()));
                            power = allocation.values().stream().mapToLong(Long::longValue).sum();
                            range = event.range();
                            // A machine that can't pay its cost ends the beam without being
                            // credited.
                            if (power <= 0L || !target.tryPay(cost, ehv, false)) break;
                            activity(target, allocation);
                            target.lastPower = power;
                            // Same 22-tick lease as emitters: published at tick 100, the machine
                            // counts as working through tick 121 unless renewed.
                            target.activeUntil = now + 22L;
                            target.status = "working";
                            target.sync();
                            HashSet<BlockPos> visited = new HashSet<>(beam.visited());
                            visited.add(target.getBlockPos());
                            if (target.kind() == LaserKind.FOCUS) {
                                ArrayList<LaserSegment> focusLines = new ArrayList<>();
                                ArrayList<LaserMachineBlockEntity> focusNodes = new ArrayList<>();
                                ArrayList<BlockPos> focusCells = new ArrayList<>();
                                HashMap<BlockPos, BlockState> focusWatched = new HashMap<>();
                                // The supplier recomputes the still-valid power each time it is
                                // called.
                                LaserNetwork.focus(level, target, power, now, focusLines, focusNodes,
                                        focusCells, focusWatched, () -> validShares(allocation).values()
                                                .stream().mapToLong(Long::longValue).sum());
                                Map<LaserMachineBlockEntity, Long> focusAllocation = validShares(allocation);
                                focusCells.forEach(position -> cell(position, allocation));
                                focusWatched.forEach((position, blockState) ->
                                        watch(position, blockState, allocation));
                                for (LaserSegment l : focusLines)
                                    if (lines.size() < 128) lines.add(new SharedLine(l, scale(focusAllocation, l.energy())));
                                focusNodes.forEach(node -> activity(node, scale(focusAllocation, node.lastPower)));
                            } else if (range > 0) queue.add(new Beam(pos, beam.direction(), power, range,
                                    visited, allocation, beam.physicalSource()));
                        }
                        // The traced beam always stops at the first port it meets; any
                        // continuation is a new queued beam.
                        break;
                    }
                    BlockState state = OpticalChanges.block(level, pos);
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    LaserExtensions.LaserTarget customTarget = LaserExtensions.target(id);
                    // A custom target that declines lets the same cell be checked as a modifier or
                    // obstacle next.
                    if (customTarget != null) {
                        watch(pos, state, beam.shares());
                        LaserMachineBlockEntity physical = beam.physicalSource();
                        LaserExtensions.TargetContext context = new LaserExtensions.TargetContext(level, pos.immutable(),
                                beam.direction(), beam.energy(), now, physical.getBlockPos(), physical.identity());
                        if (customTarget.accept(context)) {
                            targets.add(new SharedTarget(new LaserNetwork.ExternalTarget(customTarget, context),
                                    beam.shares()));
                            end = pos;
                            break;
                        }
                    }
                    LaserExtensions.LaserModifier custom = LaserExtensions.modifier(id);
                    if (custom != null) {
                        watch(pos, state, beam.shares());
                        end = pos;
                        line(beam.start(), end, beam.energy(), beam.shares());
                        drawn = true;
                        // A modifier already on the beam's path is drawn to but not applied again.
                        if (!beam.visited().contains(pos)) {
                            LaserExtensions.ModifierResult result = custom.modify(
                                    new LaserExtensions.BeamContext(level, pos, beam.direction(), beam.energy(),
                                            beam.range() - distance, now));
                            if (result != null && level.hasChunkAt(pos)) {
                                LaserEvents.BeforeModifier event = new LaserEvents.BeforeModifier(level, pos, id,
                                        beam.energy(), result.energy(), result.range());
                                NeoForge.EVENT_BUS.post(event);
                                // The block must be unchanged after the modifier and event ran,
                                // and the new energy must be positive and within the beam limit
                                // with a positive range.
                                if (!event.isCanceled() && level.hasChunkAt(pos)
                                        && level.getBlockState(pos).equals(state)
                                        && event.outputEnergy() > 0L
                                        && event.outputEnergy() <= MachineSettings.beamLimit()
                                        && event.range() > 0) {
                                    HashSet<BlockPos> visited = new HashSet<>(beam.visited());
                                    visited.add(pos);
                                    Map<LaserMachineBlockEntity, Long> allocation =
                                            validShares(scale(beam.shares(), event.outputEnergy()));
                                    long energy = allocation.values().stream().mapToLong(Long::longValue).sum();
                                    if (energy > 0L) queue.add(new Beam(pos, beam.direction(), energy,
                                            event.range(), visited, allocation, beam.physicalSource()));
                                }
                            }
                        }
                        break;
                    }
                    // A blocked cell ends the beam there; its line is drawn after the loop.
                    if (!OpticalChanges.clear(level, pos)) {
                        end = pos;
                        break;
                    }
                    end = pos;
                    // Each crossed cell is recorded for every contributor, so a block placed there
                    // later invalidates their paths.
                    cell(pos, beam.shares());
                    if (distance == beam.range()) {
                        line(beam.start(), end, beam.energy(), beam.shares());
                        drawn = true;
                    }
                }
                // A beam that ended without a line (blocked, taken by a target, unloaded chunk or
                // step budget) is drawn to its last end.
                if (!drawn) line(beam.start(), end, beam.energy(), beam.shares());
            }
        }

        /**
         * Turns batch results into routes for each surviving root, skipping roots whose recorded
         * path no longer validates, then redraws all live routes and reconciles this batch's
         * targets.
         */
        void publish() {
            // lastPower set here is replaced by refresh below, which sums the live routes' powers,
            // including the root's own emitterFe entry.
            for (LaserMachineBlockEntity root : roots) if (!root.isRemoved() && root.enabled() && root.formed()) {
                List<SharedLine> ownedLines = lines.stream().filter(l -> l.shares().containsKey(root)).toList();
                List<SharedTarget> ownedTargets = targets.stream().filter(t -> t.shares().containsKey(root)).toList();
                LaserNetwork.Path path = new LaserNetwork.Path(List.copyOf(nodes.get(root)),
                        List.copyOf(clearCells.getOrDefault(root, Set.of())),
                        Map.copyOf(watched.getOrDefault(root, Map.of())), List.of());
                // A root whose machines, cells or watched blocks no longer match the world gets no
                // route and is blanked.
                if (!LaserNetwork.valid(level, path)) {
                    root.segments = List.of();
                    root.lastPower = 0L;
                    root.activeUntil = 0L;
                    root.refreshLaserLights();
                    root.sync();
                    continue;
                }
                // The lease runs 22 ticks: published at tick 100, the route is live through tick
                // 121.
                ROUTES.put(root, new Route(ownedLines, ownedTargets,
                        Map.copyOf(powers.get(root)), now + 22L));
                LaserNetwork.PATHS.put(root, path);
                root.activeUntil = now + 22L;
                root.lastPower = LaserSettings.emitterFe();
                root.status = "working";
            }
            refresh();
            for (SharedTarget shared : targets) {
                long remaining = activePower(shared.shares());
                LaserNetwork.ExternalTarget target = shared.target();
                LaserExtensions.TargetContext c = target.context();
                // A target whose contributors are all stale is deactivated unless another live
                // route still reaches it; if some energy remains but differs from what its context
                // carried, the lease is renewed with the new amount.
                if (remaining <= 0L && !targetRetained(target)) {
                    shared.deactivate();
                } else if (remaining > 0L && remaining != c.energy()) {
                    target.hook().refreshLease(new LaserExtensions.TargetContext(c.level(), c.position(),
                            c.incoming(), remaining, c.batchTick(), c.source(), c.sourceIdentity()));
                }
            }
        }
    }
}
