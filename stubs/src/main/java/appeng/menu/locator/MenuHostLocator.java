// Stand-in for AE2's MenuHostLocator: how a menu finds the object it was opened for, on the server
// and again on the client.
package appeng.menu.locator;

import net.minecraft.world.entity.player.Player;

public interface MenuHostLocator {
    /** The host as that type, or null when it is gone or of another type. */
    <T> T locate(Player player, Class<T> hostType);
}
