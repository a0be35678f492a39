// Stand-in for AE2LT's DeviceHubHost: opens the device hub, the menu in which a player configures
// the devices they carry, on one of its pages.
package com.moakiee.ae2lt.menu.hub;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class DeviceHubHost {
    private DeviceHubHost() {}

    /**
     * The server's answer to the hub key: opens the hub for the device in the player's hands.
     * AE2LT's own devices are not stood in, so it opens none here.
     */
    public static void openHeld(ServerPlayer player) {}

    public static void open(ServerPlayer player, int page) {
        player.openMenu(new SimpleMenuProvider((id, inventory, opener) -> new Menu(id, page, (ServerPlayer) opener),
                Component.translatable("gui.ae2lt.device_hub")));
    }

    /** The hub's menu: it has no slots of its own and stays open until closed. */
    public static final class Menu extends AbstractContainerMenu {
        /** The hub's kind, so that a joined client makes its own copy of an opened hub. */
        private static final MenuType<Menu> TYPE = new MenuType<>((id, inventory) -> new Menu(id, 0, null));
        private final int page;
        private final ServerPlayer player;

        private Menu(int id, int page, ServerPlayer player) {
            super(TYPE, id);
            this.page = page;
            this.player = player;
        }

        public int page() {
            return page;
        }

        /**
         * What the hub shows of the held device, with that module row selected; null here, where
         * AE2LT's own devices are not stood in.
         */
        public DeviceStatusModel status(int selected) {
            return null;
        }

        /** A setting's button: its id is the setting's action times 100 plus the option slot chosen in its row. */
        @Override
        public boolean clickMenuButton(Player player, int id) {
            return configure((ServerPlayer) player, id / 100, id % 100);
        }

        /** Sets one setting of the held device to an option slot; none here, as for status. */
        public boolean configure(ServerPlayer player, int action, int slot) {
            return false;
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
