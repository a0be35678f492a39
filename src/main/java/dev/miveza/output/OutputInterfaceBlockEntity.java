/*
 * Pulls configured resources out of an ME grid and pushes them into adjacent or remotely bound
 * storages, and pushes energy too when an induction card is installed. Each server tick first
 * retries pending refunds. It then builds one snapshot of live endpoints: the six neighbours in
 * NORMAL mode, or the bound connections in WIRELESS mode. For every configured slot it hands a
 * list of destination callbacks to a transfer ledger, which extracts from the grid through
 * network() and keeps what it cannot place as pending refunds. The exporting flag marks the export
 * window, and removals requested inside it are settled in the tick's finally block. State persists
 * through NBT; mode and connections are synced to clients, and extraction-only item and fluid
 * handlers let automation pull configured resources.
 */
package dev.miveza.output;

import appeng.api.AECapabilities;
import appeng.api.config.Actionable;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.GenericStack;
import appeng.api.storage.MEStorage;
import appeng.api.upgrades.IUpgradeInventory;
import appeng.api.upgrades.IUpgradeableObject;
import appeng.api.util.AECableType;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.menu.MenuOpener;
import appeng.menu.locator.MenuHostLocator;
import appeng.parts.automation.StackWorldBehaviors;
import appeng.util.SettingsFrom;

import com.moakiee.ae2lt.api.frequency.FrequencyApi;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingAccess;
import com.moakiee.ae2lt.api.frequency.FrequencyBindingHost;
import com.moakiee.ae2lt.logic.energy.AppFluxBridge;
import com.moakiee.ae2lt.logic.energy.PowerCostUtil;
import com.moakiee.ae2lt.logic.energy.TargetAccess;

import dev.miveza.compat.FrequencyBindingLifecycle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Grid actions are attributed to this machine through getActionableNode, and the upgrade inventory
 * is delegated to the logic object.
 */
