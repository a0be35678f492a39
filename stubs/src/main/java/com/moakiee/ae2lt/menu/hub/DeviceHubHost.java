// Stand-in for AE2LT's DeviceHubHost: opens the device hub, the menu in which a player configures
// the devices they carry, on one of its pages.
package com.moakiee.ae2lt.menu.hub;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class DeviceHubHost {
    private DeviceHubHost() {}

    public static void open(ServerPlayer player, int page) {
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new Menu(id, page),
                Component.translatable("gui.ae2lt.device_hub")));
    }

    /** The hub's menu: it has no slots of its own and stays open until closed. */
    public static final class Menu extends AbstractContainerMenu {
        private final int page;

        private Menu(int id, int page) {
            super(null, id);
            this.page = page;
        }

        public int page() {
            return page;
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return player.isAlive();
        }
    }
}
