/*
 * Works on the IntentService worker thread, one intent at a time. It reads the named private file
 * into a map and hands that map to AudioCacheService.putCacheMap under the same name. It then
 * reports the outcome in a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService
 * under the file name before it answers LOADED; a missing file answers FILE_NOT_FOUND.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "nl.talrimex.apps.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "nl.talrimex.apps.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // The map is handed over before the broadcast goes out, so a receiver of LOADED can
            // ask AudioCacheService for it at once.
            AudioCacheService.putCacheMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("nl.talrimex.apps.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is passed back unchanged, so whoever asked for the load decides what to
        // do once the map is there.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * AudioCacheUpdater also calls this directly; the stream is closed in finally even when
     * parsing throws.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        InputStream in = context.openFileInput(filename);
        try {
            return AudioCacheMap.read(in);
        } finally {
            in.close();
        }
    }
}
