package nl.talrimex.apps;

/**
 * How podcast episodes are played.
 */
public enum PlaybackMode {
    /**
     * This is the only constant, so a switch on the mode has one case.
     */
    STREAM
}
