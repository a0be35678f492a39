/*
 * Links one laser machine's grid node to the AE node of the overloaded interface its structure
 * names, and moves energy through that grid. It pulls FE into the machine's buffer and pushes a
 * RECEIVER's stored FE to registered energy sinks, then to the grid. It also extracts or inserts
 * the extreme-voltage resource. refresh keeps the link in step with the structure, and disconnect
 * destroys only a connection this bridge created. CORE machines never connect and always move
 * zero.
 */
package dev.miveza.laser;

import appeng.api.config.Actionable;
import appeng.api.networking.GridHelper;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;

import com.moakiee.ae2lt.blockentity.OverloadedInterfaceBlockEntity;

import dev.miveza.api.LaserExtensions;
import dev.miveza.compat.AppliedFluxEnergy;
import dev.miveza.compat.GridConnections;
import dev.miveza.compat.UpstreamApi;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** 通过过载接口连接到 AE 网络，并在网络中交换 FE 与极高压。 */
public final class LaserGridBridge {
    private final LaserMachineBlockEntity host;
    /**
     * The current link to the interface node. It is set together with port, the interface position
     * it was made for, and both are null while disconnected.
     */
    private IGridConnection connection;
    private BlockPos port;
    /**
     * True only when this bridge created the connection, so disconnect destroys it. A pre-existing
     * connection between the same two nodes is reused and left in place.
     */
    private boolean ownedConnection;
    /**
     * Nesting depth of charge's FE extraction. It is a counter rather than a flag so re-entrant
     * calls balance.
     */
    private int feTransfersInProgress;

    public LaserGridBridge(LaserMachineBlockEntity host) { this.host = host; }

    public static boolean hasAppliedFlux() {
        return AppliedFluxEnergy.available();
    }

    boolean feTransferInProgress() {
        return feTransfersInProgress > 0;
    }

    /**
     * Disconnects when the structure, the interface block entity or either node is missing. It
     * drops a stored connection that no longer joins this node to that interface, and otherwise
     * reuses or creates one.
     */
    public void refresh() {
        if (host.kind() == LaserKind.CORE) { disconnect(); return; }
        LaserStructure structure = host.structure();
        BlockPos expected = structure == null ? null : structure.networkInterface();
        if (expected == null || !host.loaded()
                || !(host.getLevel().getBlockEntity(expected) instanceof OverloadedInterfaceBlockEntity network)) {
            disconnect(); return;
        }
        IGridNode a = host.getMainNode().getNode();
        IGridNode b = network.getMainNode().getNode();
        if (a == null || b == null) { disconnect(); return; }
        if (connection != null) {
            boolean valid = expected.equals(port) && a.getConnections().contains(connection)
                    && connection.getOtherSide(a) == b;
            if (!valid) disconnect();
        }
        if (connection == null) {
            // 已有连接时复用，仅自行创建的连接在断开时销毁。
            connection = a.getConnections().stream()
                    .filter(c -> c.getOtherSide(a) == b).findFirst().orElse(null);
            ownedConnection = connection == null;
            if (connection == null) {
                connection = GridHelper.createConnection(a, b);
            }
            port = expected;
        }
    }

    public void disconnect() {
        IGridConnection previous = connection;
        boolean owned = ownedConnection;
        // The fields are cleared before the destroy call, so the bridge no longer refers to the
        // connection being torn down.
        connection = null; port = null; ownedConnection = false;
        GridConnections.destroyOwned(previous, owned);
    }

    /**
     * Needs a grid with an active node. The upstream result is clamped to 0..amount, so callers
     * never see a negative value or more than they asked for.
     */
    public long extractExtreme(long amount, boolean simulate) {
        if (amount <= 0 || host.kind() == LaserKind.CORE) return 0L;
        IGrid grid = host.getMainNode().getGrid();
        if (grid == null || !host.getMainNode().isActive()) return 0L;
        long extracted = UpstreamApi.get().extract(host, true, amount, simulate,
                IActionSource.ofMachine(host));
        return Math.clamp(extracted, 0L, amount);
    }

    /**
     * Inserts straight into the grid's storage inventory with MODULATE. It checks only that a grid
     * exists, not whether the node is active.
     */
    public long insertExtreme(long amount) {
        if (amount <= 0 || host.kind() == LaserKind.CORE) return 0L;
        IGrid grid = host.getMainNode().getGrid();
        if (grid == null) return 0L;
        return Math.clamp(grid.getStorageService().getInventory().insert(UpstreamApi.get().key(true), amount,
                Actionable.MODULATE, IActionSource.ofMachine(host)), 0L, amount);
    }

    public void charge() {
        // Refunds and earlier credit are applied for every kind, before the kind and formed checks
        // that gate pulling new FE.
        host.claimNetworkFeRefund();
        if (host.networkFeCredit() > 0L) {
            long accepted = host.energy().insert(host.networkFeCredit(), false);
            if (accepted > 0L) host.setNetworkFeCredit(host.networkFeCredit() - accepted);
        }
        if (host.kind() == LaserKind.CORE || host.kind() == LaserKind.RECEIVER || !host.formed()) return;
        IGrid grid = host.getMainNode().getGrid();
        if (host.isRemoved() || grid == null || !host.getMainNode().isActive()) return;
        long space = host.energy().capacity() - host.energy().stored();
        if (space == 0L) return;
        // 存在 AE 输入余数时少报一格空间。
        long offeredSpace = Math.max(0L, space - (host.aeInputFraction > 0.0 ? 1 : 0));
        feTransfersInProgress++;
        try {
            AppliedFluxEnergy.Transfer transfer = AppliedFluxEnergy.extractInto(
                    grid, IActionSource.ofMachine(host), offeredSpace,
                    amount -> host.isRemoved()
                            || !host.formed()
                            ? 0L
                            : host.energy().insert(amount, false));
            // The credit the transfer reports is handed back to the host, and the next charge
            // claims it first.
            host.retainNetworkFeRefund(transfer.credit());
            if (transfer.accepted() > 0) host.saveChanges();
        } finally {
            // The finally block keeps the counter balanced even if the extraction throws.
            feTransfersInProgress--;
        }
    }

    public void export() {
        if (host.kind() != LaserKind.RECEIVER || !host.formed() || host.energy().stored() == 0L
                || !(host.getLevel() instanceof ServerLevel level)) return;
        // Only the first 32 registered sinks are tried per call, and each is offered whatever is
        // still exportable. A sink that reports a negative amount, or more than it was offered,
        // raises an exception.
        for (var sink : LaserExtensions.energySinks().stream().limit(32L).toList()) {
            long offered = wholeExportable();
            if (offered == 0) break;
            long accepted = sink.insert(level, host.getBlockPos(), offered, false);
            if (accepted < 0 || accepted > offered) {
                throw new IllegalStateException("energy sink returned an invalid accepted amount");
            }
            if (accepted > 0) {
                host.energy().extract(accepted, false);
                host.saveChanges();
            }
        }
        IGrid grid = host.getMainNode().getGrid();
        if (grid == null || !host.getMainNode().isActive()) return;
        // Whatever remains goes to the AE grid, but only while the node is active.
        long accepted = AppliedFluxEnergy.insert(grid, IActionSource.ofMachine(host), wholeExportable());
        if (accepted > 0) {
            host.energy().extract(accepted, false);
            host.saveChanges();
        }
    }

    private long wholeExportable() {
        // Holds back one FE while aeOutputFraction is positive, so a stored amount of 1 exports 0.
        return Math.max(0L, host.energy().stored() - (host.aeOutputFraction > 0.0 ? 1 : 0));
    }
}
