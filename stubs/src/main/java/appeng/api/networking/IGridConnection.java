// Stand-in for AE2's IGridConnection: a connection between two grid nodes.
package appeng.api.networking;

public interface IGridConnection {
    IGridNode a();

    IGridNode b();

    /** The node at the other end from the given one. */
    IGridNode getOtherSide(IGridNode node);

    /** Removes the connection from both nodes; a grid that falls apart splits in two. */
    void destroy();
}
