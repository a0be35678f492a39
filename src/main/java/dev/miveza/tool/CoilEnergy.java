package dev.miveza.tool;

import appeng.api.networking.IGrid;
import appeng.api.networking.security.IActionSource;

import com.moakiee.ae2lt.device.energy.DeviceEnergyBuffer;

import dev.miveza.ModContent;
import dev.miveza.compat.AppliedFluxEnergy;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * The coil's FE store, kept as a long in COIL_FE. Nothing here cuts a store that is above the
 * capacity: an over-full coil keeps its excess, spends it, and takes nothing new.
 */
public final class CoilEnergy implements DeviceEnergyBuffer {
    public static final CoilEnergy INSTANCE = new CoilEnergy();
    /** FE drawn from a network that neither the coil nor the network would take back. */
    private static final String CREDIT_KEY = "overload_sim:coil_fe_credit";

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
        if (read(stack) < 0L) stack.set(ModContent.COIL_FE.get(), 0L);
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
        long credit = credit(stack);
        if (credit > 0L) setCredit(stack, credit - INSTANCE.receiveFe(stack, credit, false));
        long free = CoilModules.capacity(stack) - read(stack);
        if (grid == null || free <= 0L) return;
        // The receiver reads the stack again, because the draw itself may have changed it.
        var transfer = AppliedFluxEnergy.extractInto(grid, source, free,
                drawn -> INSTANCE.receiveFe(stack, drawn, false));
        if (transfer.credit() > 0L) setCredit(stack, Math.addExact(credit(stack), transfer.credit()));
    }

    private static long credit(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        return custom == null ? 0L : Math.max(0L, custom.copyTag().getLong(CREDIT_KEY));
    }

    /** Writes the credit into CUSTOM_DATA, keeping its other keys; a credit of 0 removes the key. */
    private static void setCredit(ItemStack stack, long credit) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (credit <= 0L && (custom == null || !custom.contains(CREDIT_KEY))) return;
        CompoundTag tag = custom == null ? new CompoundTag() : custom.copyTag();
        if (credit > 0L) tag.putLong(CREDIT_KEY, credit);
        else tag.remove(CREDIT_KEY);
        if (tag.isEmpty()) stack.remove(DataComponents.CUSTOM_DATA);
        else stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    private static int saturate(long value) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, value));
    }
}
