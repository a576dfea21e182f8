/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and writes the current LoadStatus to shared
 * preferences, where the static isLoading/isSaving/isExpanding helpers read it even when no
 * instance is running. CANCEL is caught in onStartCommand on the main thread and sets flags and
 * loader or expander state; the worker checks these once a load or expand returns. The static
 * currentPlaylist is shared by all instances: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so EXPAND needs an earlier LOAD or setCurrentPlaylist to have something to work on.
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

public class Audio434379_PlaylistManager extends IntentService {

  /**
   * PREFIX ends in a dot and starts every action and broadcast name; extras use their own prefix.
   */
  private static final String PREFIX = "nl.talrimex.apps.Audio434379.PlaylistManager.";
  private static final String EXTRA_PREFIX = "nl.talrimex.apps.PlaylistManager.extra.";

  private static final String ACTION_EXPAND   = PREFIX + "action.EXPAND";
  private static final String ACTION_LOAD     = PREFIX + "action.LOAD";
  private static final String ACTION_SAVE     = PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME  = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_STATUS    = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String EXTRA_FILES_RES_ID          = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID         = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  private static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String BROADCAST_PREFIX              = PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED     = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

  /**
   * Drops the trailing dot, so the preferences file is named
   * "nl.talrimex.apps.Audio434379.PlaylistManager".
   */
  private static final String SHARED_PREFS_NAME = PREFIX.substring(0, PREFIX.length() - 1);
  private static final String SHARED_PREFS_STATUS = "STATUS";

  /**
   * Static so a playlist loaded in one run stays available to a later EXPAND or SAVE, since an
   * IntentService stops itself once its queue is empty.
   */
  private static Playlist     currentPlaylist;
  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean      cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader  loader;
  /**
   * Mirrors the last value given to setStatus; broadcasts send its name as EXTRA_STATUS.
   */
  private volatile LoadStatus   status = LoadStatus.UNKNOWN;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  // This constructor is required, and must call the super IntentService(String)
  // constructor with a name for the worker thread.
  public Audio434379_PlaylistManager() {
    super("Audio434379_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
   * this extra gets one day.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio434379_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age
    return intent;
  }

  public static String getActionPrefix() {
    return PREFIX;
  }

  /**
   * Returns a playlist only when the loader was neither cancelled nor failed and the data is fresh
   * enough. Otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
   * load that did not fail leaves the caller's LOADING in place.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    // Create a new loader instance
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {

      try {

        // Taken before load so the time spent reading does not count toward the data's age.
        long now = System.currentTimeMillis();

        loader.load(this, filename);

        if (!loader.isCancelled() && !loader.hasFailed()) {

          // If maximum age is specified, compare maximum age
          // with the age of the data loaded.
          long age = now - loader.timestamp;
          // With a one-day max of 86,400,000 ms and data stamped 25 hours ago, age is 90,000,000,
          // so the result is STALE. A timestamp in the future gives a negative age and is stale
          // too.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
            setStatus(LoadStatus.STALE);
          } else {
            Playlist playlist = loader.createPlaylist(this);
            setStatus(LoadStatus.FRESH);

            // Set current global playlist
            AudioService.setCurrentPlaylist(playlist);

            return playlist;
          }
        } else if (loader.hasFailed()) {
          setStatus(LoadStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(LoadStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    }
    return null;
  }

  /**
   * Reads the persisted status so other components can poll it. A missing key gives UNKNOWN.
   */
  static LoadStatus readStatus(ContextWrapper contextWrapper) {
    LoadStatus result = LoadStatus.UNKNOWN;

    SharedPreferences sharedPreferences =
      contextWrapper.getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);

    if ((sharedPreferences != null) && sharedPreferences.contains(SHARED_PREFS_STATUS)) {
      // Read from shared preferences
      result = LoadStatus.valueOf(
        sharedPreferences.getString(SHARED_PREFS_STATUS,
          LoadStatus.UNKNOWN.name()));
    }
    return result;
  }

