package nl.talrimex.apps;

import android.content.Context;

/**
 * The user's podcast settings, kept in the audio screens' preferences file.
 */
public class PodcastPreferences {

    public static PlaybackMode getPlaybackMode(Context context) {
        // With no saved mode this is STREAM; a stored name that no PlaybackMode has makes valueOf
        // throw.
        return PlaybackMode.valueOf(context.getSharedPreferences("nl.talrimex.apps.AudioActivity", Context.MODE_PRIVATE)
            .getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
    }
}
