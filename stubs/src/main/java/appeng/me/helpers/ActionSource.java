// Stand-in for AE2's player and machine action sources: an action source holding its player and
// machine (either may be absent).
package appeng.me.helpers;

import appeng.api.networking.security.IActionHost;
import appeng.api.networking.security.IActionSource;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;

public final class ActionSource implements IActionSource {
    private final Player player;
    private final IActionHost machine;

    public ActionSource(Player player, IActionHost machine) {
        this.player = player;
        this.machine = machine;
    }

    @Override
    public Optional<Player> player() {
        return Optional.ofNullable(player);
    }

    @Override
    public Optional<IActionHost> machine() {
        return Optional.ofNullable(machine);
    }
}
