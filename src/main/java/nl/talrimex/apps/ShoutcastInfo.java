package nl.talrimex.apps;

import android.text.Html;

/**
 * The stats a Shoutcast server gives in its /7.html page.
 */
public class ShoutcastInfo {

    /**
     * All counts are 0 and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for no info.
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads the page's body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE, where the song title may hold commas. Its entities are
     * decoded once the tags are gone.
     */
    static ShoutcastInfo parse(String html) {
        // The tags are stripped before the entities are decoded. The limit of 7 keeps commas in
        // the title: "3,1,10,100,5,128,A, B" gives the title "A, B".
        String[] fields = Html.fromHtml(html.replaceAll("<[^>]*>", "")).toString().trim().split(",", 7);
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html page");
        }
        ShoutcastInfo info = new ShoutcastInfo();
        // A field that is not a number throws NumberFormatException, an IllegalArgumentException,
        // which the task reports as a bad page.
        info.currentListeners = Integer.parseInt(fields[0].trim());
        info.status = Integer.parseInt(fields[1].trim());
        info.peakListeners = Integer.parseInt(fields[2].trim());
        info.maxListeners = Integer.parseInt(fields[3].trim());
        info.uniqueListeners = Integer.parseInt(fields[4].trim());
        info.bitrate = Integer.parseInt(fields[5].trim());
        info.songTitle = fields[6];
        return info;
    }
}
