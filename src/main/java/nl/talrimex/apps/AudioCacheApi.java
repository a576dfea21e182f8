package nl.talrimex.apps;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {

    /**
     * Told each time the cache status of a track changes.
     */
    interface StatusListener {
        /**
         * Gets the track's key and its status as it stands after the change.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
