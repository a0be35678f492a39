// Stand-in for AE2's IGridNodeListener: how a managed grid node tells its owner about changes.
package appeng.api.networking;

public interface IGridNodeListener<T> {
    void onStateChanged(T nodeOwner, IGridNode node, State state);

    enum State {
        /** The node became active or inactive (its grid gained or lost power, or it changed grid). */
        POWER
    }
}
