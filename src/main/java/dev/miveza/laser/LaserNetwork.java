/*
 * Traces laser beams from emitters through modifier machines, deflectors, extension blocks and
 * focus matrices, paying energy at each stage. The result is a list of drawable segments and a
 * cached Path for each emitter. tick drives the cycle: it drops a path as soon as valid reports a
 * broken node, cell or watched block, rebuilds it with processEmitter every 20 game ticks, and
 * applies beam and constraint-field damage at a configured interval. processEmitter walks a queue
 * of Beam records and claims each machine input once per game tick per level. clear and the
 * stopLost helpers undo machine activity, visuals and extension targets when a route shrinks or
 * vanishes.
 */
package dev.miveza.laser;

import com.mojang.authlib.GameProfile;

import dev.miveza.ModContent;
import dev.miveza.api.LaserEvents;
import dev.miveza.api.LaserExtensions;
import dev.miveza.config.MachineSettings;
import dev.miveza.core.LaserMath;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class LaserNetwork {
    /**
     * MAX_HOPS caps how many queued beams one rebuild may pop, and MAX_STEPS caps the cells walked
     * across all of them, so a branching deflector network stays bounded. OPERATOR is the profile
     * of the fake player that breakCell uses for permission checks and break events.
     */
    private static final int MAX_HOPS = 128, MAX_STEPS = 512; private static final GameProfile OPERATOR = new GameProfile(UUID.fromString("eeaab42b-c9b2-4b91-bb26-7d8682c8c804"), "[Simulation Laser]");
    /**
     * Resolved in the level's damage type registry on every damage pass, where getHolderOrThrow
     * throws if the entry is absent.
     */
    private static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ModContent.id("high_energy_laser"));
    /**
     * An extension target that accepted a beam, kept with the exact context it accepted so that
     * deactivate later receives the same position and data.
     */
    record ExternalTarget(LaserExtensions.LaserTarget hook, LaserExtensions.TargetContext context) {}
    /**
     * Result of one rebuild. nodes are the machines the beam passed or fed, clearCells must stay
     * passable, watched maps cells to the block state they must keep, and targets are accepted
     * extension hooks; valid checks only the first three.
     */
    record Path(List<LaserMachineBlockEntity> nodes, List<BlockPos> clearCells, Map<BlockPos, BlockState> watched, List<ExternalTarget> targets) {}
    /**
     * Weak keys keep a root machine that the level has dropped from staying reachable through its
     * cached path.
     */
    static final Map<LaserMachineBlockEntity, Path> PATHS = new WeakHashMap<>();
    // Machine inputs already fed by some emitter during the current game tick.
    private static final Map<ServerLevel, Claims> CLAIMS = new WeakHashMap<>(); private static final class Claims { long tick = -1L; final Set<BlockPos> inputs = new HashSet<>(); }
    private LaserNetwork() {}
    public static void register(LaserMachineBlockEntity core) {}
    /**
     * Invalidates the level's optical cache first, so that later checks cannot reuse a stale
     * verdict. It then clears this machine's own path and every other cached path that lists it as
     * a node. The key set is copied because clear removes entries during the loop.
     */
    public static void unregister(LaserMachineBlockEntity core) { OpticalChanges.invalidate(core.getLevel()); clear(core); for (LaserMachineBlockEntity root : List.copyOf(PATHS.keySet())) if (PATHS.get(root) != null && PATHS.get(root).nodes().contains(core)) clear(root); }
    /**
     * Called for any machine, but only emitters on a server level act. The work is split into a
     * validity check every tick, a full rebuild every 20 ticks and damage at the configured
     * interval.
     */
    public static void tick(LaserMachineBlockEntity emitter) {
        if (!(emitter.getLevel() instanceof ServerLevel level)) return;
        if (emitter.kind() != LaserKind.EMITTER) return;
        // A cached path is rechecked every tick rather than at the next rebuild, so a broken block
        // or disabled node stops the beam within one tick. With no cached path, only the emitter's
        // own state is checked.
        Path changed = PATHS.get(emitter); if (!emitter.enabled() || !emitter.formed() || changed != null && !valid(level, changed)) { clear(emitter); return; }
        // Example: a rebuild runs at game time 40, and ticks 41 to 59 only validate. The
        // activeUntil of now + 22, set during a rebuild, outlasts that 20-tick gap.
        long now = level.getGameTime(); if (now % 20L == 0L) processEmitter(emitter);
        // Damage needs the emitter still active with segments. Only the path nodes that
        // DeflectorBatchRouter.ownsNode assigns to this emitter can add constraint-field damage.
        if (now % MachineSettings.intValue(MachineSettings.LASER_DAMAGE_INTERVAL) == 0L && emitter.activeUntil > now && !emitter.segments.isEmpty()) { Path current = PATHS.get(emitter); damage(level, emitter.segments, current == null ? List.of() : current.nodes().stream().filter(node -> DeflectorBatchRouter.ownsNode(emitter, node)).toList()); }
    }
    /**
     * Fails when any node is removed, unloaded, disabled or no longer formed after its structure
     * is rechecked. Only then does it consult the OpticalChanges cache, and it remembers the cell
     * and watched result for later calls.
     */
    static boolean valid(ServerLevel level, Path path) {
        for (LaserMachineBlockEntity node : path.nodes()) if (node.isRemoved() || !level.hasChunkAt(node.getBlockPos()) || !node.enabled()) return false; else { node.checkStructure(); if (!node.formed()) return false; }
        Boolean cached = OpticalChanges.valid(level, path); if (cached != null) return cached;
        // A clear cell in an unloaded chunk counts as broken, the same as one that became blocked.
        boolean ok = true; for (BlockPos pos : path.clearCells()) if (!level.hasChunkAt(pos) || !OpticalChanges.clear(level, pos)) { ok = false; break; }
        // Watched entries compare the whole block state, so even a property change at an extension
        // block invalidates the path.
        if (ok) for (var watched : path.watched().entrySet()) if (!level.hasChunkAt(watched.getKey()) || !OpticalChanges.block(level, watched.getKey()).equals(watched.getValue())) { ok = false; break; }
        OpticalChanges.remember(level, path, ok); return ok;
    }
    private static void clear(LaserMachineBlockEntity emitter) { clear(emitter, true); }
    /**
     * With stopLasers false, only the cached path and router entry are dropped, leaving power,
     * timers and visuals for a rebuild to overwrite. With true, every old target is deactivated,
     * each old node not retained by DeflectorBatchRouter is zeroed, and the root's segments are
     * reset.
     */
    static void clear(LaserMachineBlockEntity root, boolean stopLasers) {
        Path old = PATHS.remove(root); DeflectorBatchRouter.remove(root, stopLasers); if (!stopLasers) return;
        if (stopLasers) stopLostTargets(old, List.of());
        if (old != null) for (LaserMachineBlockEntity node : old.nodes()) {
            if (DeflectorBatchRouter.retained(node)) continue;
            // Setting activeUntil to 0 ends the node's active window at once, and sync publishes
            // the zeroed state.
            node.activeUntil = 0L; node.lastPower = 0L; if (stopLasers) node.stopCollapseVisuals(); node.sync();
        }
        // The root is synced only when it had segments or power to reset, so an idle emitter sends
        // no redundant update.
        if (!root.segments.isEmpty() || root.lastPower != 0L) { root.segments = List.of(); root.lastPower = 0L; root.activeUntil = 0L; root.sync(); }
        if (stopLasers) root.refreshLaserLights();
    }
    /**
     * Rebuilds the emitter's whole route. When DeflectorBatchRouter.process reports that it
     * handled the emitter, nothing else runs.
     */
    public static void processEmitter(LaserMachineBlockEntity emitter) {
        if (!(emitter.getLevel() instanceof ServerLevel level)) return;
        if (DeflectorBatchRouter.process(emitter)) return;
        // previous is held locally because clear(emitter, false) removes it from PATHS. At the end
        // it is compared against the new route to stop cores and targets no longer reached.
        Path previous = PATHS.get(emitter); clear(emitter, false); emitter.checkStructure();
        // Since PATHS no longer holds previous, clear(emitter) finds no old path here, so previous
        // cores and targets are stopped explicitly, here and on the next line.
        if (LaserSettings.emitterFe() > MachineSettings.beamLimit()) { clear(emitter); emitter.status = "beam_limit"; stopLostCores(previous, List.of()); stopLostTargets(previous, List.of()); emitter.refreshLaserLights(); emitter.sync(); return; }
        // The emitter pays emitterFe once per rebuild, which is once per 20 ticks; failure ends
        // the beam with status no_energy.
        if (!emitter.enabled() || !emitter.formed() || !emitter.tryPay(LaserSettings.emitterFe(), 0L, false)) { clear(emitter); stopLostCores(previous, List.of()); stopLostTargets(previous, List.of()); emitter.refreshLaserLights(); emitter.status = "no_energy"; emitter.sync(); return; }
        // At most 256 controllers of the level are considered, so machines beyond that cannot be
        // hit in this rebuild.
        long now = level.getGameTime(); List<LaserMachineBlockEntity> controllers = LaserStructureIndex.controllers(level).stream().limit(256L).toList();
        // ports maps the cell where a beam must arrive to the machine it enters. That cell is a
        // core's own block, each deflector port block three cells out on a supported side other
        // than its own position, the cell three behind a receiver's center, or the center for
        // other kinds. Emitters never appear.
        for (LaserMachineBlockEntity controller : controllers) controller.checkStructure(); HashMap<BlockPos, LaserMachineBlockEntity> ports = new HashMap<>();
        for (LaserMachineBlockEntity controller : controllers) if (controller.formed() && controller.enabled() && controller != emitter) if (controller.kind() == LaserKind.CORE) ports.put(controller.getBlockPos(), controller);
            else if (controller.kind() == LaserKind.DEFLECTOR) { for (Direction side : Direction.values()) { BlockPos port = controller.center().relative(side, 3); if (controller.supportsOpticalSide(side) && !port.equals(controller.getBlockPos()) && level.getBlockState(port).is(LaserContent.PORT.get())) ports.put(port, controller); } }
            else if (controller.kind() == LaserKind.RECEIVER) ports.put(controller.center().relative(controller.forward().getOpposite(), 3), controller);
            else if (controller.kind() != LaserKind.EMITTER) ports.put(controller.center(), controller);
        // The first beam starts two cells in front of the emitter center, with the emitter's full
        // energy and configured range, and visited holds the emitter so no route loops back into
        // it. Claims reset only when the game time changes, so inputs fed earlier in the same tick
        // by other emitters stay blocked.
        ArrayList<LaserSegment> lines = new ArrayList<>(); ArrayList<LaserMachineBlockEntity> nodes = new ArrayList<>(); nodes.add(emitter); ArrayList<BlockPos> cells = new ArrayList<>(); HashMap<BlockPos, BlockState> watched = new HashMap<>(); ArrayDeque<Beam> queue = new ArrayDeque<>(); ArrayList<ExternalTarget> external = new ArrayList<>(); BlockPos first = emitter.center().relative(emitter.forward(), 2); queue.add(new Beam(first, emitter.forward(), LaserSettings.emitterFe(), MachineSettings.intValue(MachineSettings.LASER_EMITTER_RANGE), new HashSet<>(Set.of(emitter.getBlockPos())))); int hops = 0, steps = 0; Claims claims = CLAIMS.computeIfAbsent(level, ignored -> new Claims()); if (claims.tick != now) { claims.tick = now; claims.inputs.clear(); }
        while (!queue.isEmpty() && hops++ < MAX_HOPS && steps < MAX_STEPS && lines.size() < 128) { Beam beam = queue.removeFirst(); BlockPos furthest = beam.start(); boolean added = false;
            // steps is shared by all beams, so reaching 512 cuts a walk mid-beam. An unloaded
            // chunk ends the beam at the last cell reached.
            for (int range = 1; range <= beam.range() && steps++ < MAX_STEPS; range++) { BlockPos pos = beam.start().relative(beam.direction(), range); if (!level.hasChunkAt(pos)) break; LaserMachineBlockEntity controller = ports.get(pos);
                // The segment up to a port is drawn whether or not the machine then accepts the
                // beam.
                if (controller != null) { furthest = pos; add(lines, beam.start(), furthest, beam.energy(), false, false); added = true;
                    // A deflector accepts only on a side in mode 1 whose port is this exact cell.
                    // Other machines must face the beam's direction, and cores and receivers end
                    // the walk here with only the drawn segment.
                    if (controller.kind() == LaserKind.DEFLECTOR) { Direction inputSide = beam.direction().getOpposite(); if (controller.sideMode(inputSide) != 1 || !controller.center().relative(inputSide, 3).equals(pos)) break; }
                    else if (controller.forward() != beam.direction() || controller.kind() == LaserKind.CORE || controller.kind() == LaserKind.RECEIVER) break;
                    // Visited catches loops within one branch, such as two deflectors feeding each
                    // other. claims.add runs only for unvisited machines and returns false when
                    // another beam already fed this input this tick. Each branch copies visited,
                    // so sibling branches stay independent.
                    if (beam.visited().contains(controller.getBlockPos()) || !claims.inputs.add(controller.getBlockPos())) { controller.status = "invalid_loop_or_input"; controller.sync(); break; } HashSet<BlockPos> visited = new HashSet<>(beam.visited()); visited.add(controller.getBlockPos()); nodes.add(controller);
                    // Defaults pass the beam through with the same energy and the rest of the
                    // incoming range.
                    long next = beam.energy(), fe = 0L, ehv = 0L; int left = beam.range() - range;
                    // Constraint charges constraintFe and resets range, enhancement charges its
                    // boost and raises energy, burst charges burstEhv and amplifies, and focus
                    // limits range to 7. An IllegalArgumentException from these math calls is
                    // reported as beam_limit.
                    try { switch (controller.kind()) { case CONSTRAINT -> { fe = LaserSettings.constraintFe(); left = MachineSettings.intValue(MachineSettings.LASER_CONSTRAINT_RANGE); } case ENHANCEMENT -> { fe = controller.boost(); next = LaserMath.boost(next, fe); } case BURST -> { ehv = LaserSettings.burstEhv(); next = MachineSettings.amplify(next); } case FOCUS -> left = 7; default -> {} } }
                    catch (IllegalArgumentException capped) { controller.status = "beam_limit"; controller.sync(); break; }
                    // Listeners see position, block id, incoming energy, proposed output and
                    // range; they may change the output or range, or cancel.
                    LaserEvents.BeforeModifier event = new LaserEvents.BeforeModifier(level, controller.getBlockPos(), BuiltInRegistries.BLOCK.getKey(controller.getBlockState().getBlock()), beam.energy(), next, left);
                    NeoForge.EVENT_BUS.post(event); if (event.isCanceled()) { controller.status = "modifier_cancelled"; break; }
                    // Listeners can change the world, so after posting the code rechecks that the
                    // controller is still the block entity there, formed and enabled, that the
                    // emitter is intact, that the partial path is valid and that the deflector's
                    // side mode holds. Any failure ends the beam with no status; only then are the
                    // event's values adopted.
                    controller.checkStructure(); emitter.checkStructure(); if (controller.isRemoved() || !level.hasChunkAt(controller.getBlockPos()) || level.getBlockEntity(controller.getBlockPos()) != controller || !controller.formed() || !controller.enabled() || emitter.isRemoved() || !emitter.enabled() || !valid(level, new Path(List.copyOf(nodes), List.copyOf(cells), Map.copyOf(watched), List.of())) || controller.kind() == LaserKind.DEFLECTOR && controller.sideMode(beam.direction().getOpposite()) != 1) break; next = event.outputEnergy(); left = event.range();
                    if (next > MachineSettings.beamLimit()) { controller.status = "beam_limit"; controller.sync(); break; }
                    if (next == 0L) { controller.status = "idle"; controller.sync(); break; }
                    // Costs are paid only after every check passes. Focus gets a supplier that
                    // revalidates the route built so far and returns 0 once it broke, so a core is
                    // not fed through a broken route.
                    if (controller.tryPay(fe, ehv, false)) { controller.lastPower = next; controller.activeUntil = now + 22L; controller.status = "working"; controller.sync(); if (controller.kind() == LaserKind.FOCUS) { long demandedFocusPower = next; focus(level, controller, next, now, lines, nodes, cells, watched, () -> valid(level, new Path(List.copyOf(nodes), List.copyOf(cells), Map.copyOf(watched), List.of())) ? demandedFocusPower : 0L); }
                    else if (controller.kind() == LaserKind.DEFLECTOR) { add(lines, pos, controller.center(), beam.energy(), false, false); List<Direction> outputs = Arrays.stream(Direction.values()).filter(side -> controller.sideMode(side) == 2 && !controller.center().relative(side, 3).equals(controller.getBlockPos())).toList(); if (outputs.isEmpty()) { controller.status = "no_outputs"; controller.activeUntil = 0L; controller.sync(); }
                    else { long[] split = LaserMath.split(next, outputs.size()); for (int i = 0; i < outputs.size(); i++) if (split[i] > 0L) { Direction out = outputs.get(i); BlockPos start = controller.center().relative(out, 3); add(lines, controller.center(), start, split[i], false, false); queue.add(new Beam(start, out, split[i], MachineSettings.intValue(MachineSettings.LASER_DEFLECTOR_RANGE), new HashSet<>(visited))); } } }
                    else if (next > 0L && left > 0) queue.add(new Beam(pos, beam.direction(), next, left, visited)); } else { controller.status = "no_energy"; controller.sync(); break; } break; }
                // A target's block state is watched even when it declines the beam, so a change at
                // that cell still invalidates the path.
                BlockState beforePeek = OpticalChanges.block(level, pos); ResourceLocation beforePeekBlock = BuiltInRegistries.BLOCK.getKey(beforePeek.getBlock()); LaserExtensions.LaserTarget target = LaserExtensions.target(beforePeekBlock); if (target != null) watched.put(pos.immutable(), beforePeek);
                // An accepting target absorbs the beam; one that declines lets the walk go on to
                // the modifier and clear checks.
                if (target != null) { LaserExtensions.TargetContext context = new LaserExtensions.TargetContext(level, pos.immutable(), beam.direction(), beam.energy(), now, emitter.getBlockPos().immutable(), emitter.identity()); if (target.accept(context)) { external.add(new ExternalTarget(target, context)); furthest = pos; break; } }
                LaserExtensions.LaserModifier modifier = LaserExtensions.modifier(beforePeekBlock);
                if (modifier != null) { watched.put(pos.immutable(), beforePeek); furthest = pos; add(lines, beam.start(), furthest, beam.energy(), false, false); added = true;
                    // A modifier already in this beam's visited set ends the beam without being
                    // applied, which stops loops through modifier blocks.
                    if (beam.visited().contains(pos)) break; LaserExtensions.ModifierResult result = modifier.modify(new LaserExtensions.BeamContext(level, pos, beam.direction(), beam.energy(), beam.range() - range, now));
                    // The modifier's result passes through BeforeModifier and the same rechecks as
                    // machines. It continues only with energy from 1 to beamLimit and a positive
                    // range, as a new beam starting at the modifier cell; otherwise the beam ends
                    // quietly.
                    if (result != null && level.hasChunkAt(pos)) { LaserEvents.BeforeModifier event = new LaserEvents.BeforeModifier(level, pos, beforePeekBlock, beam.energy(), result.energy(), result.range()); NeoForge.EVENT_BUS.post(event); if (!event.isCanceled() && level.hasChunkAt(pos) && level.getBlockState(pos).equals(beforePeek) && !emitter.isRemoved() && emitter.enabled() && valid(level, new Path(List.copyOf(nodes), List.copyOf(cells), Map.copyOf(watched), List.of())) && event.outputEnergy() > 0L && event.outputEnergy() <= MachineSettings.beamLimit() && event.range() > 0) { HashSet<BlockPos> visited = new HashSet<>(beam.visited()); visited.add(pos); queue.add(new Beam(pos, beam.direction(), event.outputEnergy(), event.range(), visited)); } }
                    break; }
                // A blocking cell ends the beam there but is not added to cells, so it is not
                // required to stay clear.
                if (!OpticalChanges.clear(level, pos)) { furthest = pos; break; }
                // Inside the loop, a segment is drawn only when the full range was walked.
                furthest = pos; cells.add(pos); if (range == beam.range()) { add(lines, beam.start(), furthest, beam.energy(), false, false); added = true; } }
            // Beams that ended early get their segment here. add skips zero length, so a beam
            // stopped by an unloaded chunk at its first cell draws nothing.
            if (!added) add(lines, beam.start(), furthest, beam.energy(), false, false); }
        // If hooks or listeners disabled or removed the emitter during the walk, the new route is
        // dropped. Previous cores and lost targets stop, and each newly accepted target is
        // deactivated.
        if (emitter.isRemoved() || !level.hasChunkAt(emitter.getBlockPos()) || level.getBlockEntity(emitter.getBlockPos()) != emitter || !emitter.formed() || !emitter.enabled()) { stopLostCores(previous, List.of()); stopLostTargets(previous, external); deactivateTargets(external); return; }
        // The path is stored before the final check, so a failing check lets clear(emitter) find
        // it and deactivate the just-accepted targets.
        emitter.segments = List.copyOf(lines); emitter.lastPower = LaserSettings.emitterFe(); emitter.activeUntil = now + 22L; emitter.status = "working"; Path path = new Path(List.copyOf(nodes), List.copyOf(cells), Map.copyOf(watched), List.copyOf(external)); PATHS.put(emitter, path); stopLostCores(previous, nodes); stopLostTargets(previous, external); if (!valid(level, path)) { clear(emitter); return; } emitter.refreshLaserLights(); emitter.sync(); emitter.saveChanges(); }
    /**
     * A target counts as still reached only when the same hook object accepted at the same
     * position.
     */
    private static void stopLostTargets(Path old, List<ExternalTarget> current) { if (old == null) return; for (ExternalTarget target : old.targets()) if (current.stream().noneMatch(next -> next.hook() == target.hook() && next.context().position().equals(target.context().position()))) target.hook().deactivate(target.context()); }
    private static void deactivateTargets(List<ExternalTarget> targets) { for (ExternalTarget target : targets) target.hook().deactivate(target.context()); }
    /**
     * Only cores have their collapse visuals stopped here; other lost nodes are left as they are.
     */
    private static void stopLostCores(Path old, List<LaserMachineBlockEntity> current) { if (old != null) for (LaserMachineBlockEntity node : old.nodes()) if (node.kind() == LaserKind.CORE && !current.contains(node)) { node.stopCollapseVisuals(); node.sync(); } }
    /**
     * The walk begins one cell past start, so start itself is never inspected again.
     */
    private record Beam(BlockPos start, Direction direction, long energy, int range, Set<BlockPos> visited) {}
    /**
     * At most 128 segments are kept per emitter, stored between block centers, and zero-length
     * segments are skipped.
     */
    static void add(List<LaserSegment> lines, BlockPos start, BlockPos end, long energy, boolean focus, boolean particle) { if (lines.size() >= 128 || start.equals(end)) return; lines.add(new LaserSegment(start.getCenter(), end.getCenter(), energy, focus, particle)); }
    /**
     * Uses constant energy with no route revalidation.
     */
    static void focus(ServerLevel level, LaserMachineBlockEntity matrix, long energy, long now, List<LaserSegment> lines, List<LaserMachineBlockEntity> nodes, List<BlockPos> cells, Map<BlockPos, BlockState> watched) { focus(level, matrix, energy, now, lines, nodes, cells, watched, () -> energy); }
    static void focus(ServerLevel level, LaserMachineBlockEntity matrix, long energy, long now, List<LaserSegment> lines, List<LaserMachineBlockEntity> nodes, List<BlockPos> cells, Map<BlockPos, BlockState> watched, LongSupplier routeValid) {
        // Re-evaluated at each step and whenever the core asks. It clamps the supplier to
        // 0..energy, so with energy 500 a supplier value of 900 gives 500, and it drops to 0 once
        // a walked cell gains collision or a watched state changes.
        LongSupplier stable = () -> { long live = Math.clamp(routeValid.getAsLong(), 0L, energy); if (live <= 0L) return 0L; for (BlockPos pos : cells) if (!level.hasChunkAt(pos) || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return 0L; for (var watch : watched.entrySet()) if (!level.hasChunkAt(watch.getKey()) || !level.getBlockState(watch.getKey()).equals(watch.getValue())) return 0L; return live; };
        // The walk stops as soon as stable reaches 0; furthest tracks the last loaded cell.
        BlockPos furthest = matrix.center(); for (int range = 1; range <= 7 && stable.getAsLong() > 0L; range++) { BlockPos pos = matrix.center().relative(matrix.forward(), range); if (!level.hasChunkAt(pos)) break; furthest = pos;
            // Only cell 7 is checked for a core, and the walk ends there whether or not one is
            // found; cell 7 is never broken.
            if (range == 7) { if (level.getBlockEntity(pos) instanceof LaserMachineBlockEntity core && core.kind() == LaserKind.CORE && core.enabled()) {
                    // The core gets the live energy plus the supplier itself. The receiver's port
                    // state is watched, so replacing that block invalidates the path. The particle
                    // segment carries the core's lastPower, the accepted amount and the time.
                    nodes.add(core); long accepted = core.acceptCore(stable.getAsLong(), matrix.forward(), now, stable); LaserMachineBlockEntity receiver = accepted > 0L ? sendParticles(core, accepted, matrix.forward(), now) : null; if (receiver != null) { nodes.add(receiver); BlockPos port = receiver.center().relative(matrix.forward().getOpposite(), 3); watched.put(port.immutable(), level.getBlockState(port)); if (lines.size() < 128) lines.add(new LaserSegment(pos.getCenter(), port.getCenter(), core.lastPower, false, true, accepted, now)); } } break; }
            // Cells 1 to 6 that are not beam air are destroyed through breakCell, and one that
            // resists ends the beam before it. Broken cells join cells and must then stay free of
            // collision.
            BlockState state = level.getBlockState(pos); if (!LaserLightManager.isBeamAir(state) && !breakCell(level, pos)) break; cells.add(pos); }
        // The focus segment is drawn only if the route is still stable after the walk.
        long finalEnergy = stable.getAsLong(); if (finalEnergy > 0L) add(lines, matrix.center(), furthest, finalEnergy, true, false); }
    public static LaserMachineBlockEntity sendParticles(LaserMachineBlockEntity core, long particles, Direction direction, long now) {
        if (particles <= 0L || direction == null || now < 0L || !(core.getLevel() instanceof ServerLevel level)) return null;
        // The core's direction is recorded even when no receiver is found. Receivers come from all
        // controllers, not the 256 used for routing.
        core.particleDirection = direction; List<LaserMachineBlockEntity> receivers = LaserStructureIndex.controllers(level);
        for (int range = 1; range <= 7; range++) {
            BlockPos pos = core.getBlockPos().relative(direction, range); if (!level.hasChunkAt(pos)) break;
            // At each cell the first enabled receiver whose input matches gets the particles; if
            // it refuses, the search returns null without trying other receivers.
            for (LaserMachineBlockEntity receiver : receivers) if (receiver.kind() == LaserKind.RECEIVER && receiver.enabled()) { receiver.checkStructure(); if (receiver.acceptsParticleInput(pos, direction)) { if (!receiver.acceptParticles(particles)) return null; receiver.activeUntil = now + 22L; receiver.lastPower = core.lastPower; receiver.sync(); return receiver; } }
            // Collision is checked after the receivers, so a receiver input on the first solid
            // cell is still found.
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) break; }
        return null; }
    static boolean breakCell(ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        // Beam air counts as already broken and posts no event; a negative destroy speed marks an
        // unbreakable block.
        BlockState state = level.getBlockState(pos); if (LaserLightManager.isBeamAir(state)) return true; if (state.getDestroySpeed(level, pos) < 0.0F) return false;
        // The break is attributed to the fake player so that mayInteract and BreakEvent listeners
        // can refuse it. The state is read again after the event, and destroyBlock is called with
        // drops disabled.
        FakePlayer operator = FakePlayerFactory.get(level, OPERATOR); if (!level.mayInteract(operator, pos)) return false; BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, operator); NeoForge.EVENT_BUS.post(event); return !event.isCanceled() && level.hasChunkAt(pos) && level.getBlockState(pos).equals(state) && level.destroyBlock(pos, false, operator);
    }
    /**
     * Each entity takes only the highest damage among the segments touching it, not a sum, and
     * particle segments are skipped. Bounds give a coarse query, then intersects filters exactly.
     */
    private static void damage(ServerLevel level, List<LaserSegment> segments, List<LaserMachineBlockEntity> nodes) { HashMap<LivingEntity, Float> best = new HashMap<>(); for (LaserSegment segment : segments) { if (segment.particle()) continue; for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, segment.bounds(), candidate -> candidate.isAlive() && !candidate.isSpectator())) if (segment.intersects(entity.getBoundingBox())) best.merge(entity, damageAmount(segment.energy()), Math::max); }
        // Constraint nodes with power damage entities in their field at currentPower, merged into
        // the same per-entity maximum.
        for (LaserMachineBlockEntity node : nodes) { if (node.kind() != LaserKind.CONSTRAINT || !node.enabled() || !node.formed() || node.currentPower() <= 0L) continue; BlockPos center = node.center(); for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, ConstraintFields.bounds(center), candidate -> candidate.isAlive() && !candidate.isSpectator())) if (ConstraintFields.intersects(center, entity.getBoundingBox())) best.merge(entity, damageAmount(node.currentPower()), Math::max); }
        // Each entity is hurt at most once per pass.
        DamageSource source = new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE)); best.forEach((entity, damage) -> entity.hurt(source, damage)); }
    /**
     * Example: energy 250,000 with scale 1 gives 25.0, then LASER_MAX_DAMAGE caps it.
     */
    private static float damageAmount(long energy) { return (float) Math.min(MachineSettings.doubleValue(MachineSettings.LASER_MAX_DAMAGE), energy / 10_000.0D * LaserSettings.damageScale()); }
}
