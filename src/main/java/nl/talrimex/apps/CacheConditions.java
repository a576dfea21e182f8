package nl.talrimex.apps;

/**
 * When offline copies can be kept and downloaded: both need writable shared storage.
 */
public class CacheConditions {

    /**
     * Both checks ask the same thing: whether shared storage is writable.
     */
    public static boolean isStorageAvailable() {
        return StorageHelper.isWritable();
    }

    public static boolean isDownloadAllowed() {
        return StorageHelper.isWritable();
    }
}