  /**
   * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id extras are added
   * only when non-null.
   */
  private void broadcastError(String filename, String currentPlaylistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (currentPlaylistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio434379_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Needs a non-null playlist and a non-empty filename. If either is missing, or the save throws
   * IOException, it ends with ERROR_SAVING and an error broadcast. The return after PLAYLIST_SAVED
   * keeps a successful save off that path.
   */
  private void savePlaylist(Playlist currentPlaylist, String filename) {
    if ((currentPlaylist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(LoadStatus.SAVING);
      loader = new Playlist.PlaylistLoader(currentPlaylist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(LoadStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(LoadStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit() writes synchronously, so readStatus in any component sees the new value as soon as
   * this returns.
   */
  private void setStatus(LoadStatus status) {

    this.status = status;

    SharedPreferences sharedPreferences =
      getSharedPreferences(SHARED_PREFS_NAME,
        Context.MODE_PRIVATE);

    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(SHARED_PREFS_STATUS, status.name());
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == LoadStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving below also counts it as saving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    LoadStatus status = readStatus(contextWrapper);
    return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    LoadStatus status = readStatus(contextWrapper);
    return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // LocalBroadcastManager keeps all of this service's broadcasts inside the app process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is marked cancelled only while it is running or pending and no save is in progress,
    // so a save is left to finish.
    if ((status != LoadStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // Set first so pollers see LOADING while the file is read.
        setStatus(LoadStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the maximum age defaults to one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // An empty filename is still attached to the error broadcast, but a null one is not.
        if ((filename == null) || "".equals(filename)) {
          setStatus(LoadStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load returns, because CANCEL can arrive during it; cancellation
          // takes precedence over a loaded playlist.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else { // Playlist not loaded or need refresh/expand
            // The playlist is null without a cancel, so the status is STALE, NOT_FOUND,
            // ERROR_LOADING or still LOADING, and it goes out in EXTRA_STATUS.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        // Rebuilds the current playlist from four string-array resources whose ids come in extras,
        // defaulting to 0.
        setStatus(LoadStatus.EXPANDING);
        Resources resources = null;

        Playlist playlist = null;
        // The snapshot keeps the id, name and metadata from a single object even if
        // setCurrentPlaylist replaces the static during the expand.
        Playlist originalPlaylist = currentPlaylist;

        if (originalPlaylist != null) {
          String currentPlaylistId = originalPlaylist.id; // Save for later

          int trackFilesResId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int trackTitlesResId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int trackDescriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving. A null filename passes this test, and savePlaylist
          // then ends with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            setStatus(LoadStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
          } else if (originalPlaylist != null && (resources = getResources()) != null) {
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            if (expander != null) {
              String[] trackFiles         = resources.getStringArray(trackFilesResId);
              String[] trackTitles        = resources.getStringArray(trackTitlesResId);
              String[] trackDescriptions  = resources.getStringArray(trackDescriptionsResId);
              String[] trackTypes         = resources.getStringArray(trackTypesResId);

              // The expander constructor takes only the id and name, so the remaining metadata is
              // copied over by hand.
              expander.description = originalPlaylist.description;
              expander.category = originalPlaylist.category;
              expander.imageUrl = originalPlaylist.imageUrl;
              expander.notes = originalPlaylist.notes;

              // Expands synchronously on the worker thread; a null result is reported as
              // ERROR_EXPANDING below.
              playlist =
                expander.expand(
                  trackFiles,
                  trackTitles,
                  trackDescriptions,
                  trackTypes).getResult();
            }
          }

          // Cancellation wins over any result and reports the id saved before the expand.
          if (expander != null && expander.isCancelled()) {
            setStatus(LoadStatus.CANCELLED_EXPANDING); // Cancelled
            broadcastError(null, currentPlaylistId);
          } else if (playlist != null) {
            setStatus(LoadStatus.EXPANDED);

            // AudioService hears of the expanded playlist before the broadcast and before the
            // static is replaced.
            AudioService.onPlaylistExpanded(playlist);

            if (playlist != null) {

              // Post expanded playlist to receiver
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }

            // Runs after the EXPANDED broadcast, so the status moves on from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else { // Errors expanding playlist
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, currentPlaylistId);
          }
        } else { // No current playlist
          setStatus(LoadStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(LoadStatus.SAVING);
        // Saves whatever the static holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // onStartCommand(.) also handles CANCEL action
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {

    if (intent != null) {

      final String action = intent.getAction();

      // Handled here because onHandleIntent runs queued intents one after another, so a CANCEL
      // there would wait behind the very work it should stop.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // The flags set above are what a running load or expand checks once it returns.
        stopSelf();
      }
    }
    // The super call still queues the CANCEL intent, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
