/*
 * Destroys an AE2 grid connection only when the caller owns it and both endpoint nodes still list
 * it.
 */
package dev.miveza.compat;

import appeng.api.networking.IGridConnection;

/** 销毁自身拥有且仍登记在两端节点上的 AE2 连接。 */
public final class GridConnections {
    private GridConnections() {}

    public static void destroyOwned(IGridConnection connection, boolean owned) {
        // A null or unowned connection, or one missing from either node's list, is skipped without
        // error.
        if (connection != null
                && owned
                && connection.a().getConnections().contains(connection)
                && connection.b().getConnections().contains(connection)) {
            connection.destroy();
        }
    }
}
