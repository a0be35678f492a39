// Stand-in for AE2's IStorageMounts: what a storage provider mounts its storages into.
package appeng.api.storage;

public interface IStorageMounts {
    /** Higher priorities are offered inserts and asked for extracts first. */
    void mount(MEStorage inventory, int priority);

    default void mount(MEStorage inventory) {
        mount(inventory, 0);
    }
}
