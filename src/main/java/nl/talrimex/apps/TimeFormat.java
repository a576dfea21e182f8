package nl.talrimex.apps;

import java.util.Locale;

/**
 * Shows a time in milliseconds as minutes and seconds, m:ss.
 */
public class TimeFormat {

    public static String format(int millis) {
        // Negative times show as 0:00. Minutes never roll into hours: 3725000 gives "62:05".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
