package nl.talrimex.apps;

/**
 * Told what could be read from a track: null when it could not be read at all.
 */
public interface TrackInfoListener {
    /**
     * Null means the track could not be read, not that it had no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
