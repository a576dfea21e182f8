/*
 * Runs playlist loading, expanding and saving as queued work on an IntentService worker thread.
 * Progress is kept as a status, both in a volatile field and in private shared preferences, and
 * each outcome is sent as a local broadcast. A LOAD request reads a saved playlist through a
 * loader, checks its age and publishes it. An EXPAND request builds a fuller playlist from the
 * current one plus four string-array resources, and can save it afterwards; a SAVE request writes
 * the current playlist. CANCEL is acted on in onStartCommand, which can flag the loader or
 * expander in use, and onHandleIntent checks those flags after each step.
 */
package nl.talrimex.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The static status checks read the caller's shared preferences, so any component can ask whether
 * work is in progress without holding a service instance.
 */
public class Audio454304_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every broadcast goes through it, so results stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker; setStatus keeps it and the persisted copy in step.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once set, any later LOAD or
     * EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so onStartCommand and onDestroy act on whichever loader
     * was created last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static so it outlives the service instance; successful LOAD and EXPAND replace it, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio454304_PlaylistManager() {
        super("Audio454304_PlaylistManager");
    }
    
    public static String getActionPrefix() {
        return "nl.talrimex.apps.Audio454304.PlaylistManager.";
    }
    
    /**
     * The max age of 0 overrides the one-day default read in onHandleIntent, so a playlist
     * requested this way is never rejected as stale.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("nl.talrimex.apps.Audio454304.PlaylistManager.action.LOAD", null, context, Audio454304_PlaylistManager.class);
        intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the read succeeds and passes the age check; otherwise it
     * returns null, and in the failure cases it leaves a status that onHandleIntent copies into
     * the not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled read sets no status here; onHandleIntent reports the cancel.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from when the read started. Example: start 10,000,000 and
                    // saved timestamp 9,000,000 give age 1,000,000, within a one-day limit of
                    // 86,400,000, so the playlist is accepted; a timestamp later than start gives
                    // a negative age and counts as stale.
                    long age = start - loader.timestamp;
                    // A maximum age of zero or less accepts a saved playlist of any age
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent also
                        // makes it this class's current playlist.
                        AudioService.setCurrentPlaylist(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file gets its own status.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * commit writes synchronously, so the persisted status is in place before the broadcast that
     * follows is sent.
     */
    private void setStatus(final LoadStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences("nl.talrimex.apps.Audio454304.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN until setStatus has stored something; stored values are enum names written
     * by setStatus, which valueOf maps back.
     */
    static LoadStatus readStatus(final ContextWrapper caller) {
        LoadStatus returnStatus = LoadStatus.UNKNOWN;
        SharedPreferences settings = caller.getSharedPreferences("nl.talrimex.apps.Audio454304.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                returnStatus = LoadStatus.valueOf(settings.getString("STATUS", LoadStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }
    
    /**
     * Carries the current status so a receiver can tell which failure or cancel happened; filename
     * and id are added only when non-null, so receivers must allow either to be absent.
     */
    private void broadcastError(final String filename, final String id) {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING also counts as loading, so a caller waiting on either sees one busy state.
     */
    static boolean isLoading(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        LoadStatus status = readStatus(caller);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if ("nl.talrimex.apps.Audio454304.PlaylistManager.action.LOAD".equals(action)) {
                
                // LOADING is written before the filename check, so status readers see the service
                // busy even for a request that then fails.
                setStatus(LoadStatus.LOADING);
                
                final String filename = intent.getStringExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME");
                // A missing max age defaults to one day; createLoadIntent always supplies 0, which
                // turns the age check off.
                final long maxAge = intent.getLongExtra("nl.talrimex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                
                if (filename != null && !"".equals(filename)) {
                    
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    if (playlist != null) {
                        
                        if (playlist != null) {
                        
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The current playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            
                        }
                    } else {
                        
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        
                    }
                } else {
                    
                    // An absent or empty filename is reported as a load error without creating a
                    // loader.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    
                }
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.action.EXPAND".equals(action)) {
                
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the playlist already current, so a LOAD must have succeeded
                // first; without one it ends in ERROR_EXPANDING with neither filename nor id.
                Playlist expandedPlaylist = currentPlaylist;
                if (expandedPlaylist != null) {
                    String id = expandedPlaylist.id;
        
                    // All four ids are passed to getStringArray below, so each must name a
                    // string-array resource.
                    int resForFiles = intent.getIntExtra("nl.talrimex.apps.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resForTitles = intent.getIntExtra("nl.talrimex.apps.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resForDescriptions = intent.getIntExtra("nl.talrimex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resForTrackTypes = intent.getIntExtra("nl.talrimex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    
                    String filename = intent.getStringExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME");
                    // Saving is skipped for an empty filename; a missing filename gives null,
                    // which savePlaylist turns into ERROR_SAVING if the save flag is set.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra("nl.talrimex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    if (cancelled) {
                        
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylist.id);
                        
                    } else if (expandedPlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {
                            
                            
                            // The expander starts from the current playlist's id and name, and its
                            // other metadata is copied below.
                            expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.name);
                            if (expander != null) {

                                String[] files = resources.getStringArray(resForFiles);
                                String[] titles = resources.getStringArray(resForTitles);
                                String[] descriptions = resources.getStringArray(resForDescriptions);
                                String[] trackTypes = resources.getStringArray(resForTrackTypes);
                                
                                expander.description = expandedPlaylist.description;
                                expander.imageUrl = expandedPlaylist.imageUrl;
                                expander.author = expandedPlaylist.author;
                                expander.category = expandedPlaylist.category;
                                
                                // expand runs on this worker thread; a CANCEL arriving meanwhile
                                // calls expander.cancel, which the check after this block detects.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                                
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    
                    if (playlist != null) {
                        
                        // EXPANDED is set and AudioService is told before the broadcast, so
                        // receivers find the service already updated.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
            
                        if (playlist != null) {

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            
                        }
                
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                        
                    }
                } else {
                    
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    
                }
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.action.SAVE".equals(action)) {
                
                // Writes whichever playlist LOAD or EXPAND made current last; with none,
                // savePlaylist reports ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                
                final String filename = intent.getStringExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME");
                
                savePlaylist(currentPlaylist, filename);
                
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
            
        }
        
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        
        if (intent != null) {
            
            final String action = intent.getAction();
            
            // The flags are set here because this runs on the main thread while onHandleIntent may
            // be busy; super.onStartCommand still queues the CANCEL intent, and onHandleIntent
            // ignores it.
            if ("nl.talrimex.apps.Audio454304.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels a loader or expander
                // still pending or running.
                stopSelf();
            }
            
        }
        
        return super.onStartCommand(intent, flags, startId);
        
    }

    @Override
    public void onDestroy() {
        
        // While the status is SAVING the loader is left untouched, so a save in progress is not
        // marked cancelled when the service stops.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
        
    }
    
    /**
     * Reports ERROR_SAVING without writing when the playlist is null or the filename is null or
     * empty; on success it sets SAVED before broadcasting PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        boolean saved = false;
        
        if (playlist != null && filename != null && (!"".equals(filename))) {
            
            setStatus(LoadStatus.SAVING);
            
            // Replacing the loader here means a CANCEL during saving changes the saving loader's
            // state, not that of the earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    saved = true;
                } catch (IOException ex) {
                    // A failed write leaves saved false, so ERROR_SAVING below replaces the SAVING
                    // status.
                    ex.printStackTrace();
                }
            }
            
        }
        
        if (saved) {
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
            
        } else {
            
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
        }
        
    }

}
