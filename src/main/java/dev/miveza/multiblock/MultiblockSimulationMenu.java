package dev.miveza.multiblock;

import appeng.menu.AEBaseMenu;
import appeng.menu.implementations.MenuTypeBuilder;

import dev.miveza.ModContent;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

/** The chamber controller's menu, opened from the controller or a frame of its shell. */
public final class MultiblockSimulationMenu extends AEBaseMenu {
    public static MenuType<MultiblockSimulationMenu> createType() {
        return MenuTypeBuilder.create(MultiblockSimulationMenu::new, SimulationControllerBlockEntity.class)
                .buildUnregistered(ModContent.id("multiblock_simulation"));
    }

    public MultiblockSimulationMenu(int id, Inventory inventory, SimulationControllerBlockEntity host) {
        super(MultiblockContent.MENU.get(), id, inventory, host);
    }
}
