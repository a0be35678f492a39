// Stand-in for AE2's GridFlags: flags a grid node is created with.
package appeng.api.networking;

public enum GridFlags {
    /** The node needs a channel; the stand-in grid has no channel limit, so this is recorded only. */
    REQUIRE_CHANNEL
}
