// Stand-in for AE2LT's TeslaCoilMenu: the Tesla coil's screen menu, its dust and matrix slots over
// the coil's inventory, the player's inventory, and the batch's FE cost and payment synced from
// the server.
package com.moakiee.ae2lt.menu;

import com.moakiee.ae2lt.blockentity.TeslaCoilBlockEntity;
import com.moakiee.ae2lt.machine.teslacoil.TeslaCoilInventory;

import appeng.menu.AEBaseMenu;
import appeng.menu.SlotSemantics;
import appeng.menu.guisync.GuiSync;
import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.slot.AppEngSlot;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public class TeslaCoilMenu extends AEBaseMenu {
    public static final MenuType<TeslaCoilMenu> TYPE = MenuTypeBuilder
            .create(TeslaCoilMenu::new, TeslaCoilBlockEntity.class)
            .buildUnregistered(ResourceLocation.fromNamespaceAndPath("ae2lt", "tesla_coil"));

    private final TeslaCoilBlockEntity host;
    @GuiSync(0) public long totalEnergy;
    @GuiSync(1) public long consumedEnergy;
    @GuiSync(2) public boolean matrixInstalled;

    public TeslaCoilMenu(int id, Inventory playerInventory, TeslaCoilBlockEntity host) {
        super(TYPE, id, playerInventory, host);
        this.host = host;
        addSlot(new AppEngSlot(host.getInventory(), TeslaCoilInventory.DUST_SLOT), SlotSemantics.MACHINE_INPUT);
        addSlot(new AppEngSlot(host.getInventory(), TeslaCoilInventory.MATRIX_SLOT), SlotSemantics.MACHINE_INPUT);
        createPlayerInventorySlots(playerInventory);
    }

    @Override
    public void broadcastChanges() {
        if (isServerSide()) {
            totalEnergy = host.getCurrentTotalEnergy();
            consumedEnergy = host.getConsumedEnergy();
            matrixInstalled = host.isMatrixInstalled();
        }
        super.broadcastChanges();
    }

    public long getTotalEnergy() {
        return totalEnergy;
    }

    public long getConsumedEnergy() {
        return consumedEnergy;
    }

    /** The share of the batch's FE paid so far, 0 without a batch. */
    public double getProgress() {
        return totalEnergy <= 0 ? 0.0 : (double) consumedEnergy / totalEnergy;
    }

    public boolean isMatrixInstalled() {
        return matrixInstalled;
    }
}
