// Stand-in for Minecraft's MenuScreens: the screens registered for menu types, and opening the
// one for a menu the server opened.
package net.minecraft.client.gui.screens;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private MenuScreens() {}

    /** Shows the registered screen for the menu; without one, the menu stays without a screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void create(Map<MenuType<?>, ScreenConstructor<?, ?>> screens, AbstractContainerMenu menu,
            Minecraft minecraft, Component title) {
        ScreenConstructor constructor = screens.get(menu.getType());
        if (constructor == null) return;
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
