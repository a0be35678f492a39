// Stand-in for AE2's IActionSource: who performs a storage operation (a player, a machine, or a
// player through a machine).
package appeng.api.networking.security;

import appeng.me.helpers.ActionSource;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public interface IActionSource {
    Optional<Player> player();

    Optional<IActionHost> machine();

    /** No player and no machine. */
    static IActionSource empty() {
        return new ActionSource(null, null);
    }

    static IActionSource ofPlayer(Player player) {
        return new ActionSource(player, null);
    }

    static IActionSource ofPlayer(Player player, IActionHost host) {
        return new ActionSource(player, host);
    }

    static IActionSource ofMachine(IActionHost host) {
        return new ActionSource(null, host);
    }
}
