// Stand-in for Applied Flux's FE cell inventory: the FE an FE cell holds, read from the cell
// stack's custom data and written back on every change, up to the cell's capacity.
package com.glodblock.github.appflux.common.me.cell;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.ICellHandler;
import appeng.api.storage.cells.StorageCell;

import com.glodblock.github.appflux.common.me.key.FluxKey;
import com.glodblock.github.appflux.common.me.key.type.EnergyType;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class FluxCellInventory implements StorageCell {
    private static final String TAG = "appflux:energy";

    /** Registered with AE2's cells, so that drives mount FE cells. */
    public static final ICellHandler HANDLER = new ICellHandler() {
        @Override
        public boolean isCell(ItemStack stack) {
            return stack.getItem() instanceof FluxCellItem;
        }

        @Override
        public StorageCell getCellInventory(ItemStack stack, Runnable saver) {
            return new FluxCellInventory((FluxCellItem) stack.getItem(), stack, saver);
        }
    };

    private final FluxCellItem cell;
    private final ItemStack stack;
    private final Runnable saver;
    private long energy;

    private FluxCellInventory(FluxCellItem cell, ItemStack stack, Runnable saver) {
        this.cell = cell;
        this.stack = stack;
        this.saver = saver;
        energy = Math.clamp(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getLong(TAG),
                0L, cell.getMaxEnergy());
    }

    public long getMaxEnergy() {
        return cell.getMaxEnergy();
    }

    private static boolean isFe(AEKey what) {
        return FluxKey.of(EnergyType.FE).equals(what);
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (!isFe(what) || amount <= 0) {
            return 0;
        }
        long inserted = Math.min(amount, getMaxEnergy() - energy);
        if (inserted > 0 && mode == Actionable.MODULATE) {
            energy += inserted;
            changed();
        }
        return inserted;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        if (!isFe(what) || amount <= 0) {
            return 0;
        }
        long extracted = Math.min(amount, energy);
        if (extracted > 0 && mode == Actionable.MODULATE) {
            energy -= extracted;
            changed();
        }
        return extracted;
    }

    @Override
    public void getAvailableStacks(KeyCounter out) {
        if (energy > 0) {
            out.add(FluxKey.of(EnergyType.FE), energy);
        }
    }

    private void changed() {
        persist();
        saver.run();
    }

    @Override
    public void persist() {
        CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.putLong(TAG, energy);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }
}
