/*
 * Keeps a map of cached audio items for one named cache file at a time and runs the loads, saves
 * and downloads that keep it current. Each job goes to a separate helper service (loader, saver,
 * downloader, updater), and this service reacts to their local broadcasts, then sends its own
 * AudioCache broadcasts to the rest of the app. The current map lives in cacheMap, and the static
 * cacheMaps registry is the place where maps are handed over by file name. The savingFilename and
 * loadingFilename fields stop a second save or load of the same file from starting. The
 * activeDownloads counter and the pendingDownloads set decide when the service leaves the
 * foreground and saves its changes. onCreate must run before anything broadcasts, because every
 * sender and receiver uses the broadcast manager and receivers it registers.
 */
package nl.talrimex.apps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the service either by binding, which gives a LocalBinder over this instance, or by
 * sending action intents to onStartCommand. Both paths end in the same public methods, and those
 * methods work on whatever map is current at the time of the call.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Assigned in onCreate. Every broadcast method and receiver sends through it, so none of them
     * may run before onCreate; messages stay inside this app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Goes up once for each download that startDownload actually queues, and down when a counted
     * download ends (downloaded, cancelled, failed, or recorded by the updater). It is clamped at
     * zero, and reaching zero saves unsaved changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys whose download was queued or reported as running. The set is created lazily and set
     * back to null as soon as its last key is removed, so every reader checks it for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Set to the clock time whenever an item status changes or a load or merge is applied.
     * isChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Copied from saveStartTime only when a save of the tracked file reports SAVED. Example: a
     * save starts at 1200, a change comes at 1300 and SAVED arrives later, so lastSaveTime becomes
     * 1200; since 1300 > 1200, the file still counts as changed.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the file with a save in progress, or "" when none is. startSaver refuses that name
     * while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name of the file with a plain load in progress, or "". Loads started by mergeCache bypass
     * startLoader, so they never set this field, and merge results must leave it alone.
     */
    private String loadingFilename;

    /**
     * Name of the file whose items cacheMap holds. It stays "" until the first switchFile, and
     * switchFile treats "" specially: the items tracked so far move into the first file instead of
     * being saved.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. When it is non-empty, each saver outcome starts a
     * loader for it and clears it, and startLoader clears it when it loads that name directly.
     */
    private String nextFilename = "";

    /**
     * Process-wide registry of maps by cache file name, shared by every instance of the service
     * and created lazily by putCacheMap. ConcurrentHashMap rejects null keys and values, which is
     * why putCacheMap filters empty keys and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has gone out, but only when it
     * is non-null.
     */
    private AudioCacheApi.StatusListener callback;

    /**
     * Attached to every map this service makes current, so a failed or finished delete inside the
     * map becomes a DELETED or ERROR broadcast. The error message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            // A successful delete sends DELETED with the key and path. A failed one sends ERROR
            // with a localized message built from the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in order, and deleteListener is declared above this line, so it is
     * already set when this map is created. statusListener is declared further down and is still
     * null here, which is why onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Registers a map under a file name, or removes the entry when the map is null. A null or
     * empty name does nothing.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            // At this point the registry has just been created if it was missing.
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * that name. setCurrent and the loader receiver use that null to decide whether to start a
     * fresh map.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(key);
        }
        return map;
    }

    /**
     * This method and the accessors below delegate to the current map. After onDestroy has set
     * cacheMap to null, they do nothing or return a default.
     */
    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemState(String key, CacheItem.Status state) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    /**
     * True only when the current map holds an entry for the key, whether or not its file has been
     * downloaded.
     */
    public boolean isTracked(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public void setItemCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Returns "" when there is no map. Otherwise the map decides the path.
     */
    public String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map, so callers never receive
     * null from this method.
     */
    public CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Downloaded, deleted and error broadcasts carry the item key in FROM_URI or FILE.
     * CATEGORY_DEFAULT is added so they match receivers whose filters declare that category.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
        intent.putExtra("nl.talrimex.apps.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent once a loaded or merged map has been applied. Listeners can then read items for that
     * file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
        intent.putExtra("nl.talrimex.apps.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for failures that concern a whole cache file or have no message, so FILE is left empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this names the item in FILE and carries a human-readable message in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorFor(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("nl.talrimex.apps.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("nl.talrimex.apps.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("nl.talrimex.apps.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered for the file yet, a fresh map becomes current right away, holding the
     * current map's items when mergeCurrent is set, and the file's contents arrive later when the
     * loader sends LOADED. An existing map is reused and rewired to this service's listeners, so
     * status and delete events from it reach this service's broadcasts.
     */
    private void setCurrent(String filename, boolean mergeCurrent) {
        AudioCacheMap m = getCacheMap(filename);
        if (m == null) {
            // The fresh map replaces the current one right away, so items set during the load land
            // in it. When the load finishes, LOADED calls setCurrent again, and that call merges
            // them into whatever map is then registered.
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (mergeCurrent && previous != null) {
                cacheMap.mergeFrom(previous);
            }
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            m.deleteListener = deleteListener;
            m.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (mergeCurrent && cacheMap != null && m != cacheMap) {
                m.mergeFrom(cacheMap);
            }
            cacheMap = m;
        }
        // currentFilename is set last, so the registration and loader call above still see the old
        // name. startLoader relies on this when it compares against the name.
        currentFilename = filename;
    }

    /**
     * filename must not be null, because its length is read first. Switching to the current name
     * does nothing. When no file has been current yet, the items tracked so far move into the new
     * file. Otherwise the old file's map is registered and saved under its own name, and the new
     * file starts without the old items. Example: current "a", switch to "b": the map is saved as
     * "a", then "b" is looked up or loaded.
     */
    public void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                } else if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                // The saver intent carries only the file name, and the map is registered under
                // that name just before the saver starts.
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            // This line is also reached when cacheMap is null after onDestroy, and then the
            // current map becomes the registered or fresh map for the new name.
            setCurrent(filename, false);
        }
    }

    // Loads the given cache file so that it is merged into the current one and then deleted
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // Files flagged by markNotFound are skipped, either because a merge already consumed
            // them or because the loader could not find them. This keeps the same file from being
            // requested again.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            // The current file is never merged into itself. A merge only starts the loader here,
            // and LOADED with MERGE_AND_DELETE does the rest.
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
                intent.putExtra("nl.talrimex.apps.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Uses a strict comparison, so a change stamped in the same millisecond as the save start
     * counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the foreground notification in startDownload and for progress
     * updates. setOnlyAlertOnce keeps the repeated progress updates from alerting again. The
     * "audio_cache" channel is created in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false) ;
        }
        return notificationBuilder;
    }

    /**
     * Attached to each map that becomes current. Stamping lastChangeTime first means any later
     * saveIfChanged sees the change, even when the broadcast or the callback does not get through.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("nl.talrimex.apps.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("nl.talrimex.apps.extra.STATUS", status.name());
            intent.putExtra("nl.talrimex.apps.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Called whenever the download counter reaches zero and in onDestroy. It only starts a save
     * when something changed after the last completed save started.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves the current map under the given name whatever the change time, as switchFile and
     * SAVE_CACHE need.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A save of a file that is already saving is dropped instead of queued. Changes made meanwhile
     * stay newer than saveStartTime and are picked up by a later saveIfChanged. The map is
     * registered before the saver starts, because the intent carries only the name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, so that SAVED can move lastSaveTime back to this
            // moment and not to the finish time.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Stores a "notfound_" flag for the file name in this service's private preferences.
     * mergeCache reads the same key. apply() writes in the background, so the call does not block
     * the main thread.
     */
    private static void markNotFound(Context cx, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = cx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns false only when there is nothing to delete: no map, an empty key, storage not
     * writable, or the item not cached. Otherwise it returns true before the delete result is
     * known, and a later failure is reported only through an ERROR broadcast. An empty path
     * returns true with nothing changed.
     */
    public boolean deleteCached(String key) {
        if (cacheMap == null || key == null || key.length() <= 0 ||
            !StorageHelper.isWritable() || !cacheMap.isCached(key)) {
            return false;
        }
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File f = new File(path);
            if (f.exists()) {
                // The file is removed by an asynchronous task. The item is reset to not cached and
                // READY only on success, and only then is DELETED broadcast.
                DeleteFileTask delTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                    @Override
                    public void onFinished(boolean success) {
                        if (success) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                delTask.execute(path);
            } else {
                // The file is already missing, so the item is reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setCached(key, false);
                cacheMap.setStatus(key, CacheItem.Status.READY);
            }
        }
        return true;
    }

    /**
     * Ignores empty names and a name that is already loading, so repeated requests cause one load.
     * The loader receiver clears loadingFilename when the load succeeds, fails, is cancelled or
     * finds no file.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing the deferred name here keeps a finishing save from starting the same load a
            // second time.
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * The set ignores duplicates, so DOWNLOADING events and startDownload can both add a key
     * without it being counted twice.
     */
    void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key, and always false while no download is pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles the saver's three outcomes for the file in savingFilename and ignores results for
     * any other name. Every outcome clears savingFilename, so that file can be saved again, and
     * then starts the deferred load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            // Only a real save moves lastSaveTime and sends SAVED. Cancelled and failed saves
            // leave the changes counted as unsaved.
            if ("nl.talrimex.apps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A change made while the save ran is newer than its start and stays unsaved.
                    lastSaveTime = saveStartTime;
                    Intent in = new Intent();
                    in.setAction("nl.talrimex.apps.AudioCache.broadcast.SAVED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("nl.talrimex.apps.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(in);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error goes out with an empty FILE, because the failure concerns the
                    // cache file and not an item.
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. Plain loads make the loaded map current. Merge loads fold the
     * current items into the loaded map and then discard the source file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;

            if ("nl.talrimex.apps.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Example: current "a", merge "b". The map registered as "b" takes a's items
                    // and becomes current under "a". Then the file "b" is deleted, flagged not
                    // found and unregistered. If nothing is registered as "b", or "b" is current,
                    // nothing happens and no LOADED is sent.
                    if (intent.getBooleanExtra("nl.talrimex.apps.extra.MERGE_AND_DELETE", false)) {
                        boolean done = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap m = getCacheMap(filename);
                            if (m != null) {
                                m.deleteListener = deleteListener;
                                m.statusListener = statusListener;
                                if (m != cacheMap && cacheMap != null) {
                                    m.mergeFrom(cacheMap);
                                }
                                cacheMap = m;
                                // The merged map is stored under the current name, so the next
                                // save writes the combined items into the current file.
                                putCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file lives.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    DeleteFileTask delTask = new DeleteFileTask(new DeleteFileTask.Listener() {
                                        @Override
                                        public void onFinished(boolean success) {
                                            // result is ignored
                                        }
                                    });
                                    delTask.execute(path);
                                }
                                // The flag is set whether or not the delete succeeds, so
                                // mergeCache will not ask for this file again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                done = true;
                            }
                        }
                        if (done) {
                            // Marks the merged items as unsaved, so the next saveIfChanged writes
                            // them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still current; a load that
                        // finishes after a switch to another file is not applied, but it no longer
                        // holds up a later load of its file.
                        if (filename.equals(currentFilename)) {
                            // If a different map is now registered under this name, it becomes
                            // current and takes in the interim map's items. If it is the same map,
                            // only the listeners are attached again.
                            setCurrent(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel of the tracked load is reported. Clearing loadingFilename lets the
                // same file be loaded again.
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("nl.talrimex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file in a merge is only flagged, so mergeCache skips it next time. A
                // missing file in a tracked plain load is reported as an error.
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                if (intent.getBooleanExtra("nl.talrimex.apps.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
                // Merge failures are not reported, and loadingFilename stays untouched because
                // merge loads never set it.
                if (!intent.getBooleanExtra("nl.talrimex.apps.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader events into item status changes and broadcasts, and keeps the counter that
     * controls the foreground state and the save. An end event closes a counted download when it
     * belongs to the current file or its key is pending. Example: a download starts under "a" and
     * the user switches to "b". DOWNLOADED updates b's map only if it tracks the key. The counter
     * still drops, because the key is pending, and the updater records the result in "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String autoCacheFile = intent.getStringExtra("nl.talrimex.apps.extra.AUDIO_CACHE_FILENAME");
            // mainCache is true when the download was started for the file that is current now.
            // Downloads for other files change the current map only if it already tracks the key.
            boolean mainCache = (autoCacheFile != null && autoCacheFile.equals(currentFilename));
            String key, path;
            // Adding the key here lets later end events find it through isPending even after a
            // file switch.
            if ("nl.talrimex.apps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (mainCache || cacheMap.contains(key))) {
                    path = intent.getStringExtra("nl.talrimex.apps.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    Intent in = new Intent();
                    in.setAction("nl.talrimex.apps.AudioCache.broadcast.DOWNLOADING");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    in.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
                    in.putExtra("nl.talrimex.apps.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(in);
                }
            }
            if ("nl.talrimex.apps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainCache || cacheMap.contains(key)) {
                        path = intent.getStringExtra("nl.talrimex.apps.extra.TO_PATH");
                        // The item is marked cached before its status changes, so listeners that
                        // react to DOWNLOADED find it cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        // The autoplay pending intent is fired as soon as the file is in place. A
                        // cancelled target is ignored.
                        if (intent.getBooleanExtra("nl.talrimex.apps.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // countIt is worked out before the key leaves the pending set, because
                        // isPending would be false after the removal.
                        boolean countIt = mainCache;
                        if (!countIt) {
                            countIt = isPending(key);
                        }
                        // The key leaves the pending set whether or not the download counts, so a
                        // later updater SAVED for it only broadcasts DOWNLOADED again and does not
                        // lower the counter a second time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // Passing true also removes the progress notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for another cache file is recorded in that file by the
                    // updater service, even when the current map also tracks the key. Copying
                    // every original extra carries the autoplay flag and intent along with it.
                    if (!mainCache) {
                        path = intent.getStringExtra("nl.talrimex.apps.extra.TO_PATH");
                        // the download belongs to another cache file; let the updater record it there
                        if (autoCacheFile != null && autoCacheFile.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent si = new Intent("nl.talrimex.apps.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                si.putExtras(intent.getExtras());
                            }
                            si.putExtra("nl.talrimex.apps.extra.AUDIO_CACHE_FILENAME", autoCacheFile);
                            si.putExtra("nl.talrimex.apps.extra.KEY", key);
                            si.putExtra("nl.talrimex.apps.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, si);
                        }
                    }
                }
            } else if ("nl.talrimex.apps.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only tracked downloads update the notification. Its text is the last path
                // segment, found with '/' first and then '\': "/data/x/a.mp3" gives "a.mp3".
                key = intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI");
                if (key != null && key.length() > 0 &&
                    (mainCache || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra("nl.talrimex.apps.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("nl.talrimex.apps.extra.TOTAL_BYTES", 0L);
                    String trimmedPath = intent.getStringExtra("nl.talrimex.apps.extra.TO_PATH");
                    path = "";
                    if (trimmedPath != null) {
                        path = trimmedPath;
                        int offset = path.lastIndexOf('/');
                        if (offset < 0) {
                            offset = path.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            path = path.substring(offset + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("nl.talrimex.apps.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // The status is changed only for tracked keys. The pending entry and the counter
                // change only when the download counts, which is decided the same way as for
                // DOWNLOADED.
                key = intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (mainCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                    }
                    boolean countIt = mainCache;
                    if (!countIt) {
                        countIt = isPending(key);
                    }
                    if (countIt) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("nl.talrimex.apps.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A non-empty downloader message goes out in the FILE extra of the ERROR
                    // broadcast. Without one, ERROR is sent with an empty FILE.
                    if (mainCache || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("nl.talrimex.apps.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent in = new Intent();
                            in.setAction("nl.talrimex.apps.AudioCache.broadcast.ERROR");
                            in.addCategory(Intent.CATEGORY_DEFAULT);
                            in.putExtra("nl.talrimex.apps.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(in);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean countIt = mainCache;
                    if (!countIt) {
                        countIt = isPending(key);
                    }
                    if (countIt) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result for downloads recorded into other cache files. Only keys that
     * are still pending lower the counter, which keeps a download from being counted twice when
     * DOWNLOADED already closed it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key, path;
            if ("nl.talrimex.apps.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.KEY");
                if (key != null && key.length() > 0) {
                    path = intent.getStringExtra("nl.talrimex.apps.extra.PATH");
                    // The autoplay pending intent travels back in the updater's result and is
                    // fired here. A cancelled target is ignored.
                    if (intent.getBooleanExtra("nl.talrimex.apps.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast in both branches. Only a pending key also closes
                        // a counted download.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("nl.talrimex.apps.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("nl.talrimex.apps.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A key that is already pending returns true without starting a second download or counting it
     * again. Otherwise the counter goes up and the service enters the foreground once the download
     * is queued.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent pi) {
        if (isPending(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            String path;
            // A cached item whose file still exists needs no download: it goes back to READY and
            // ALREADY_IN_CACHE is sent without counting. If the file has vanished, the item is
            // downloaded again.
            if (!overwrite && cacheMap.isCached(key)) {
                path = cacheMap.getPath(key);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("nl.talrimex.apps.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
                    intent.putExtra("nl.talrimex.apps.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Without writable storage, nothing is counted or queued and the method returns false.
            if (StorageHelper.isWritable()) {
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // The counter goes up before startForeground. Every end event that counts lowers
                // it again, and at zero stopForeground undoes this.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created if missing, and a failure to create it is not
                // checked here.
                new File(cacheMap.getDirectory()).mkdirs();
                // A new file name is assigned before getPath, so the path handed to the downloader
                // uses it.
                String filename = cacheMap.createFilename(key);
                cacheMap.setFilename(key, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                path = cacheMap.getPath(key);
                String accept = "audio/*";
                intent.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
                intent.putExtra("nl.talrimex.apps.extra.TO_PATH", path);
                intent.putExtra("nl.talrimex.apps.extra.ACCEPT_HEADER", accept);
                intent.putExtra("nl.talrimex.apps.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the download started. The receiver
                // compares it with currentFilename to set mainCache.
                intent.putExtra("nl.talrimex.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("nl.talrimex.apps.extra.TIMESTAMP", System.currentTimeMillis());
                if (pi != null) {
                    intent.putExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT", pi);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("nl.talrimex.apps.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                intent.putStringArrayListExtra("nl.talrimex.apps.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                startService(intent);
                addPending(key);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download request: no overwrite, no autoplay, no pending intent.
     */
    public boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only a queued or running item is cancelled. The counter and the pending set change later,
     * when the downloader reports CANCELLED.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("nl.talrimex.apps.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("nl.talrimex.apps.extra.FROM_URI", key);
                intent.putExtra("nl.talrimex.apps.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("nl.talrimex.apps.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel c;
            c = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            c.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            c.setShowBadge(false);
            c.enableLights(false);
            c.enableVibration(false);
            notificationManager.createNotificationChannel(c);
        }

        // EMPTY is compared by reference, so the shared empty map is replaced by a real map that
        // this instance can change.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("nl.talrimex.apps.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("nl.talrimex.apps.FileDownloader.broadcast.PROGRESS");
            filter.addAction("nl.talrimex.apps.FileDownloader.broadcast.CANCELLED");
            filter.addAction("nl.talrimex.apps.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("nl.talrimex.apps.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("nl.talrimex.apps.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("nl.talrimex.apps.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("nl.talrimex.apps.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("nl.talrimex.apps.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("nl.talrimex.apps.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("nl.talrimex.apps.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String filename;
        if (action.equals("nl.talrimex.apps.AudioCache.action.START")) {
        } else if (action.equals("nl.talrimex.apps.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            if (!intent.getBooleanExtra("nl.talrimex.apps.extra.ONLY_IF_CHANGED", false) ||
                isChangedSinceSave()) {
                // The current map is saved under the chosen name. An empty name with no current
                // file is dropped inside startSaver.
                saveFile(filename);
            }
        } else if (action.equals("nl.talrimex.apps.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("nl.talrimex.apps.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("nl.talrimex.apps.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("nl.talrimex.apps.AudioCache.action.DOWNLOAD")) {
            startDownload(
                  intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI")
                , intent.getBooleanExtra("nl.talrimex.apps.extra.OVERWRITE", false)
                , intent.getBooleanExtra("nl.talrimex.apps.extra.AUTOPLAY", false)
                , intent.getParcelableExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("nl.talrimex.apps.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("nl.talrimex.apps.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;  // Return true, to call onRebind
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder over this same instance, so bound clients call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

}
