package nl.talrimex.apps;

/**
 * The cache record of one track: its status, whether a copy is kept, the copy's file name in the
 * cache directory and the playback position reached in it.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status state = Status.NONE;
    public boolean cached;
    /**
     * The path is empty, not null, while no copy is kept.
     */
    public String path = "";
    /**
     * This holds the playback position reached in the copy.
     */
    public int progress;

    /**
     * A record for a track the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The fields are copied one by one, so changing the copy leaves this record as it is.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
