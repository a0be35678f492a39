// Stand-in for AE2LT's FrequencyApi: makes the frequency binding that a host block entity owns, and
// tells which frequency a host is bound to and where a frequency's transmitter stands.
package com.moakiee.ae2lt.api.frequency;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.blockentity.grid.AENetworkedBlockEntity;

import com.moakiee.ae2lt.blockentity.AdvancedWirelessOverloadedControllerBlockEntity;
import com.moakiee.ae2lt.grid.FrequencyDevice;
import com.moakiee.ae2lt.grid.WirelessFrequencyManager;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class FrequencyApi {
    private FrequencyApi() {}

    /** The wireless controller transmitting the frequency, if one does. */
    public static Optional<TransmitterInfo> getTransmitter(MinecraftServer server, int frequency) {
        return WirelessFrequencyManager.get().getTransmitter(frequency);
    }

    /** The frequency the block entity's binding holds; empty for an unbound host or no host. */
    public static OptionalInt getBoundFrequencyId(BlockEntity entity) {
        int frequency = entity instanceof FrequencyBindingHost host ? host.getFrequencyBindingAccess().getFrequencyId() : -1;
        return frequency >= 0 ? OptionalInt.of(frequency) : OptionalInt.empty();
    }

    /**
     * Opens, on the client, the screen where the player picks a frequency for the menu's host.
     * This host draws no frequency screens, so nothing opens.
     */
    public static void openBindingScreen(FrequencyBindingMenuHost menu) {}

    /** A fresh, unbound binding for the host. The host is not called until the binding changes. */
    public static FrequencyBindingAccess createBinding(FrequencyBindingHost host) {
        return new Binding(host);
    }

    /**
     * Keeps the frequency a host is bound to and saves it. While bound, the host is listed among
     * the frequency's devices (also while unloaded, until it is removed), and its grid node keeps one
     * connection to the node of the controller transmitting the frequency, made when the host is
     * ready or ticks, and dropped when it unbinds, unloads or is removed. Public, so that its
     * unload hook can be called from outside.
     */
    public static final class Binding implements FrequencyBindingAccess {
        private static final String TAG = "FrequencyId";

        private final FrequencyBindingHost host;
        private int frequency = -1;
        private IGridConnection connection;

        private Binding(FrequencyBindingHost host) {
            this.host = host;
        }

        @Override
        public int getFrequencyId() {
            return frequency;
        }

        @Override
        public void setFrequency(int frequency) {
            int next = Math.max(-1, frequency);
            if (next != this.frequency) {
                disconnect();
                unlist();
                this.frequency = next;
                list();
                connect();
                host.saveFrequencyBindingChanges();
                host.markFrequencyBindingForUpdate();
            }
        }

        @Override
        public void clearFrequency() {
            setFrequency(-1);
        }

        @Override
        public boolean isConnected() {
            return connection != null;
        }

        @Override
        public void serverTick() {
            connect();
        }

        @Override
        public void onReady() {
            list();
            connect();
        }

        /** Unloading keeps the host listed, offline; only the connection goes. */
        public void onChunkUnloaded() {
            disconnect();
        }

        @Override
        public void setRemoved() {
            disconnect();
            unlist();
        }

        @Override
        public void clearRemoved() {
            list();
        }

        @Override
        public void onMainNodeStateChanged(IGridNodeListener.State reason) {}

        private FrequencyDevice device() {
            AENetworkedBlockEntity entity = host.getFrequencyBindingBlockEntity();
            Level level = entity.getLevel();
            return level == null || level.isClientSide ? null : new FrequencyDevice(level.dimension(), entity.getBlockPos());
        }

        private void list() {
            FrequencyDevice device = device();
            if (frequency >= 0 && device != null) WirelessFrequencyManager.get().addDevice(frequency, device);
        }

        private void unlist() {
            FrequencyDevice device = device();
            if (frequency >= 0 && device != null) WirelessFrequencyManager.get().removeDevice(frequency, device);
        }

        /** The node of the loaded controller transmitting the bound frequency, or null. */
        private IGridNode transmitterNode() {
            AENetworkedBlockEntity entity = host.getFrequencyBindingBlockEntity();
            if (frequency < 0 || !(entity.getLevel() instanceof ServerLevel level)) return null;
            Optional<TransmitterInfo> transmitter = getTransmitter(level.getServer(), frequency);
            if (transmitter.isEmpty()) return null;
            ServerLevel at = level.getServer().getLevel(transmitter.get().dimension());
            if (at == null || !at.hasChunkAt(transmitter.get().pos())) return null;
            return at.getBlockEntity(transmitter.get().pos()) instanceof AdvancedWirelessOverloadedControllerBlockEntity controller
                    && controller.getFrequency() == frequency && !controller.isRemoved()
                    ? controller.getMainNode().getNode() : null;
        }

        private void connect() {
            IGridNode node = host.getFrequencyBindingBlockEntity().getMainNode().getNode();
            IGridNode target = node == null ? null : transmitterNode();
            if (connection != null && (target == null || !node.getConnections().contains(connection))) {
                disconnect();
            }
            if (connection == null && target != null && target != node && target.getGrid() != null) {
                connection = GridHelper.createConnection(node, target);
            }
        }

        private void disconnect() {
            if (connection != null) {
                IGridConnection dropped = connection;
                connection = null;
                dropped.destroy();
            }
        }

        @Override
        public void save(CompoundTag tag) {
            if (frequency >= 0) {
                tag.putInt(TAG, frequency);
            }
        }

        @Override
        public void load(CompoundTag tag) {
            frequency = tag.contains(TAG) ? Math.max(-1, tag.getInt(TAG)) : -1;
        }

        /** Channels are not counted in this host. */
        @Override
        public int getGridUsedChannels() {
            return 0;
        }

        @Override
        public int getGridMaxChannels() {
            return 0;
        }
    }
}
