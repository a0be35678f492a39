/*
 * Wraps NeoForge's EnergyStorage so that capacity and per-call receive rate are read from
 * suppliers on every query rather than fixed at construction, which lets changed settings affect
 * the live storage. A real insertion runs the change callback, and saved energy loads only from an
 * integer tag.
 */
package dev.miveza.config;

import java.util.function.IntSupplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.energy.EnergyStorage;

public final class ConfiguredEnergyStorage extends EnergyStorage {
    private final IntSupplier capacityLimit;
    private final IntSupplier receiveLimit;
    private final Runnable changed;

    public ConfiguredEnergyStorage(IntSupplier capacityLimit, IntSupplier receiveLimit, Runnable changed) {
        // Capacity and receive rate come from the suppliers; extraction is disabled.
        super(Integer.MAX_VALUE, Integer.MAX_VALUE, 0);
        this.capacityLimit = capacityLimit;
        this.receiveLimit = receiveLimit;
        this.changed = changed;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacityLimit.getAsInt();
    }

    @Override
    public boolean canReceive() {
        return receiveLimit.getAsInt() > 0 && energy < getMaxEnergyStored();
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        if (amount <= 0) return 0;
        // Accepts the smallest of the request, the current rate and the free space, with free
        // space floored at 0 when capacity has dropped below stored energy. For example, request
        // 5000, rate 2000, capacity 10000 and stored 9500 give 500.
        var accepted = Math.min(amount, Math.min(receiveLimit.getAsInt(), Math.max(0, getMaxEnergyStored() - energy)));
        if (!simulate && accepted > 0) {
            energy += accepted;
            changed.run();
        }
        return accepted;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, Tag tag) {
        // Negative saved values load as 0, and values above the current capacity are kept.
        if (tag instanceof IntTag value) energy = Math.max(0, value.getAsInt());
        else throw new IllegalArgumentException("FE must be stored as an integer");
    }
}
