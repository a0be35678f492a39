// Stand-in for AE2LT's FrequencyApi: makes the frequency binding that a host block entity owns.
package com.moakiee.ae2lt.api.frequency;

import appeng.api.networking.IGridNodeListener;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

public final class FrequencyApi {
    private FrequencyApi() {}

    /** The transmitter serving the frequency; this host has no wireless controllers, so none. */
    public static Optional<TransmitterInfo> getTransmitter(MinecraftServer server, int frequency) {
        return Optional.empty();
    }

    /**
     * Opens, on the client, the screen where the player picks a frequency for the menu's host.
     * Frequencies are served by wireless controllers and this host has none, so there is nothing
     * to pick from and no screen opens.
     */
    public static void openBindingScreen(FrequencyBindingMenuHost menu) {}

    /** A fresh, unbound binding for the host. The host is not called until the binding changes. */
    public static FrequencyBindingAccess createBinding(FrequencyBindingHost host) {
        return new Binding(host);
    }

    /**
     * Keeps the frequency a host is bound to and saves it. This host has no wireless controller
     * that serves a frequency, so a binding never links to a grid: it reports itself unconnected
     * and with no channels, and its lifecycle hooks have nothing to attach or release.
     */
    private static final class Binding implements FrequencyBindingAccess {
        private static final String TAG = "FrequencyId";

        private final FrequencyBindingHost host;
        private int frequency = -1;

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
                this.frequency = next;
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
            return false;
        }

        @Override
        public void serverTick() {}

        @Override
        public void onReady() {}

        @Override
        public void setRemoved() {}

        @Override
        public void clearRemoved() {}

        @Override
        public void onMainNodeStateChanged(IGridNodeListener.State reason) {}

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
