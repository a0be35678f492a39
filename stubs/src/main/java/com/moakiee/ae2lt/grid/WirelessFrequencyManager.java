// Stand-in for AE2LT's WirelessFrequencyManager: the server's wireless frequencies, the controller
// that transmits each, and the devices bound to each (kept while they are unloaded, dropped when
// they are removed).
package com.moakiee.ae2lt.grid;

import com.moakiee.ae2lt.api.frequency.TransmitterInfo;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WirelessFrequencyManager {
    private static final WirelessFrequencyManager INSTANCE = new WirelessFrequencyManager();

    private final Map<Integer, WirelessFrequency> frequencies = new HashMap<>();
    private final Map<Integer, TransmitterInfo> transmitters = new HashMap<>();
    private final Map<Integer, Set<FrequencyDevice>> devices = new HashMap<>();
    private int nextId = 1;

    private WirelessFrequencyManager() {}

    public static WirelessFrequencyManager get() {
        return INSTANCE;
    }

    /**
     * A new frequency owned by the player. Its name, colour, security and password are what
     * players see and check in their screens; nothing here reads them.
     */
    public synchronized WirelessFrequency createFrequency(ServerPlayer owner, String name, int color,
            FrequencySecurityLevel security, String password) {
        WirelessFrequency frequency = new WirelessFrequency(nextId++);
        frequencies.put(frequency.getId(), frequency);
        return frequency;
    }

    /** Forgets the frequency with its transmitter and device list; bound devices lose their link. */
    public synchronized void deleteFrequency(int id, MinecraftServer server) {
        frequencies.remove(id);
        transmitters.remove(id);
        devices.remove(id);
    }

    public synchronized boolean exists(int id) {
        return frequencies.containsKey(id);
    }

    public synchronized List<FrequencyDevice> getDevices(int frequency) {
        return List.copyOf(devices.getOrDefault(frequency, Set.of()));
    }

    public synchronized void addDevice(int frequency, FrequencyDevice device) {
        if (exists(frequency)) devices.computeIfAbsent(frequency, id -> new LinkedHashSet<>()).add(device);
    }

    public synchronized void removeDevice(int frequency, FrequencyDevice device) {
        Set<FrequencyDevice> listed = devices.get(frequency);
        if (listed != null) listed.remove(device);
    }

    public synchronized Optional<TransmitterInfo> getTransmitter(int frequency) {
        return Optional.ofNullable(transmitters.get(frequency));
    }

    /** The controller at that place now transmits the frequency. */
    public synchronized void setTransmitter(int frequency, TransmitterInfo transmitter) {
        if (exists(frequency)) transmitters.put(frequency, transmitter);
    }

    /** The controller at that place stops transmitting the frequency, if it did. */
    public synchronized void removeTransmitter(int frequency, TransmitterInfo transmitter) {
        transmitters.remove(frequency, transmitter);
    }
}
