package nl.talrimex.apps;

/**
 * The tags read from a track.
 */
public class TrackInfo {

    /**
     * Each field is null where the track lacks that tag.
     */
    public String title;
    public String album;
    public String artist;
    public String year;
}
