// Stand-in for AE2's MenuOpener: opens a menu built by MenuTypeBuilder for a host found by a
// locator; menus open on the server only.
package appeng.menu;

import appeng.menu.implementations.MenuTypeBuilder;
import appeng.menu.locator.MenuHostLocator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;

public final class MenuOpener {
    private MenuOpener() {}

    /** Returns whether the menu was opened. */
    public static boolean open(MenuType<?> type, Player player, MenuHostLocator locator) {
        if (!(player instanceof ServerPlayer)) {
            return false;
        }
        MenuTypeBuilder<?, ?> builder = MenuTypeBuilder.forType(type);
        if (builder == null) {
            throw new IllegalArgumentException("not a menu type built by MenuTypeBuilder: " + type);
        }
        return builder.open(player, locator);
    }
}
