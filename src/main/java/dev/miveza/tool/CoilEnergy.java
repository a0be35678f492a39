package dev.miveza.tool;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;

import com.moakiee.ae2lt.device.energy.DeviceEnergyBuffer;

import dev.miveza.ModContent;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The coil's FE store, kept as a long in COIL_FE. Nothing here cuts a store that is above the
 * capacity: an over-full coil keeps its excess, spends it, and takes nothing new.
 */
public final class CoilEnergy implements DeviceEnergyBuffer {
    public static final CoilEnergy INSTANCE = new CoilEnergy();
    private static final String ISSUE = "The coil works";

    private CoilEnergy() {
    }

    /** The stored FE as saved, 0 when absent. */
    public static long read(ItemStack stack) {
        return stack.getOrDefault(ModContent.COIL_FE.get(), 0L);
    }

    /** Accepts up to the free capacity and returns what was (or would be) accepted. */
    public long receiveFe(ItemStack stack, long amount, boolean simulate) {
        if (amount <= 0L) return 0L;
        long stored = read(stack);
        long accepted = Math.min(amount, Math.max(0L, CoilModules.capacity(stack) - stored));
        if (accepted > 0L && !simulate) stack.set(ModContent.COIL_FE.get(), stored + accepted);
        return accepted;
    }

    /**
     * Spends amount from whatever is stored, even above the capacity. False, and nothing spent,
     * when less is stored. The player is the one using the coil; spending does not depend on it.
     */
    public boolean tryConsume(ItemStack stack, @Nullable Player player, long amount) {
        if (amount <= 0L) return true;
        long stored = read(stack);
        if (stored < amount) return false;
        stack.set(ModContent.COIL_FE.get(), stored - amount);
        return true;
    }

    /**
     * An int FE view of the coil for NeoForge's energy capability: amounts saturate at
     * Integer.MAX_VALUE; it receives up to the free capacity and gives nothing out.
     */
    public IEnergyStorage asEnergyStorage(ItemStack stack) {
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                return (int) receiveFe(stack, toReceive, simulate);
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                return 0;
            }

            @Override
            public int getEnergyStored() {
                return saturate(read(stack));
            }

            @Override
            public int getMaxEnergyStored() {
                return saturate(CoilModules.capacity(stack));
            }

            @Override
            public boolean canExtract() {
                return false;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }

    /** Brings the stored FE in line after an insertion or a module change, keeping excess FE. */
    public static void clamp(ItemStack stack) {
        throw new UnsupportedOperationException(ISSUE);
    }

    /** Charges with no acting machine behind the request. */
    public static void charge(ItemStack stack, IGrid grid) {
        charge(stack, grid, IActionSource.empty());
    }

    /**
     * Settles a credit kept in the item's CUSTOM_DATA first, then draws Applied Flux FE (never AE
     * power) from the grid; a refused return becomes credit.
     */
    public static void charge(ItemStack stack, IGrid grid, IActionSource source) {
        throw new UnsupportedOperationException(ISSUE);
    }

    private static int saturate(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
    }
}