public final class OutputInterfaceBlockEntity extends AENetworkedBlockEntity
        implements IActionHost, FrequencyBindingHost, IUpgradeableObject {
    /**
     * Bounds the config slots, unlimited flags, cooldowns and handler views; energy ledger indices
     * start at this value so they never collide with resource slot indices.
     */
    public static final int SLOT_COUNT = 36;
    /**
     * Enforced by addConnection (rejects), loadOutput (silently skips extras) and readFromStream
     * (rejects the whole payload).
     */
    public static final int MAX_CONNECTIONS = 1024;

    /**
     * Created with this block entity as host; the lifecycle overrides below forward ready,
     * removal, unload and node-state events to it.
     */
    private final FrequencyBindingAccess frequency = FrequencyApi.createBinding(this);
    private final OutputInterfaceLogic logic;
    private final List<OutputConnection> connections = new ArrayList<>();
    /**
     * Live read-only view handed to rendering so no copy is made each frame, whereas
     * getConnections returns a snapshot copy.
     */
    private final List<OutputConnection> connectionView = Collections.unmodifiableList(connections);
    /**
     * Incremented on the client whenever a synced payload changes the mode or connection list, so
     * renderers can tell when to rebuild.
     */
    private int renderRevision;
    /**
     * Per-slot flags, persisted as a 0/1 int array under "OutputUnlimited".
     */
    private final boolean[] unlimited = new boolean[SLOT_COUNT];
    /**
     * Ledger mutations call changed, so pending refunds and cursors are saved and synced as soon
     * as they change.
     */
    private final OutputTransferLedger<AEKey> ledger = new OutputTransferLedger<>(this::changed);
    /**
     * Grid identity that the current pending refunds belong to; set on the first extraction while
     * nothing is pending and cleared at the end of a tick once the refunds are empty.
     */
    @Nullable private OutputRefundOrigin refundOrigin;

    private InterfaceMode interfaceMode = InterfaceMode.NORMAL;
    private IOSpeedMode ioSpeedMode = IOSpeedMode.NORMAL;
    private ExportMode exportMode = ExportMode.OFF;
    @Nullable private Direction energyOutputDirection;
    private int lastViewedPage;
    /**
     * While true, changed does nothing, so loadOutput triggers exactly one save and client update
     * at its end.
     */
    private boolean loading;
    /**
     * Stays true from onChunkUnloaded until onLoad or clearRemoved, so a removal caused by
     * unloading neither tears down the frequency binding nor emits a replacement drop.
     */
    private boolean frequencyUnloading;
    /**
     * True only inside tick's try block; it stops re-entrant ticks and turns removal-related calls
     * into a deferred flag.
     */
    private boolean exporting;
    /** Set when the block is removed during an export; handled once the export finishes. */
    private boolean deferredRemoval;
    /**
     * Ensures at most one replacement drop until clearRemoved re-arms it, so pending refunds are
     * never handed out twice.
     */
    private boolean replacementDropEmitted;
    /**
     * Game tick in which a regular drop was last prepared; MIN_VALUE means none.
     */
    private long dropPreparedTick = Long.MIN_VALUE;
    /**
     * Resolved storage wrappers and energy target per endpoint, rebuilt by resolve at most every
     * 20 ticks unless the block changes or a refresh is forced.
     */
    private final Map<Endpoint, EndpointState> endpointCache = new HashMap<>();
    /**
     * MIN_VALUE means the next tick runs an export cycle unconditionally.
     */
    private long lastCycle = Long.MIN_VALUE;
    private final OutputCooldown[] cooldowns = IntStream.range(0, SLOT_COUNT)
            .mapToObj(i -> new OutputCooldown()).toArray(OutputCooldown[]::new);
    /**
     * Snapshot of the range and cross-dimension config; the MIN_VALUE start guarantees a mismatch,
     * and therefore a reset, on the first server tick.
     */
    private int lastRange = Integer.MIN_VALUE;
    private boolean lastCrossDimension;

    /**
     * Extraction-only views registered as item and fluid capabilities in registerCapabilities.
     */
    private final IItemHandler items = new ItemOutput();
    private final IFluidHandler fluids = new FluidOutput();

    public OutputInterfaceBlockEntity(BlockPos pos, BlockState blockState) {
        super(OutputContent.ENTITY.get(), pos, blockState);
        // Base idle draw of 5; updateIdlePower replaces it whenever the mode, speed or connection
        // count changes.
        getMainNode().setFlags(GridFlags.REQUIRE_CHANNEL).setIdlePowerUsage(5.0);
        logic = new OutputInterfaceLogic(this);
    }

    public OutputInterfaceLogic getOutputLogic() { return logic; }
    @Override public IUpgradeInventory getUpgrades() { return logic.getUpgrades(); }
    public InterfaceMode getInterfaceMode() { return interfaceMode; }
    public IOSpeedMode getIOSpeedMode() { return ioSpeedMode; }
    public ExportMode getExportMode() { return exportMode; }

    /**
     * Null and unchanged values are ignored; a real change goes through resetCycle, which clears
     * cooldowns and the endpoint cache, recomputes idle power and saves.
     */
    public void setInterfaceMode(InterfaceMode value) {
        if (value != null && value != interfaceMode) { interfaceMode = value; resetCycle(); }
    }

    public void setIOSpeedMode(IOSpeedMode value) {
        if (value != null && value != ioSpeedMode) { ioSpeedMode = value; resetCycle(); }
    }

    public void setExportMode(ExportMode value) {
        if (value != null && value != exportMode) { exportMode = value; resetCycle(); }
    }

    /**
     * Out-of-range slots read as false instead of throwing.
     */
    public boolean isUnlimited(int slot) {
        return slot >= 0 && slot < SLOT_COUNT && unlimited[slot];
    }

    /**
     * Out-of-range slots are ignored, and an unchanged value skips the save.
     */
    public void setUnlimited(int slot, boolean value) {
        if (slot >= 0 && slot < SLOT_COUNT && unlimited[slot] != value) {
            unlimited[slot] = value;
            changed();
        }
    }

    @Nullable public Direction getEnergyOutputDirection() { return energyOutputDirection; }

    /**
     * Null means no fixed side: in NORMAL mode resources go to all six neighbours and no energy is
     * sent.
     */
    public void setEnergyOutputDirection(@Nullable Direction direction) {
        if (direction != energyOutputDirection) { energyOutputDirection = direction; resetCycle(); }
    }

    public int getLastViewedPage() { return lastViewedPage; }

    public void setLastViewedPage(int page) {
        // Clamped to 0 or 1, for example 5 becomes 1 and -3 becomes 0.
        int valid = Math.max(0, Math.min(1, page));
        if (lastViewedPage != valid) { lastViewedPage = valid; changed(); }
    }

    @Nullable public AEKey getConfiguredKey(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? logic.getConfig().getKey(slot) : null;
    }

    /**
     * Returns a copy, so callers may hold it while the live list changes during a tick.
     */
    public List<OutputConnection> getConnections() { return List.copyOf(connections); }
    public List<OutputConnection> getRenderConnections() { return connectionView; }
    public int getRenderRevision() { return renderRevision; }

    /**
     * Rejects null, out-of-range slots, a full list, exact duplicates (record equality), client or
     * unloaded-level calls, and targets outside the range or dimension rules.
     */
    public boolean addConnection(OutputConnection connection) {
        if (connection == null || connection.sourceSlot() < 0 || connection.sourceSlot() >= SLOT_COUNT
                || connections.size() >= MAX_CONNECTIONS || connections.contains(connection)
                || level == null || level.isClientSide || !isConnectionAllowed(connection)) return false;
        // A dimension the server does not know yields null, and the target check is then skipped.
        ServerLevel targetLevel = ((ServerLevel) level).getServer().getLevel(connection.dimension());
        // Only a loaded target is validated; an unloaded one is accepted unchecked and is checked
        // during ticks once it loads.
        if (targetLevel != null && targetLevel.hasChunkAt(connection.pos())
                && !isTargetValid(targetLevel, connection)) return false;
        connections.add(connection);
        resetCycle();
        return true;
    }

    public boolean removeConnection(OutputConnection connection) {
        boolean removed = connections.remove(connection);
        if (removed) resetCycle();
        return removed;
    }

    /**
     * Returns how many bindings were removed, e.g. five connections of which two use slot 3 gives
     * 2, and resets the cycle only when something was removed.
     */
    public int clearConnections(int sourceSlot) {
        int before = connections.size();
        connections.removeIf(c -> c.sourceSlot() == sourceSlot);
        int removed = before - connections.size();
        if (removed > 0) resetCycle();
        return removed;
    }

    /**
     * Cross-dimension targets depend only on the config flag, with no distance limit. In the same
     * dimension, the block's own position is refused, range 0 means unlimited, and otherwise the
     * squared distance is compared. With range 16, an offset of (10, 10, 5) gives 225 ≤ 256 and is
     * allowed, while (12, 12, 0) gives 288 and is refused. The double cast keeps a large range
     * from overflowing int when squared.
     */
    public boolean isConnectionAllowed(OutputConnection connection) {
        if (level == null) return false;
        boolean same = level.dimension().equals(connection.dimension());
        if (!same) return OutputInterfaceConfig.CROSS_DIMENSION.get();
        if (worldPosition.equals(connection.pos())) return false;
        int range = OutputInterfaceConfig.RANGE.get();
        return range == 0 || worldPosition.distSqr(connection.pos()) <= (double) range * range;
    }

    /**
     * An unloaded chunk counts as valid. Otherwise resolution is forced, and the cache entry
     * resolve created is dropped again when no existing binding uses the endpoint, so probing
     * candidates does not grow the cache.
     */
    public boolean isTargetValid(ServerLevel target, OutputConnection connection) {
        if (!target.hasChunkAt(connection.pos())) return true;
        Endpoint endpoint = new Endpoint(connection.dimension(), connection.pos(), connection.face());
        boolean valid = resolve(target, endpoint, true) != null;
        if (connections.stream().noneMatch(bound -> sameEndpoint(bound, endpoint))) endpointCache.remove(endpoint);
        return valid;
    }

    /**
     * Returns the cached state unless a refresh is needed: when forced, when the block entity or
     * block state instance differs, when 20 or more ticks have passed (refreshed at 100 is reused
     * through 119 and rebuilt at 120), when the clock went backwards, or on first use. A refresh
     * rebuilds one external-storage wrapper per key type for the endpoint's face. An endpoint
     * offering neither storage nor energy is evicted and yields null.
     */
    @Nullable private EndpointState resolve(ServerLevel target, Endpoint endpoint, boolean force) {
        if (!target.hasChunkAt(endpoint.pos())) return null;
        BlockEntity entity = target.getBlockEntity(endpoint.pos());
        BlockState blockState = target.getBlockState(endpoint.pos());
        EndpointState state = endpointCache.computeIfAbsent(endpoint, unused -> new EndpointState());
        long now = target.getGameTime();
        if (force || state.entity != entity || state.blockState != blockState
                || now - state.refreshed >= 20L || now < state.refreshed || state.refreshed == Long.MIN_VALUE) {
            state.entity = entity;
            state.blockState = blockState;
            state.refreshed = now;
            state.wrappers.clear();
            state.energy = null;
            for (var entry : StackWorldBehaviors.createExternalStorageStrategies(target, endpoint.pos(), endpoint.face()).entrySet()) {
                MEStorage wrapper = entry.getValue().createWrapper(false, () -> {});
                if (wrapper != null) state.wrappers.put(entry.getKey(), wrapper);
            }
            if (AppFluxBridge.canUseEnergyHandler()) {
                // The capability cache sits one block from the endpoint in its face direction and
                // looks back; for a neighbour endpoint that is this block looking toward the side.
                var cap = AppFluxBridge.createCapCache(target, endpoint.pos().relative(endpoint.face()),
                        () -> getMainNode().getGrid());
                state.energy = AppFluxBridge.resolveEnergyTarget(cap, endpoint.face().getOpposite());
            }
        }
        if (state.wrappers.isEmpty() && state.energy == null) {
            endpointCache.remove(endpoint);
            return null;
        }
        return state;
    }

    /**
     * Compares dimension, position and face only, ignoring the source slot, so any slot's binding
     * to the endpoint matches.
     */
    private static boolean sameEndpoint(OutputConnection connection, Endpoint endpoint) {
        return connection.dimension().equals(endpoint.dimension()) && connection.pos().equals(endpoint.pos())
                && connection.face() == endpoint.face();
    }

    /** Checks that the captured endpoint still holds the same block entity and block state. */
    private boolean endpointLive(ServerLevel provider, Endpoint endpoint, InterfaceMode mode,
            BlockEntity entity, BlockState blockState) {
        // Also fails once this block is removed, its node goes inactive, or the interface mode
        // differs from the mode captured when the destination was built. Block entity and state
        // are compared by identity, so a replaced block of the same type fails too.
        if (isRemoved() || !getMainNode().isActive() || interfaceMode != mode) return false;
        ServerLevel target = provider.getServer().getLevel(endpoint.dimension());
        return target != null && target.hasChunkAt(endpoint.pos())
                && target.getBlockEntity(endpoint.pos()) == entity
                && target.getBlockState(endpoint.pos()) == blockState;
    }

    /**
     * Re-checked right before insertion: export must still be AUTO, the slot must still hold the
     * same key, and its cap must be positive.
     */
    private boolean resourceDestinationLive(ServerLevel provider, Endpoint endpoint, InterfaceMode mode,
            BlockEntity entity, BlockState blockState, int slot, AEKey key) {
        if (!endpointLive(provider, endpoint, mode, entity, blockState)
                || exportMode != ExportMode.AUTO || !key.equals(getConfiguredKey(slot))
                || logic.capForSlot(slot) <= 0L) return false;
        if (mode == InterfaceMode.NORMAL) {
            // With a fixed direction only the neighbour on that side qualifies, matching the side
            // filter used when the snapshot is built.
            return energyOutputDirection == null || endpoint.face() == energyOutputDirection.getOpposite();
        }
        OutputConnection connection = new OutputConnection(slot, endpoint.dimension(), endpoint.pos(), endpoint.face());
        // In wireless mode the exact slot-to-endpoint binding must still exist and still satisfy
        // the range rules.
        return connections.contains(connection) && isConnectionAllowed(connection);
    }

    private boolean energyDestinationLive(ServerLevel provider, Endpoint endpoint, InterfaceMode mode,
            BlockEntity entity, BlockState blockState) {
        // Removing the induction card mid-transfer makes every energy destination refuse.
        if (!endpointLive(provider, endpoint, mode, entity, blockState) || !hasInductionCard()) return false;
        if (mode == InterfaceMode.NORMAL) {
            return energyOutputDirection != null && endpoint.face() == energyOutputDirection.getOpposite();
        }
        // In wireless mode any allowed binding to the endpoint, from any slot, keeps it live.
        return connections.stream().anyMatch(connection -> sameEndpoint(connection, endpoint)
                && isConnectionAllowed(connection));
    }

    public boolean isEnergyKey(@Nullable AEKey key) {
        // Matches by key type, so every key of the energy type counts; when the bridge exposes no
        // energy key, nothing is an energy key.
        return key != null && AppFluxBridge.FE_KEY != null
                && key.getType() == AppFluxBridge.FE_KEY.getType();
    }

    public boolean hasInductionCard() {
        for (ItemStack stack : logic.getUpgrades())
            if (AppFluxBridge.isInductionCard(stack.getItem())) return true;
        return false;
    }

    public Map<AEKey, Long> getPendingRefunds() { return ledger.pendingRefunds(); }

    /**
     * Each call captures the current grid, its inventory and a refund origin, and returns a fresh
     * adapter, so extractedHere tracks a single transaction.
     */
    private OutputTransferLedger.Network<AEKey> network() {
        IGrid originalGrid = getMainNode().getGrid();
        MEStorage originalInventory = originalGrid == null ? null : originalGrid.getStorageService().getInventory();
        OutputRefundOrigin transactionOrigin = originalGrid == null ? null : OutputRefundOrigin.capture(this, originalGrid);
        return new OutputTransferLedger.Network<>() {
            private boolean extractedHere;

            @Override public long extract(AEKey key, long amount) {
                // Extraction is refused when the grid is gone or changed, the node is inactive, or
                // pending refunds belong to a different origin; all pending refunds therefore
                // always point at one grid.
                if (originalGrid == null || !getMainNode().isActive()
                        || getMainNode().getGrid() != originalGrid
                        || (!ledger.pendingRefunds().isEmpty()
                        && (transactionOrigin == null || !transactionOrigin.equals(refundOrigin)))) return 0L;
                // Energy keys are not limited by the grid power cost.
                long cap = isEnergyKey(key) ? amount : PowerCostUtil.maxAffordable(originalGrid, key, amount);
                // The origin is recorded before extracting, so anything this extraction leaves
                // unplaced is refunded to the same grid.
                if (ledger.pendingRefunds().isEmpty()) refundOrigin = transactionOrigin;
                long extracted = logic.extractFromNetwork(originalGrid, originalInventory, key, cap,
                        Actionable.MODULATE, IActionSource.ofMachine(OutputInterfaceBlockEntity.this), false);
                extractedHere |= extracted > 0L;
                return extracted;
            }

            // With an origin, refunds go to the origin grid, and the captured inventory is reused
            // when that grid is the one captured here; a returned 0 leaves the amount pending in
            // the ledger.
            @Override public long refund(AEKey key, long amount) {
                if (refundOrigin == null) {
                    // Without a recorded origin, only refund what this transaction extracted.
                    return extractedHere ? logic.refundIntoNetwork(originalInventory, key, amount) : 0L;
                }
                // Origin resolution needs the server, so a non-server level refunds nothing.
                if (!(level instanceof ServerLevel server)) return 0L;
                IGrid originGrid = refundOrigin.resolve(server.getServer());
                if (originGrid == null) return 0L; // Origin grid unavailable: the refund stays pending.
                MEStorage inventory = originGrid == originalGrid ? originalInventory : originGrid.getStorageService().getInventory();
                return logic.refundIntoNetwork(inventory, key, amount);
            }
        };
    }

    /**
     * Runs on the server only, not after removal and not re-entrantly. Range or dimension config
     * changes force a new cycle and reset all cooldowns before the grid check, so the reset
     * happens even while offline.
     */
    public void tick() {
        if (!(level instanceof ServerLevel server) || isRemoved() || exporting) return;
        frequency.serverTick();
        int range = OutputInterfaceConfig.RANGE.get();
        boolean crossDimension = OutputInterfaceConfig.CROSS_DIMENSION.get();
        if (range != lastRange
                || crossDimension != lastCrossDimension) {
            lastRange = range;
            lastCrossDimension = crossDimension;
            lastCycle = Long.MIN_VALUE;
            for (OutputCooldown cooldown : cooldowns) cooldown.reset();
        }
        if (!getMainNode().isActive() || getMainNode().getGrid() == null) return;

        exporting = true;
        try {
            // Pending refunds are retried before any new extraction; while they target another
            // grid, extract refuses, so stale amounts block new transfers.
            ledger.refund(network());
            long now = server.getGameTime();
            int interval = 1;
            // With an interval of 1 this only skips a second call within the same game tick:
            // lastCycle 500 skips at 500 and runs at 501. A clock that went backwards always runs.
            if (lastCycle != Long.MIN_VALUE && now - lastCycle < interval && now >= lastCycle) return;
            lastCycle = now;

            // Insertion-ordered snapshot shared by resource and energy export.
            LinkedHashMap<Endpoint, EndpointState> active = new LinkedHashMap<>();
            // Wireless bindings that are disallowed or whose chunk is unloaded are skipped but
            // kept; iteration runs over a copy because dead bindings are removed inside the loop.
            if (interfaceMode == InterfaceMode.WIRELESS) {
                boolean removed = false;
                for (OutputConnection connection : List.copyOf(connections)) {
                    if (!isConnectionAllowed(connection)) continue;
                    ServerLevel target = server.getServer().getLevel(connection.dimension());
                    if (target == null || !target.hasChunkAt(connection.pos())) continue;
                    Endpoint endpoint = new Endpoint(connection.dimension(), connection.pos(), connection.face());
                    EndpointState state = resolve(target, endpoint, false);
                    if (state == null) {
                        // The loaded target no longer offers storage or energy; drop the binding.
                        connections.remove(connection);
                        endpointCache.remove(endpoint);
                        removed = true;
                    } else {
                        active.put(endpoint, state);
                    }
                }
                // Pruning updates idle power and saves, but unlike removeConnection it leaves
                // cooldowns and the cycle untouched.
                if (removed) {
                    updateIdlePower();
                    changed();
                }
            } else {
                // The single side scan feeds both resource and energy export, so a fixed energy
                // direction also limits resources to that side.
                for (Direction side : Direction.values()) {
                    if (energyOutputDirection != null && side != energyOutputDirection) continue;
                    Endpoint endpoint = new Endpoint(server.dimension(), worldPosition.relative(side), side.getOpposite());
                    EndpointState state = resolve(server, endpoint, false);
                    if (state != null) active.put(endpoint, state);
                }
            }

            // Built after pruning, so removed bindings no longer route any slot.
            Map<Integer, Set<Endpoint>> bindingsBySlot = new HashMap<>();
            for (OutputConnection connection : connections) {
                bindingsBySlot.computeIfAbsent(connection.sourceSlot(), unused -> new HashSet<>())
                        .add(new Endpoint(connection.dimension(), connection.pos(), connection.face()));
            }

            // Slots export independently; the loop stops once this block is removed.
            if (exportMode == ExportMode.AUTO) {
                // Energy-type keys are skipped here because energy is exported separately below,
                // gated on the induction card.
                for (int slot = 0; slot < SLOT_COUNT && !isRemoved(); slot++) {
                    AEKey key = getConfiguredKey(slot);
                    long budget = logic.capForSlot(slot);
                    // Grid captured per slot; destinations return nothing once the node has moved
                    // to another grid.
                    IGrid transferGrid = getMainNode().getGrid();
                    if (key == null || budget <= 0L || isEnergyKey(key) || !cooldowns[slot].isDue(now)) continue;
                    // Destination order follows the snapshot: Direction order in NORMAL mode,
                    // connection list order in WIRELESS mode. Wireless endpoints are limited to
                    // those bound to this slot.
                    List<OutputTransferLedger.Target<AEKey>> destinations = new ArrayList<>();
                    for (var entry : active.entrySet()) {
                        Endpoint endpoint = entry.getKey();
                        if (interfaceMode == InterfaceMode.WIRELESS
                                && !bindingsBySlot.getOrDefault(slot, Set.of()).contains(endpoint)) continue;
                        MEStorage wrapper = entry.getValue().wrappers.get(key.getType());
                        if (wrapper == null) continue;
                        int capturedSlot = slot;
                        InterfaceMode capturedMode = interfaceMode;
                        BlockEntity capturedEntity = entry.getValue().entity;
                        BlockState capturedState = entry.getValue().blockState;
                        // Liveness is checked before posting the event so listeners never see dead
                        // targets, and again after, since a listener may have changed the world or
                        // this block. Taking the minimum lets a listener lower the amount but
                        // never raise it.
                        destinations.add((what, amount, simulate) -> {
                            if (getMainNode().getGrid() != transferGrid
                                    || !resourceDestinationLive(server, endpoint, capturedMode,
                                    capturedEntity, capturedState, capturedSlot, what)) return 0L;
                            OutputInterfaceExportEvent event = new OutputInterfaceExportEvent(this, capturedSlot,
                                    new OutputConnection(capturedSlot, endpoint.dimension(),
                                            endpoint.pos(), endpoint.face()),
                                    what, amount, simulate);
                            NeoForge.EVENT_BUS.post(event);
                            if (event.isCanceled() || getMainNode().getGrid() != transferGrid
                                    || !resourceDestinationLive(server, endpoint, capturedMode,
                                    capturedEntity, capturedState, capturedSlot, what)) return 0L;
                            return wrapper.insert(what, Math.min(amount, event.getAmount()),
                                    simulate ? Actionable.SIMULATE : Actionable.MODULATE,
                                    IActionSource.ofMachine(this));
                        });
                    }
                    // The ledger returns the amount actually placed; that amount decides cooldown
                    // completion and is billed as grid power on the grid captured for this slot.
                    long moved = ledger.export(slot, key, budget, destinations, network());
                    cooldowns[slot].complete(now, moved > 0L, ioSpeedMode == IOSpeedMode.FAST);
                    if (moved > 0L) PowerCostUtil.consume(transferGrid, key, moved);
                }
            }

            // Each energy endpoint gets its own ledger index from SLOT_COUNT upward, e.g. three
            // endpoints use 36, 37 and 38, each with a budget of one transfer rate. Indices follow
            // snapshot order, so reordering endpoints shifts which saved cursor each one uses.
            if (hasInductionCard() && AppFluxBridge.FE_KEY != null && !isRemoved()) {
                int index = SLOT_COUNT;
                for (var entry : active.entrySet()) {
                    // NORMAL mode sends energy only through the fixed direction, so with no
                    // direction set nothing is sent.
                    if (interfaceMode == InterfaceMode.NORMAL && (energyOutputDirection == null
                            || entry.getKey().face() != energyOutputDirection.getOpposite())) continue;
                    TargetAccess target = entry.getValue().energy;
                    if (target == null) continue;
                    IGrid transferGrid = getMainNode().getGrid();
                    Endpoint endpoint = entry.getKey();
                    InterfaceMode capturedMode = interfaceMode;
                    BlockEntity capturedEntity = entry.getValue().entity;
                    BlockState capturedState = entry.getValue().blockState;
                    ledger.export(index++, AppFluxBridge.FE_KEY, AppFluxBridge.TRANSFER_RATE, List.of((key, amount, simulate) -> {
                        if (getMainNode().getGrid() != transferGrid
                                || !energyDestinationLive(server, endpoint, capturedMode,
                                capturedEntity, capturedState)) return 0L;
                        // The event needs a slot: WIRELESS mode reports the first allowed
                        // binding's slot for the endpoint, otherwise -1.
                        int representativeSlot = capturedMode == InterfaceMode.WIRELESS
                                ? connections.stream().filter(connection -> sameEndpoint(connection, endpoint)
                                && isConnectionAllowed(connection)).mapToInt(OutputConnection::sourceSlot).findFirst().orElse(-1) : -1;
                        OutputInterfaceExportEvent event = new OutputInterfaceExportEvent(this, representativeSlot,
                                new OutputConnection(representativeSlot, endpoint.dimension(), endpoint.pos(), endpoint.face()),
                                key, amount, simulate);
                        NeoForge.EVENT_BUS.post(event);
                        if (event.isCanceled() || getMainNode().getGrid() != transferGrid
                                || !energyDestinationLive(server, endpoint, capturedMode,
                                capturedEntity, capturedState)) return 0L;
                        amount = Math.min(amount, event.getAmount());
                        return simulate ? target.simulateReceive(amount) : target.receive(amount);
                    }), network());
                }
            }

            // Crafting runs on game ticks divisible by 5, e.g. 100 and 105.
            if (!isRemoved() && now % 5L == 0L) logic.tickCrafting();
        } finally {
            // The origin is dropped only once no refunds remain, so leftover amounts still refund
            // to their grid next tick.
            if (ledger.pendingRefunds().isEmpty()) refundOrigin = null;
            exporting = false;
            if (deferredRemoval) {
                deferredRemoval = false;
                // A removal deferred during export emits the refund drop only if the block really
                // is gone or replaced and the chunk is not unloading.
                if (!frequencyUnloading && (isRemoved() || server.getBlockEntity(worldPosition) != this)) emitReplacementDrop();
            }
        }
    }

    /**
     * Clearing the cache forces resolve to rebuild every endpoint on the next cycle.
     */
    private void resetCycle() {
        lastCycle = Long.MIN_VALUE;
        for (OutputCooldown cooldown : cooldowns) cooldown.reset();
        endpointCache.clear();
        updateIdlePower();
        changed();
    }

    /** Resets export scheduling and idle power after configuration changes made elsewhere. */
    public void configurationChanged() { resetCycle(); }

    private void updateIdlePower() {
        // NORMAL costs 5; WIRELESS costs 10 plus one per binding; FAST multiplies by 1.5. For
        // example, wireless with 20 bindings in FAST mode gives (5 + 5 + 20) × 1.5 = 45.
        getMainNode().setIdlePowerUsage((5 + (interfaceMode == InterfaceMode.WIRELESS ? 5
                + connections.size() : 0)) * (ioSpeedMode == IOSpeedMode.FAST ? 1.5 : 1.0));
    }

    public void changed() {
        if (!loading) {
            saveChanges();
            markForClientUpdate();
        }
    }

    public IItemHandler itemAutomation() { return items; }
    public IFluidHandler fluidAutomation() { return fluids; }

    /**
     * The side argument is ignored, so every face exposes the same storage and the same
     * extraction-only handlers.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event,
            BlockEntityType<OutputInterfaceBlockEntity> type) {
        event.registerBlockEntity(AECapabilities.IN_WORLD_GRID_NODE_HOST, type, (host, context) -> host);
        event.registerBlockEntity(AECapabilities.GENERIC_INTERNAL_INV, type, (host, side) -> host.getOutputLogic().getStorage());
        event.registerBlockEntity(AECapabilities.ME_STORAGE, type, (host, side) -> host.getOutputLogic().getStorage());
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, type, (host, side) -> host.itemAutomation());
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, type, (host, side) -> host.fluidAutomation());
    }

    @Override public IGridNode getActionableNode() { return getMainNode().getNode(); }
    public AECableType getCableConnectionType(Direction side) { return AECableType.SMART; }
    public AENetworkedBlockEntity getFrequencyBindingBlockEntity() { return this; }
    @Override public FrequencyBindingAccess getFrequencyBindingAccess() { return frequency; }
    public void saveFrequencyBindingChanges() { saveChanges(); }
    public void markFrequencyBindingForUpdate() { markForClientUpdate(); }
    public void onMainNodeStateChanged(IGridNodeListener.State reason) { frequency.onMainNodeStateChanged(reason); }

    @Override
    public void onReady() {
        super.onReady();
        frequency.onReady();
    }

    @Override
    public void onLoad() {
        // Re-arms normal removal handling after a chunk reload.
        frequencyUnloading = false;
        super.onLoad();
    }

    @Override
    public void setRemoved() {
        // Removal during export is only flagged here; the tick's finally block decides about the
        // drop. Unload-driven removal skips the frequency teardown because onChunkUnloaded has
        // already routed it through the lifecycle helper.
        if (exporting && !frequencyUnloading) deferredRemoval = true;
        if (!frequencyUnloading) frequency.setRemoved();
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        // Set before the base call, so any removal that follows during this unload sees it.
        frequencyUnloading = true;
        FrequencyBindingLifecycle.chunkUnloaded(frequency);
        super.onChunkUnloaded();
    }

    @Override
    public void clearRemoved() {
        // All removal flags are reset so a revived block entity can emit a replacement drop again.
        frequencyUnloading = false;
        replacementDropEmitted = false;
        deferredRemoval = false;
        super.clearRemoved();
        frequency.clearRemoved();
    }

    public void openMenu(Player player, MenuHostLocator locator) {
        MenuOpener.open(OutputMenu.TYPE, player, locator);
    }

    @Override public void exportSettings(SettingsFrom mode, DataComponentMap.Builder builder, @Nullable Player player) {
        super.exportSettings(mode, builder, player);
        // Memory-card settings carry configuration only; refunds and cursors are left out.
        frequency.exportMemorySettings(mode, builder, tag -> saveOutput(tag, level.registryAccess(), false));
    }

    @Override public void importSettings(SettingsFrom mode, DataComponentMap settings, @Nullable Player player) {
        super.importSettings(mode, settings, player);
        frequency.importMemorySettings(mode, settings, tag -> loadOutput(tag, level.registryAccess(), false));
    }

    /**
     * World saves use the full form, including inventory, refunds and cursors.
     */
    @Override public void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        frequency.save(tag);
        saveOutput(tag, registries, true);
    }

    @Override public void loadTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadTag(tag, registries);
        frequency.load(tag);
        loadOutput(tag, registries, true);
    }

    /**
     * Only the interface mode and connections reach clients; the slot fits a byte because it is
     * below 36.
     */
    @Override protected void writeToStream(RegistryFriendlyByteBuf data) {
        super.writeToStream(data);
        data.writeEnum(interfaceMode);
        data.writeVarInt(connections.size());
        for (OutputConnection connection : connections) {
            data.writeByte(connection.sourceSlot());
            data.writeResourceLocation(connection.dimension().location());
            data.writeBlockPos(connection.pos());
            data.writeEnum(connection.face());
        }
    }

    /**
     * The count is bounded before allocating, duplicates are dropped, and the revision only
     * advances when the mode or list actually changed.
     */
    @Override protected boolean readFromStream(RegistryFriendlyByteBuf data) {
        boolean changed = super.readFromStream(data);
        InterfaceMode mode = data.readEnum(InterfaceMode.class);
        int count = data.readVarInt();
        if (count < 0 || count > MAX_CONNECTIONS) throw new IllegalArgumentException("Invalid output connection count");
        ArrayList<OutputConnection> received = new ArrayList<>(count);
        HashSet<OutputConnection> unique = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int slot = data.readUnsignedByte();
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, data.readResourceLocation());
            BlockPos pos = data.readBlockPos();
            Direction face = data.readEnum(Direction.class);
            // An out-of-range slot rejects the whole payload instead of being clamped.
            if (slot >= SLOT_COUNT) throw new IllegalArgumentException("Invalid output source slot");
            OutputConnection connection = new OutputConnection(slot, dimension, pos, face);
            if (unique.add(connection)) received.add(connection);
        }
        if (interfaceMode != mode || !connections.equals(received)) {
            interfaceMode = mode;
            connections.clear();
            connections.addAll(received);
            renderRevision++;
            changed = true;
        }
        return changed;
    }

    /**
     * Serializes only pending refunds and their origin, as embedded in the replacement drop item.
     */
    public CompoundTag saveOwnedRefunds(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        writeRefunds(tag, registries);
        return tag;
    }

    /**
     * Replaces the pending refunds and origin with those in the tag, then saves and syncs.
     */
    public void loadOwnedRefunds(CompoundTag tag, HolderLookup.Provider registries) {
        readRefunds(tag, registries);
        changed();
    }

    /** True when the regular drop must be skipped: a replacement drop exists or removal is deferred. */
    public boolean suppressOutputDrop() {
        if (replacementDropEmitted) return true;
        if (exporting) { deferredRemoval = true; return true; }
        return false;
    }

    /** Records the tick a regular drop was prepared, so the replacement fallback skips that tick. */
    public void markDropPrepared() {
        // During export the request is deferred instead of stamping the tick.
        if (exporting) { deferredRemoval = true; return; }
        dropPreparedTick = level == null ? Long.MIN_VALUE : level.getGameTime();
    }

    /** Server-side fallback that drops pending refunds when the block is replaced without a prepared drop. */
    public void preserveOnReplacement() {
        if (level == null || level.isClientSide) return;
        if (exporting) { deferredRemoval = true; return; }
        if (replacementDropEmitted || dropPreparedTick == level.getGameTime() || ledger.pendingRefunds().isEmpty()) return;
        emitReplacementDrop();
    }

    /**
     * Puts the refunds and origin into the item's custom data under "OutputOwnedRefunds", pops it
     * at this position, then clears the ledger so the same amounts cannot also be refunded to the
     * grid.
     */
    private void emitReplacementDrop() {
        if (level == null || level.isClientSide || replacementDropEmitted) return;
        replacementDropEmitted = true;
        ItemStack item = new ItemStack(OutputContent.ITEM.get());
        CompoundTag tag = new CompoundTag();
        tag.put("OutputOwnedRefunds", saveOwnedRefunds(level.registryAccess()));
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        Block.popResource(level, worldPosition, item);
        ledger.clearRefunds();
    }

    /**
     * Direction -1 encodes no fixed side. The full form adds refunds and per-index cursors keyed
     * by the decimal index string.
     */
    private void saveOutput(CompoundTag tag, HolderLookup.Provider registries, boolean full) {
        tag.putString("InterfaceMode", interfaceMode.name());
        tag.putString("IOSpeedMode", ioSpeedMode.name());
        tag.putString("ExportMode", exportMode.name());
        tag.putInt("EnergyDirection", energyOutputDirection == null ? -1 : energyOutputDirection.get3DDataValue());
        tag.putInt("OutputPage", lastViewedPage);
        int[] slots = new int[SLOT_COUNT];
        for (int i = 0; i < slots.length; i++) slots[i] = unlimited[i] ? 1 : 0;
        tag.putIntArray("OutputUnlimited", slots);
        ListTag list = new ListTag();
        for (OutputConnection connection : connections) list.add(connection.toTag());
        tag.put("OutputConnections", list);
        if (full) logic.save(tag, registries); else logic.saveConfiguration(tag, registries);
        if (full) {
            writeRefunds(tag, registries);
            CompoundTag cursor = new CompoundTag();
            ledger.cursors().forEach((slot, index) -> cursor.putInt(slot.toString(), index));
            tag.put("OutputCursors", cursor);
        }
    }

    /**
     * Missing or unknown enum names fall back to defaults, direction values outside 0–5 become
     * null, and a short unlimited array leaves the remaining slots false. Cooldowns are not reset
     * here, but the cache and cycle are.
     */
    private void loadOutput(CompoundTag tag, HolderLookup.Provider registries, boolean full) {
        loading = true;
        try {
            interfaceMode = readEnum(InterfaceMode.class, tag.getString("InterfaceMode"), InterfaceMode.NORMAL);
            ioSpeedMode = readEnum(IOSpeedMode.class, tag.getString("IOSpeedMode"), IOSpeedMode.NORMAL);
            exportMode = readEnum(ExportMode.class, tag.getString("ExportMode"), ExportMode.OFF);
            int direction = tag.contains("EnergyDirection") ? tag.getInt("EnergyDirection") : -1;
            energyOutputDirection = direction >= 0 && direction < 6 ? Direction.from3DDataValue(direction) : null;
            lastViewedPage = Math.max(0, Math.min(1, tag.getInt("OutputPage")));
            if (full) logic.load(tag, registries); else logic.loadConfiguration(tag, registries);
            int[] slots = tag.getIntArray("OutputUnlimited");
            for (int i = 0; i < SLOT_COUNT; i++) unlimited[i] = i < slots.length && slots[i] != 0;
            connections.clear();
            // Type 10 selects compound entries. Bad slots, entries beyond the cap, duplicates and
            // entries whose parsing throws IllegalArgumentException are skipped individually.
            for (Tag raw : tag.getList("OutputConnections", 10)) {
                try {
                    OutputConnection connection = OutputConnection.fromTag((CompoundTag) raw);
                    if (connection.sourceSlot() < 0 || connection.sourceSlot() >= SLOT_COUNT
                            || connections.size() >= MAX_CONNECTIONS) continue;
                    if (!connections.contains(connection)) connections.add(connection);
                } catch (IllegalArgumentException ignored) { }
            }
            // Non-full loads keep the current refunds and cursors; cursor keys that are not
            // integers are ignored.
            if (full) {
                readRefunds(tag, registries);
                Map<Integer, Integer> cursors = new HashMap<>();
                CompoundTag raw = tag.getCompound("OutputCursors");
                for (String slot : raw.getAllKeys()) {
                    try {
                        cursors.put(Integer.parseInt(slot), raw.getInt(slot));
                    } catch (NumberFormatException ignored) { }
                }
                ledger.restoreCursors(cursors);
            }
            endpointCache.clear();
            lastCycle = Long.MIN_VALUE;
            updateIdlePower();
        } finally {
            loading = false;
        }
        changed();
    }

    /**
     * The origin is written only while refunds exist, matching readRefunds, which ignores it
     * otherwise.
     */
    private void writeRefunds(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        ledger.pendingRefunds().forEach((key, amount) ->
                list.add(GenericStack.writeTag(registries, new GenericStack(key, amount))));
        tag.put("OutputRefunds", list);
        if (refundOrigin != null && !list.isEmpty()) tag.put("OutputRefundOrigin", refundOrigin.toTag());
    }

    /**
     * Non-positive or unreadable stacks are skipped, and repeated keys are merged with a
     * saturating add, e.g. MAX − 5 plus 10 gives MAX.
     */
    private void readRefunds(CompoundTag tag, HolderLookup.Provider registries) {
        LinkedHashMap<AEKey, Long> pending = new LinkedHashMap<>();
        for (Tag raw : tag.getList("OutputRefunds", 10)) {
            GenericStack stack = GenericStack.readTag(registries, (CompoundTag) raw);
            if (stack != null && stack.amount() > 0L) pending.merge(stack.what(), stack.amount(),
                    (a, b) -> a > Long.MAX_VALUE - b ? Long.MAX_VALUE : a + b);
        }
        ledger.restoreRefunds(pending);
        refundOrigin = pending.isEmpty() ? null : OutputRefundOrigin.fromTag(tag.getCompound("OutputRefundOrigin"));
    }

    /**
     * Any name the enum does not define returns the fallback instead of throwing.
     */
    private static <E extends Enum<E>> E readEnum(Class<E> type, String value, E fallback) {
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException invalid) {
            return fallback;
        }
    }

    /**
     * Copies are added so the drop list never shares stacks with the upgrade inventory, which
     * clearContent then empties.
     */
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        // Only the upgrade cards drop here.
        for (ItemStack stack : logic.getUpgrades()) if (!stack.isEmpty()) drops.add(stack.copy());
    }

    public void clearContent() { logic.getUpgrades().clear(); }

    public enum InterfaceMode { NORMAL, WIRELESS }
    public enum IOSpeedMode { NORMAL, FAST }
    public enum ExportMode { OFF, AUTO }

    /**
     * Used as the cache key and in the per-slot binding sets; face is the side of the target block
     * facing the source.
     */
    private record Endpoint(ResourceKey<Level> dimension, BlockPos pos, Direction face) { }

    /**
     * Mutable cache entry; refreshed at MIN_VALUE forces the first resolve to build it, and
     * wrappers are keyed by key-type instance identity.
     */
    private static final class EndpointState {
        BlockEntity entity;
        BlockState blockState;
        long refreshed = Long.MIN_VALUE;
        final Map<AEKeyType, MEStorage> wrappers = new IdentityHashMap<>();
        TargetAccess energy;
    }

    /**
     * Insertion is refused (the stack comes back unchanged and no item is valid); amounts above
     * int range are reported as Integer.MAX_VALUE.
     */
    private final class ItemOutput implements IItemHandler {
        @Override public int getSlots() { return SLOT_COUNT; }

        @Override public ItemStack getStackInSlot(int slot) {
            GenericStack stack = logic.getStorage().getStack(slot);
            return stack != null && stack.what() instanceof AEItemKey item
                    ? item.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())) : ItemStack.EMPTY;
        }

        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }

        /**
         * Extracts the key currently shown in the slot through the configured-slot path; negative
         * requests become 0.
         */
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) {
            GenericStack visible = logic.getStorage().getStack(slot);
            AEKey key = visible == null ? null : visible.what();
            return key instanceof AEItemKey item ? item.toStack((int) logic.extractConfigured(slot, key,
                    Math.max(0, amount), simulate ? Actionable.SIMULATE : Actionable.MODULATE)) : ItemStack.EMPTY;
        }

        @Override public int getSlotLimit(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isItemValid(int slot, ItemStack stack) { return false; }
    }

    /**
     * Filling always accepts 0; tank contents are clamped to int like the item view.
     */
    private final class FluidOutput implements IFluidHandler {
        @Override public int getTanks() { return SLOT_COUNT; }

        @Override public FluidStack getFluidInTank(int slot) {
            GenericStack stack = logic.getStorage().getStack(slot);
            return stack != null && stack.what() instanceof AEFluidKey fluid
                    ? fluid.toStack((int) Math.min(Integer.MAX_VALUE, stack.amount())) : FluidStack.EMPTY;
        }

        @Override public int getTankCapacity(int slot) { return Integer.MAX_VALUE; }
        @Override public boolean isFluidValid(int slot, FluidStack stack) { return false; }
        @Override public int fill(FluidStack resource, FluidAction action) { return 0; }

        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) return FluidStack.EMPTY;
            return drainKey(AEFluidKey.of(resource), resource.getAmount(), action);
        }

        /**
         * Tries configured fluid slots in index order and returns the first non-empty result.
         */
        @Override public FluidStack drain(int amount, FluidAction action) {
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                if (getConfiguredKey(slot) instanceof AEFluidKey key) {
                    FluidStack result = drainKey(key, amount, action);
                    if (!result.isEmpty()) return result;
                }
            }
            return FluidStack.EMPTY;
        }

        /**
         * The cap is the saturating sum over every slot configured with this fluid, so slots with
         * caps of 1000 and 4000 limit a request for 8000 to 5000.
         */
        private FluidStack drainKey(AEFluidKey key, int amount, FluidAction action) {
            long cap = 0L;
            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                if (key.equals(getConfiguredKey(slot))) {
                    long add = logic.capForSlot(slot);
                    cap = cap > Long.MAX_VALUE - add ? Long.MAX_VALUE : cap + add;
                }
            }
            long extracted = logic.extractNetwork(key, Math.min(Math.max(0, amount), cap),
                    action.simulate() ? Actionable.SIMULATE : Actionable.MODULATE,
                    IActionSource.ofMachine(OutputInterfaceBlockEntity.this), true);
            return key.toStack((int) extracted);
        }
    }
}
