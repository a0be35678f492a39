// Stand-in for NeoForge's GameTestHooks: whether game tests are enabled, read from the same
// system properties NeoForge reads.
package net.neoforged.neoforge.gametest;

public final class GameTestHooks {
    private GameTestHooks() {}

    /** True when neoforge.enableGameTest is set, or the run is a game-test server (neoforge.gameTestServer). */
    public static boolean isGametestEnabled() {
        return Boolean.getBoolean("neoforge.enableGameTest") || Boolean.getBoolean("neoforge.gameTestServer");
    }
}
