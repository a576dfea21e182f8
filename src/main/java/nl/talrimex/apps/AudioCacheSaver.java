/*
 * Looks up the map held in memory for the cache file name the intent carries. It writes that map
 * as JSON to the private file of the same name on the worker thread, then broadcasts SAVED or
 * ERROR with the file name.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a cache file name into that file in the
 * app's private files. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "nl.talrimex.apps.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts the notification again before the intent is queued; the id 2
        // differs from the ids that AudioService (1) and AudioCacheUpdater (3) use.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR also covers a file name with no map registered; in that case nothing is written.
        String result = "ERROR";
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("nl.talrimex.apps.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(android.content.Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents instead of appending, so the file holds only
        // this write.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            out.close();
        }
    }
}
