/*
 * Handles one finished download per intent. It takes the named cache file's map from
 * AudioCacheService, or else reads it from disk, or else starts an empty one. It records the track
 * as a downloaded copy, saves the file and broadcasts SAVED or ERROR. The broadcast echoes the
 * key, the path and the autoplay extras, so a receiver can go on to play the new copy.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 * Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "nl.talrimex.apps.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All extras share the "nl.talrimex.apps.extra." prefix that the other cache services and
        // AudioService use.
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, an empty map is started, and the save below creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file name is stored, because AudioCacheMap.getPath joins it to the map's
            // own directory; a path ending in /show-1.mp3 is stored as show-1.mp3.
            map.setFilename(key, new File(path).getName());
            // The cached flag is set before the status, so a status listener's last report for
            // this key is DOWNLOADED.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("nl.talrimex.apps.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra; a missing extra is passed on as
        // null.
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
