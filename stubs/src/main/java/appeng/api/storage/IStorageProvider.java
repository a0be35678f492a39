// Stand-in for AE2's IStorageProvider: a grid node service (a drive, for example) that mounts
// storages into its grid's storage service.
package appeng.api.storage;

public interface IStorageProvider {
    void mountInventories(IStorageMounts mounts);
}
