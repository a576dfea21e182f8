/*
 * Shows a playlist in a RecyclerView with bottom player controls, and drives playback by sending
 * intents to a bound AudioService while mirroring its state from local broadcasts. The playlist is
 * either built at once from the track resource arrays or obtained from
 * Audio454304_PlaylistManager, which is started with LOAD, EXPAND and SAVE actions and replies
 * through PlaylistManagerReceiver. The playlist field is the shared hub: receivers, the service
 * connection and the background cache task read it or replace it, and syncServicePlaylist keeps
 * the service's list aligned with it by id. Services are bound and receivers registered in
 * onStart, and these are undone in onStop. A per-track context menu drives track info dialogs,
 * ringtone-style settings behind a two-step permission flow, sharing, and cache downloads.
 */
package nl.talrimex.apps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import nl.talrimex.apps.AudioService.State;
import nl.talrimex.apps.CacheItem.Status;
import nl.talrimex.apps.Playlist.PlaylistMode;
import nl.talrimex.apps.Playlist.RepeatMode;

/**
 * Audio playlist activity with playback controls, bound to the audio service.
 */
public class Audio454304 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.OnItemContextMenuListener, AudioListAdapter.OnItemClickListener {

    /**
     * Dialog ids for the showDialog mechanism: the progress dialog is shown first and its
     * onPrepareDialog step starts the tag or stream-metadata read, and once a result arrives the
     * progress dialog is removed and DIALOG_TRACK_INFO is shown with the collected fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean sFirstRun = true;
    /**
     * Static, so one flag object is shared by every instance of this activity; isFeatureEnabled
     * queries it with the key "none".
     */
    private static AndromoActivity.FeatureFlag sAdHelper = new AndromoActivity.FeatureFlag();

    /**
     * The list shown in the RecyclerView and handed to the audio service. It stays null until
     * onCreate builds it from resources or a manager broadcast delivers one, and it is replaced by
     * the service's own list when onServiceConnected finds one with the same id. Many methods
     * tolerate null here, but playback commands then do nothing or show an error toast.
     */
    private Playlist playlist;
    
    /**
     * Mirror of the last text given to setTrackTitle, kept even when the title view is absent;
     * several handlers compare it with the no_track string to decide whether a new state may
     * overwrite the title, and it survives recreation through the saved instance state.
     */
    private String statusText;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // indicator for whether the user interface should display the
    // refresh action for expanding the playlist file
    private boolean needRefreshAction;

    // indicator to remember a request to start the
    // progress indicator for the refresh action
    private boolean startProgressWhenReady;
    // colors of the player controls
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Like primaryColor above, this starts as a translucent white until applyControlColor replaces
     * both; the secondary value paints inactive shuffle and repeat indicators, the primary one the
     * other controls and the active modes.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set only from applyThemeColors, and only when the theme supplies a background other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Positions and durations are milliseconds throughout, matching the seek bar, whose maximum is
     * set to the service duration.
     */
    protected static String formatTime(int timeMillisecs) {
        return TimeFormat.format(timeMillisecs);
    }

    /**
     * A negative position, such as the -1 a RecyclerView reports for a row without an adapter
     * position, is dropped; any other index goes to playTrackAt, which makes it current and starts
     * it on the service.
     */
    @Override
    public final void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }
        playTrackAt(itemPosition);
    }
    
    /**
     * A background of -1 keeps the current controls background; the text color goes to
     * applyControlColor, where -1 again means using the toolbar theme's text color instead of an
     * explicit one.
     */
    @Override
    protected final void applyThemeColors(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout contentView = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (contentView != null) {
                contentView.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyControlColor(textColor);
    }
    
    /**
     * Builds the per-track menu with the group id as the action code and the item id as the track
     * index, so onContextItemSelected can recover both: 6 is track info, 1 ringtone, 2
     * notification sound, 3 alarm sound and 4 share. Nothing is added for an index outside the
     * playlist; the info entry needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index,
                        Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index,
                        Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index,
                        Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index,
                        Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio454304_activity_title);
    }

    @Override
    protected final boolean isFeatureEnabled() {
        return sAdHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdHelper.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the replies of Audio454304_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist, reapply the saved repeat and shuffle modes and push the list to
     * the service; LOADED also writes it back and refreshes the player UI, while EXPANDED ends the
     * refresh indicator. NOT_LOADED falls back to expanding the list from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Note the first steps are the same as in case of PLAYLIST_EXPANDED
                boolean restoreServicePlaylist = (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().hasSameId(playlist));
                // The modes come from preferences and overwrite whatever the loaded list carries,
                // so the user's last choices win over the stored file.
                RepeatMode loadedRepeatMode = loadRepeatMode();
                PlaylistMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio454304_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen and the service unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playlistMode = loadedShuffleMode;
                    // syncServicePlaylist carries the service's current track into the new list
                    // and sets it on the service; it runs before refreshList, so the adapter and
                    // any auto-play already see that index.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Writes the adopted list back through the manager's SAVE action.
                    savePlaylist();
                    if (restoreServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        // Resetting errorCount follows every setPlaylist call in this class;
                        // keep the pair together.
                        audioService.errorCount = 0;
                    }
                    // Re-reads the service state for the new list; a paused playback of this list
                    // makes the elapsed time blink, as in onServiceConnected.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == State.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded list, the playlist is rebuilt from the track resource arrays,
                // which also shows the refresh progress until EXPANDED or ERROR arrives.
                expandPlaylist();
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Note the first steps are the same as in case of PLAYLIST_LOADED
                boolean restoreServicePlaylist = (audioService != null)
                                        && ((audioService.getPlaylist() == null)
                                        || audioService.getPlaylist().hasSameId(playlist));
                RepeatMode loadedRepeatMode = loadRepeatMode();
                PlaylistMode loadedShuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio454304_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playlistMode = loadedShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (restoreServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Runs whether or not a list was delivered, so the indicator started by
                // expandPlaylist ends on this broadcast.
                hideRefreshProgress();
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs a UI change, because only expanding starts the
                // progress indicator; an absent status extra is ignored, while LoadStatus.valueOf
                // throws on a name it does not know.
                String statusCode = intent.getStringExtra("nl.talrimex.apps.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    LoadStatus status = LoadStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // just stop the progress indicator
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player controls. Each broadcast is dropped
     * while the service is unknown or plays a list with another id, so the controls keep the idle
     * state set by updatePlaybackUi.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("nl.talrimex.apps.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("nl.talrimex.apps.extra.STATE");
                // State.valueOf throws on a null or unknown state name, so every
                // STATE_CHANGED broadcast must carry a valid STATE extra.
                State state = State.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, shows the pause button in
                    // advance, stops any pause blinking and rewinds the seek bar and elapsed time
                    // to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        // reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Stopped clears the title unless it already shows the no_track text, which
                    // then stays visible instead of being blanked.
                    case Stopped:
                        resetPlaybackProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing lets updatePlaybackUi read duration and position from the service
                    // and start the once-a-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused swaps the pause button for play and starts the elapsed-time blinking,
                    // which the next Preparing, Stopped or Playing state stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-track state shown by the adapter
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("nl.talrimex.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, like the seek bar range; a broadcast
                    // without the extra moves the bar to 0.
                    int position = intent.getIntExtra("nl.talrimex.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(formatTime(position));
                }
            } else if ("nl.talrimex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("nl.talrimex.apps.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows the no_track string; a real text arriving while the
                // service is stopped becomes an empty title unless the title is already no_track,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == State.Stopped) {
                    if (statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }                    
                }
                setTrackTitle(text);
            } else if ("nl.talrimex.apps.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("nl.talrimex.apps.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("nl.talrimex.apps.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so a quick series of mode changes replaces the
     * visible message instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /* track to play automatically, as requested by the starting intent */
    private int autoPlayTrack = -1;

    /**
     * Resolved once in onCreate through AppName and used by the share texts when no track title is
     * available.
     */
    int appNameResId = -1;
    /* pending permission request (group type and track index) */
    private int permissionRequestType = -1;
    /**
     * Both stay -1 while no ringtone-style request is pending; ensureStoragePermissionThen and
     * requestWriteSettings set them, and the permission results, dialog buttons and cancel
     * listeners reset them.
     */
    private int permissionRequestTrack = -1;

    /**
     * Local broadcasts stay inside this process; the three receivers below are registered with it
     * in onStart and unregistered in onStop, each field going back to null so the next start
     * registers a fresh receiver.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created when the cache service connects, and cancelled and cleared in onStop; the task reads
     * this activity's fields from its background thread.
     */
    private PlaylistCacheTask playlistCacheTask;

    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. True sends the list
     * through the manager's load and expand path, false makes onCreate build the list directly; it
     * also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /* this flag indicates that the activity should start
     * playing the new list after it has been loaded */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    /**
     * Set only after onCreateOptionsMenu found the refresh item; while it is null,
     * showRefreshProgress only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Reads the repeat mode from the shared "nl.talrimex.apps.AudioActivity" preferences, where
     * setRepeatMode stores the enum name. Because the getString default is OFF's name, the
     * fallback chain below is reached only when getPrefs returns null; a stored name that matches
     * no enum constant makes valueOf throw. Example: a stored "ONE_TRACK" returns ONE_TRACK, and
     * an empty preference file returns OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode =
                prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedMode);
        }
        if (mode == null) {
            // default, based on current playlist repeat mode
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme for the shuffle mode under "PLAYLIST_MODE", with SEQUENTIAL as the default; with
     * a null preference object it falls back to the screen list's mode, then the service's, then
     * SEQUENTIAL.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode =
                prefs.getString("PLAYLIST_MODE",
                                Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(savedMode);
        }
        if (mode == null) {
            // default, based on current playlist mode
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first completely visible row, the player state and the current track index in the
     * activity's own preferences, which are separate from the shared file holding the modes;
     * refreshList reads listIndex back to restore the scroll position. When no row is fully
     * visible the layout manager gives -1, stored as 0. commit writes synchronously, so the values
     * are stored when this returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState",
                                playlist.playerState.name());
                        edit.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
        // Note: the playlist mode and repeat mode are saved as
        // preferences when they are set by the user
    }

    /**
     * Binds the current playlist to the adapter, creating the adapter on first use, then restores
     * the saved scroll row. Pending auto-play runs only with both a playlist and a known service,
     * and only when the service is stopped or paused on another list, so a track already playing
     * is not interrupted; otherwise the flags stay for onServiceConnected. Example: autoPlayTrack
     * 2 while the service plays another list starts nothing, and the request is dropped, since
     * autoPlayTrack is reset to -1 either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio454304));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // scroll the list to the last saved position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        
        // if requested, start playing the requested track
        // (autoPlayTrack) or the first one (autoPlayPending)
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resets the manager's current list to one built without tracks, named and identified like the
     * list onCreate builds and carrying the saved modes, then starts the manager's EXPAND action
     * with the ids of the four track resource arrays, the file name and SAVE_AFTER_EXPANDING. The
     * outcome arrives as PLAYLIST_EXPANDED or ERROR. Using the class name as id is what lets
     * hasSameId match the service list across rebuilds.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("nl.talrimex.apps.Audio454304.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio454304_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio454304/playlist_859924_266178_454304";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.id = getClass().getName();
        Audio454304_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454304_track_files);
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454304_track_titles);
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454304_track_descriptions);
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454304_track_types);
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio454304_playlist.json");
        expandIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // show the progress indicator on the refresh action
        showRefreshProgress();
    }

    /**
     * Starts the manager's LOAD action for the same file, passing the caller's age limit in the
     * MAX_AGE_MILLISECS extra; onCreate passes a day for a fresh start and 0 when a track-info
     * dialog is being restored, and onRestart passes a day. Replies arrive as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("nl.talrimex.apps.Audio454304.PlaylistManager.action.LOAD",
                null, this, Audio454304_PlaylistManager.class);
        loadIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio454304_playlist.json");
        loadIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The shared preference file for the repeat and shuffle modes; unlike getPreferences in
     * savePlaylistState, the name is fixed, so any component opening the same name sees these
     * modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("nl.talrimex.apps.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Only one of the two buttons is visible at a time, as chosen by updatePlayPauseButtons; both
     * are looked up lazily and reused.
     */
    private ImageButton playButton, pauseButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    private SeekBar seekBar;

    private Toast toast = null;

    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy;
     * onServiceDisconnected and onStop leave the reference as it is.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * bindRequested marks a bind in flight, so bindService() does not issue a second one before
     * onServiceConnected sets serviceBound; onStop unbinds when either flag is set and resets
     * both.
     */
    private boolean bindRequested = false;

    private AudioCacheApi.StatusListener cacheObserver;

    private AudioCacheService audioCacheService;
    /**
     * Set when the cache connection reports the service; onStart binds again only while it is
     * false, and onStop unbinds and clears it.
     */
    private boolean cacheBound;

    /* context menu settings */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so it posts onto the main thread's looper;
     * showTrackInfo and the track-info error paths use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, with timeVisible
     * holding the state for the next tick; stopTimeBlink always leaves the view visible. Ticks do
     * nothing before the time view has been looked up.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Binds to AudioService with its START action and player type 0; BIND_AUTO_CREATE creates the
     * service if it is not running. This no-argument overload wraps Context.bindService and is
     * skipped while a bind is connected or pending.
     */
    private void bindService() {
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("nl.talrimex.apps.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, so the service object is read directly
            // through its serviceRef.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            
            // Refreshes the controls first, since onStart ran updatePlaybackUi before the service
            // was known and showed the idle state.
            updatePlaybackUi();
            
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == State.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // synchronize with the loaded playlist
            if (playlist != null && audioService != null) {
                // An empty service takes this screen's list without starting playback; a service
                // already holding a list with the same id is preferred, so the screen adopts that
                // list and the adapter switches to it, keeping current track and state in step
                // with what is playing. A service serving another list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // initialize the service list
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    // use the playlist of the service
                    playlist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    AudioListAdapter adapter =
                        (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play that refreshList could not run because the service was unknown happens
                // here; unlike refreshList, this starts playback whatever the service is doing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            
            updateModeIcons();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Hands newPlaylist to the service while carrying over the track the service is on. When the
     * service holds a list with the same id that differs from the screen's playlist, the old index
     * is kept if that list's item at it is still the service's current item; otherwise the current
     * item is searched in the new list by item, then by uri. Example: the service list's index is
     * -1 but the service plays item X, found at 3 in the new list, so 3 becomes current. A list
     * with another id returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.verify();
                if (!serviceList.isEqualTo((Object) this.playlist)) {
                    if (!serviceList.hasSameId(newPlaylist)) {
                        // something different is loaded in the service; leave that alone
                        return;
                    }
                    int oldTrack = serviceList.getCurrentIndex();
                    int newTrack;
                    if (oldTrack == -1 || !AudioItem.areSame(
                    (serviceList.getItem(oldTrack)), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current == null) {
                            newTrack = -1;
                        } else {
                            newTrack = newPlaylist.indexOf(current);
                            if (newTrack == -1) {
                                newTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                    } else {
                        newTrack = oldTrack;
                    }
                    // An index that was not found, -1, is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(newTrack)) {
                        newPlaylist.setCurrentIndex(newTrack);
                    }
                }
                // Copies the service's state into the list whenever the service had a list at all,
                // so the adapter can show it.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no list yet, it simply receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Points the cache service at the shared cache file, merges this activity's own cache file
     * into it, then starts PlaylistCacheTask to reconcile the playlist's cache entries with files
     * on storage and the current playback. switchFile runs before mergeCache, and the task starts
     * only after both.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(DEFAULT_CACHE_FILE);
            audioCacheService.mergeCache(CACHE_FILE);
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio454304.this;
            playlistCacheTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Both icons follow the saved preferences rather than the playlist's fields; setRepeatMode and
     * setShuffleMode keep the two in step.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stopping happens only once the time view exists, and it always leaves the view visible, even
     * when the last blink tick had hidden it.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates the controls, wires the click listeners and the list, restores state saved across
     * recreation, then obtains the playlist: with the manager idle it either starts a manager load
     * for an expandable list or builds the list from resources at once; with the manager busy it
     * waits for its broadcast and shows the refresh progress if it is expanding. Service binding
     * happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
            
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio454304_activity_title);

        // inflate the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden; the control lookups below then find no views
            // and skip their listeners.
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The recycler is used here without a null check, and later adapter lookups rely on it
        // too.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppName.getResId(this);
        }

        // restore the instance state
        boolean resumed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // resumed marks a recreation in the middle of showing or fetching track info; such a
            // start asks the manager for the saved list with an age limit of 0 instead of a day.
            resumed = showingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resumed = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // "AutoPlayTrack" in the starting intent names a track index to play once the list and
            // the service are ready; -1 means none.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        }
        
        autoPlayPending = false;

        // isLoading is checked first, so a load or expand already running in the manager is not
        // started twice; its result comes in through PlaylistManagerReceiver.
        if (!Audio454304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio454304_track_types,
                    R.array.Audio454304_track_files);
            if (playlistExpandable) {
                // the playlist can be refreshed by expanding it again
                needRefreshAction = true;
                // Example: a fresh start passes DateUtils.DAY_IN_MILLIS, while a recreation during
                // a shown or fetching track-info dialog passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !resumed ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built here from the resource arrays with the
                // saved modes, using the class name as id like expandPlaylist, so hasSameId
                // matches the service list built either way.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio454304/playlist_859924_266178_454304";
                Playlist.PlaylistExpander resourceList = expander.addTracks(this,
                        R.array.Audio454304_track_files,
                        R.array.Audio454304_track_titles,
                        R.array.Audio454304_track_descriptions,
                        R.array.Audio454304_track_types);
                resourceList.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceList.playlistMode = loadShuffleMode();
                resourceList.repeatMode = loadRepeatMode();
                resourceList.id = getClass().getName();
                playlist = resourceList.build();
                
                refreshList();
            }
        } else {
            // During a running load, playlistExpandable and needRefreshAction come from the saved
            // state on recreation and are computed afresh only on a first start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio454304_track_types,
                        R.array.Audio454304_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio454304_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // volume controls should adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setup(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The first call passes -1, which takes the toolbar theme's text color.
        applyControlColor(-1);
    }
    
    /**
     * Derives the control colors and paints the bottom player controls. A color of -1 takes the
     * text color of the theme referenced by toolbar_theme, keeping the previous primary color when
     * that attribute does not resolve; the secondary color starts equal to the primary and, with
     * the theme, becomes its inactive variant. Play, pause, previous, next and the texts use the
     * primary color, the shuffle and repeat indicators the secondary one, until updateRepeatIcon
     * and updateShuffleIcon recolor them by mode.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                int textColor = ThemeUtils.getTextColor(
                        ThemeUtils.wrapContext(this, resId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapContext(this, resId), primaryColor);
        }
        ImageView imgView;
        TextView textView;
        // colors for the player controls at the bottom
        imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    
    /**
     * Called when the options menu is created
     * @param menu the options menu object
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then either forces the share item into the action bar with
        // its icon or removes it. The refresh item is kept only when the list can be re-expanded;
        // its reference is stored, and a progress request made before the menu existed is carried
        // out now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // special refresh item management
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * An option menu item was selected
     * @param item the selected item
     * @return true of false, depending on whether the event was consumed or not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here. Refresh stores the scroll state before re-expanding
        // the list. The shuffle items also pass to the superclass after the mode changes; the
        // repeat items are handled here only with a playlist and go to the superclass otherwise.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share:
                // With a prepared service, the share text is the listening_to string around the
                // service's now-playing text, followed by a space and the track address when that
                // is a web address; otherwise the list's current item is formatted by
                // buildNowPlayingText. An empty result falls back to the listening_to string with
                // the app name. Example: now-playing text "Song" on a web track gives the
                // listening_to text for "Song", a space, then that address.
                String title = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasWebUri()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    title = buildNowPlayingText(currentItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppName.get(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses for the system write-settings screen.
        // On return the stored request continues with the storage permission step once writing
        // settings is allowed; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermissionThen(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * destroying the activity
     */
    @Override
    protected void onDestroy() {
        // A tag or stream-info task still running is cancelled and forgotten, and the pending item
        // and the service reference are dropped with it.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row, player state and current index are saved on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * starting the activity (again)
     */
    @Override
    protected void onStart() {
        // Rebinds the audio service, starts and binds the cache service, and registers the three
        // local receivers, each only when not already done, so a start after onStop restores what
        // onStop released. The cache service is started as well as bound so its work goes on after
        // unbinding. updatePlaybackUi runs before the service connection arrives and shows the
        // idle state until onServiceConnected refreshes it.
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        bindService();
        if (!cacheBound) {
            // Started as well as bound, so that a download goes on when the screen is gone.
            Intent cacheIntent = new Intent("nl.talrimex.apps.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null) {
            // The audio service's five broadcasts all go to AudioServiceReceiver; the filter also
            // requires the default category.
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.broadcast.STATE_CHANGED");
            filter.addAction("nl.talrimex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("nl.talrimex.apps.broadcast.POSITION_CHANGED");
            filter.addAction("nl.talrimex.apps.broadcast.TRACK_CHANGED");
            filter.addAction("nl.talrimex.apps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("nl.talrimex.apps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager's action names carry the Audio454304 prefix also used by expandPlaylist,
            // loadPlaylistIfStale and savePlaylist, so this receiver gets the replies to those
            // requests.
            IntentFilter filter = new IntentFilter("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("nl.talrimex.apps.Audio454304.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * stopping the activity
     */
    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is still saving or expanding it, cancels the
        // cache task, unbinds both services, unregisters the receivers and forgets the title view
        // and the seek bar. With seekBar null, the progressUpdater chain stops at its next tick,
        // and updatePlaybackUi looks the bar up again on the next start.
        super.onStop();
        
        if (playlistExpandable) {
            if (!Audio454304_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }

    /**
     * onRestart will be called after being stopped, 
     * during the process of becoming 'started' again.
     */
    @Override
    protected void onRestart() {
        // When the list is expandable, the manager's last status decides the reload: EXPANDED
        // expands again from resources and SAVED loads the saved file with a one-day age limit;
        // other statuses do nothing here.
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.resume();
            LoadStatus status = Audio454304_PlaylistManager.readStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    /** 
     * On click handler for audio player controls.
     * @param view the view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Click handler for the bottom controls. Play hands this screen's list to the service and
        // starts its play action at the list's current index, or 0 without a list; pause and stop
        // forward the service's actions. Previous and next go through the service while it plays
        // this list; otherwise they only move the current index in the local list and redraw the
        // rows, with an error toast when there is no list.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            int index = playlist != null ? playlist.getCurrentIndex() : 0;
            intent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", index);
            intent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
            startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE as stored in preferences,
            // with a toast naming the new state.
            PlaylistMode mode = loadShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL) {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a
            // stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
            RepeatMode mode = loadRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Updates the seek bar, times, title and buttons from the service state.
     */
    private void updatePlaybackUi() {
        // Looks the seek bar up anew on each call, since onStop clears it. With no service, or
        // another list playing, every control goes to the idle state. Otherwise a prepared track
        // sets the bar range to the duration in milliseconds, shows position and total time, with
        // -1 shown as zero, and starts the one-second progress updates while playing; the title is
        // overwritten only when no title view is cached yet, no title text has been set, or it is
        // no_track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    String totalTime = (duration != -1) ? TimeFormat.format(duration) : "0:00";
                    setTimeTotal(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; a user drag seeks the service only while
                // it plays this list, but the elapsed time follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // update the timer display
                                setTimeCurrent(formatTime(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Builds the two dialogs; the info dialog's OK and cancel both clear showingTrackInfo, so a
     * later recreation does not reopen it. Cancelling the progress dialog while a task is running
     * cancels that task and removes the dialog, so the next request creates a new one and
     * onPrepareDialog starts a new read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            Dialog dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            return dialog;
        case DIALOG_TRACK_INFO_PROGRESS:
            ProgressDialog progressDialog;
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a dialog is shown. For the info dialog it copies the collected fields into
     * the view, hiding a field's heading, divider and text together when the field is empty. For
     * the progress dialog it starts the work: a live stream is queried for stream metadata, other
     * tracks have their tags read from an asset or from their uri, and each path hands its result
     * to a listener of this activity.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled in while the dialog is not meant to be showing or its view has not
            // been created.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView textView;
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading;
            View line;
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    ScrollView scrollView = 
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted so it runs after the dialog's layout pass, when the
                    // description has its height; trackInfoScrollY is 0 after a fresh fetch and
                    // the saved offset after recreation.
                    if (scrollView != null) {
                        // restore the scroll position after the layout pass
                        final ScrollView scroll = scrollView;
                        scrollView.post(new Runnable() { 
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_TRACK_INFO_PROGRESS: {
                AudioItem trackItem = pendingItem;
                // With no pending item the progress dialog is removed through the handler, so the
                // removal runs after the current show call has returned.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new NoTrackInfoRunnable());
                    }
                    break;
                }
                // Metadata is fetched for a live stream unless its uri equals lastErrorHtml; in
                // that case an empty ShoutcastInfo goes straight to showTrackInfo.
                if (trackItem.type.isLiveStream()) {
                    if (!shouldFetchShoutcastInfo(trackItem.uri)) {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    } else {
                        // pendingItem and pendingTask are kept so a cancel, a destroy or a saved
                        // instance state can find the running request.
                        pendingItem = trackItem;
                        Audio454304_ShoutcastInfoListener callback =
                                new Audio454304_ShoutcastInfoListener(this, trackItem);
                        ShoutcastInfoTask remoteTask =
                                new ShoutcastInfoTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                } else {
                    pendingItem = trackItem;
                    LocalTrackInfoCallback localCallback =
                            new LocalTrackInfoCallback(trackItem);
                    if (trackItem.isAsset()) {
                        AssetTagReaderTask assetTask = new AssetTagReaderTask(
                            localCallback, new Audio454304_TrackInfoListener(this, trackItem));
                        pendingTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            // Asset paths are relative to the playlist's folder when it has a
                            // non-empty one. Example: folder "music" and uri "a.mp3" open the
                            // asset "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd =
                                getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the pending request and posts
                            // the error runnable instead of reading tags.
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio454304_ShowTrackInfoError(this));
                            }
                        }
                    } else {
                        TagReaderTask localTask =
                                new TagReaderTask(localCallback, new Audio454304_TrackInfoListener(this, trackItem));
                        pendingTask = localTask;
                        localTask.execute(new String[]{trackItem.uri});
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Both time views are looked up lazily and cached; before the controls exist, calls do
     * nothing.
     */
    private void setTimeTotal(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Fills the info fields from stream metadata. A non-empty song title is appended to the track
     * title after two line breaks, and the description lists online status, current and unique
     * listeners, peak and maximum listeners and bitrate, one per line; null or
     * ShoutcastInfo.empty() leaves only the track title. Artist, album and year are set empty, so
     * onPrepareDialog hides those rows.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String description;
        // ShoutcastInfo.empty() is compared by identity as the 'no metadata' marker.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + eol + getString(R.string.metadata_current_listeners,
                                      info.currentListeners, info.uniqueListeners)
                    + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + eol + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These fields hold the track-info request and the dialog content; onSaveInstanceState and
     * onCreate carry them across recreation under the keys used there. lastErrorHtml is compared
     * with a stream uri by shouldFetchShoutcastInfo to skip the metadata fetch.
     */
    boolean showingTrackInfo;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastErrorHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * All dialog work is posted to the main-thread handler, so the thread of the caller does not
     * matter for it; pendingTask and pendingItem are cleared at once, so a cancel or a saved state
     * no longer sees the finished request.
     */
    void showTrackInfo(final AudioItem item,
        final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    // reset the scroll position
                    trackInfoScrollY = 0;
                    // display a dialog with the requested track info
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Handles the context menu of a track: track info, ringtone and
     * notification/alarm sound, sharing, caching and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Decodes the track index from the item id and the action from the group id set in
        // onCreateItemContextMenu; an item id of -1 and unknown groups go to the superclass.
        // Groups 11 to 19 carry cache and playback actions. Handled groups return true even when a
        // guard, such as having no playlist, made them do nothing.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        // The item is stored before showing the progress dialog because
                        // onPrepareDialog takes the item to fetch from pendingItem.
                        pendingItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Ringtone-style items need both the write-settings permission and storage
                    // permission; without the first, the user goes through requestWriteSettings,
                    // and onActivityResult continues with the storage step.
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThen(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The share text for a row comes from buildNowPlayingText, with the
                            // app name as fallback for an empty text.
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppName.get(this, appNameResId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the track and lets the cache service start playback afterwards through a
            // PendingIntent for AudioService's PLAY action, carrying the track index, playlist id,
            // manager prefix, title and a nested PendingIntent that loads the saved playlist. Each
            // PendingIntent gets its own RequestCode.next() value, so the system does not treat
            // the two as the same PendingIntent. Live streams and items that are not cacheable are
            // skipped.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // the cache service starts playback through this pending intent
                        // once the download has finished
                        int downloadRequestCode = RequestCode.next();
                        Playlist currentList = playlist;
                        String trackTitle = trackItem.title;
                        
                        Intent playIntent = new Intent(
                                "nl.talrimex.apps.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", index);
                        playIntent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454304_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("nl.talrimex.apps.extra.TITLE", trackTitle);
                        }
                        Intent managerIntent = Audio454304_PlaylistManager.createLoadIntent(this, "Audio454304_playlist.json");
                        playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCode.next(), managerIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes by intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("nl.talrimex.apps.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("nl.talrimex.apps.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("nl.talrimex.apps.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri);
                        } else {
                            Intent intent = new Intent("nl.talrimex.apps.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("nl.talrimex.apps.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("nl.talrimex.apps.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // 14 and 15 both start the track, as onItemClick does.
            case 14:
            case 15: // play
                playTrackAt(index);
                break;
            case 16: // pause
                // Pause and stop apply only when the service plays this list and the chosen row is
                // its current track; playWhenReady is cleared before the command is sent.
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // restart from the beginning
                // Restart rewinds the service to 0 when the row is playing now, and resets the
                // stored progress in the cache either way when the cache service is bound; rows
                // are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.hasSameId(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                        } else {
                            Intent intent = new Intent("nl.talrimex.apps.AudioCache.action.DELETE",
                                null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("nl.talrimex.apps.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Formats a track as its title, then album, artist and year in parentheses, then the web
     * address if any, wrapped in the listening_to string. Example: title "Blue", album "Sea", no
     * artist, year "1999" gives "Blue (Sea, 1999)" inside listening_to. Without a title the uri
     * alone is used; a null item or one with neither title nor uri still yields the listening_to
     * text around an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    result = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum
                = (album != null && album.length() > 0);
                boolean hasArtist
                = (artist != null && artist.length() > 0);
                boolean hasYear
                = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            }
        } 
        result = getString(R.string.listening_to,
                result);
        return result;
    }

    /**
     * Marks the current shuffle and repeat modes in the options menu.
     * @param menu the menu that is being prepared
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries matching the saved modes each time the
        // menu opens, so changes made through the bottom buttons show up there too.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                    loadShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int selectId;
                switch (loadRepeatMode()) {
                case ONE_TRACK:
                    selectId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectId = R.id.repeat_mode_all;
                    break;
                default:
                    selectId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(selectId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the action group that ensureStoragePermissionThen passed to
     * requestPermissions: 1 ringtone, 2 notification, 3 alarm. A granted permission sets the
     * stored track; the stored request is cleared afterwards for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Receives the tags read from a local file or asset and shows them. A null or empty tag title
     * falls back to the playlist title; the pending request is cleared and the progress dialog
     * removed before the info dialog is shown.
     */
    private class LocalTrackInfoCallback implements TagReaderTask.Listener {
        private AudioItem item;

        public LocalTrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onTagsRead(String title, String album, String artist, String year) {
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);

            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            // display a dialog with the requested track info
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when onPrepareDialog finds no pending item; it only removes the progress dialog.
     */
    private class NoTrackInfoRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service plays, moving the bar and
     * the elapsed time; the chain ends once playback stops or onStop has cleared seekBar. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null){
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // true only when audioService != null and it plays this playlist
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.hasSameId(audioService.getPlaylist()));
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent, so
     * the manager finds it there.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("nl.talrimex.apps.Audio454304.PlaylistManager.action.SAVE",
                null, this, Audio454304_PlaylistManager.class);
        managerIntent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio454304_playlist.json");
        Audio454304_PlaylistManager.setCurrentPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * Keys match the reads in onCreate. The dialog's scroll offset is read from the live view only
     * while the info dialog is showing; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY(); 
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    private void showRefreshProgress() {
        // without a menu item yet, remember to start the progress
        // indicator once the options menu has been created
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag too keeps a later onCreateOptionsMenu from starting the spinner again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The activity's own cache file, merged into DEFAULT_CACHE_FILE when the cache service
     * connects.
     */
    private static final String CACHE_FILE = "Audio454304_cache.dat";
    private static final String DEFAULT_CACHE_FILE = "audio_cache.dat";

    /**
     * Synchronizes the cache item states with the playlist and the playback state.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio454304 activity;
        /**
         * Runs on a background thread and reads the activity's playlist and both service
         * references directly. With the audio service known it clears cached flags whose files are
         * gone, moves DOWNLOADED entries to cached or NONE, starts queued downloads when allowed,
         * marks a PLAYING or STREAMING entry that is no longer current as STOPPED, and marks the
         * service's current track PLAYING, STREAMING or PAUSED; without it only the file checks
         * run. The result tells whether any entry changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable =
                        CacheConditions.isStorageAvailable();
                boolean downloadAllowed =
                        CacheConditions.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // With another list playing, sameList being false alone marks every PLAYING or
                    // STREAMING entry of this list STOPPED, and the current-track step at the end
                    // of the loop is skipped.
                    AudioItem currentItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        boolean sameTrack = trackItem.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached flag is cleared when storage is unavailable or its file
                                // no longer exists.
                                if (!storageAvailable 
                                || !activity.isCachedFile(uri)) {
                                    // the kept file is gone: remove the flag
                                    activity.audioCacheService.setItemCached(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                // A finished download becomes cached when its file exists and goes
                                // back to NONE otherwise.
                                boolean hasFile = storageAvailable 
                                        && activity.isCachedFile(uri);
                                if (hasFile) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                }
                                result = true;
                            }
                            CacheItem.Status cachedState = cacheItem.state;
                            if (downloadAllowed
                                    && (cachedState == CacheItem.Status.QUEUED)) {
                                // queued for download, but not started yet
                                if (trackItem.isCacheable()
                                        && !trackItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(trackItem.uri);
                                }
                            } else if ((cachedState == CacheItem.Status.PLAYING
                                 || cachedState == CacheItem.Status.STREAMING)
                                 && (!sameList || !sameTrack)) {
                                // no longer the playing track
                                activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                result = true;
                            }
                        }
                        if (sameList && sameTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // state and does not count as a change.
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uri = trackItem.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem =
                                    activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable
                                && activity.isCachedFile(uri)) {
                                    continue;
                                }
                                // the kept file is gone: remove the flag
                                activity.audioCacheService.setItemCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                boolean hasFile = storageAvailable 
                                        && activity.isCachedFile(uri);
                                if (hasFile) {
                                    activity.audioCacheService.setItemCached(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }
        @Override
        protected void onPostExecute(Object resultObject) {
            Boolean result = (Boolean) resultObject;
            // Rows are redrawn on the main thread only when something changed and the task was not
            // cancelled by onStop.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Maps a track uri to its cache path through the bound cache service and checks that the file
     * exists; without the service, or with a null or empty name, it reports false.
     */
    private boolean isCachedFile(String filename) {
        if (audioCacheService == null || filename == null || filename.length() == 0) {
            return false;
        }
        String target = audioCacheService.getPath(filename);
        return new File(target).exists();
    }

    private boolean canWriteSettings() {
        // Only in Android 6.0+ is writing settings a special permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; dismissing the dialog goes
     * to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then runs it at once if storage permission is held, clearing the stored
     * request afterwards. Otherwise it asks for the permission with the action type as request
     * code, so onRequestPermissionsResult can map the reply back; when the system says a rationale
     * should be shown, a dialog explains first and OK starts the request. Example: type 2 for
     * track 5 with the permission already held sets track 5 as notification sound straight away.
     */
    private void ensureStoragePermissionThen(int type, int index) {
        permissionRequestType = type;
        permissionRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
            } else {
                DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio454304.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestType);
                            break;
                        default:
                            permissionRequestType = -1;
                            permissionRequestTrack = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            }
        } else {
            switch (permissionRequestType) {
                case 1:
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAs(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // clear the stored permission request info
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }
    
    /**
     * Shows an explanation; OK opens the system screen that grants writing settings for the
     * package, with request code 50 that onActivityResult handles, while Cancel, any other button
     * or dismissing drops the stored request.
     */
    private void requestWriteSettings(int groupType, int index) {
        permissionRequestType = groupType;
        permissionRequestTrack = index;

        DialogInterface.OnClickListener listener = 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:nl.talrimex.apps"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = 
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Checks external storage, the track and the target type before sending the item, the playlist
     * folder and the RingtoneManager type to SetRingtoneService. Live streams cannot be set, and a
     * ringtone needs telephony; each refusal shows a toast naming the target through getTypeLabel.
     */
    private void setItemAs(int index, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Intent ringIntent =
                        new Intent(this, SetRingtoneService.class);
                    ringIntent.putExtra("nl.talrimex.apps.SetRingtoneService.AUDIO_ITEM", item);
                    ringIntent.putExtra("nl.talrimex.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringIntent.putExtra("nl.talrimex.apps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type besides the ringtone, notification and alarm sound types.
     */
    private String getTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * A device counts as having telephony unless it reports PHONE_TYPE_NONE; a null
     * TelephonyManager also counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Makes the index current in the local list, then takes the track from the adapter; only with
     * a track and a known service does it give the service this list and start the play action at
     * that index. Clearing trackTitleView makes updatePlaybackUi replace the title with the
     * now-playing text. Without a binding, the play intent itself is used to bind, and the UI
     * refresh then comes through onServiceConnected.
     */
    private void playTrackAt(final int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(listIndex) : null;
        if (track != null && audioService != null) {
            // set the list on the service, then ask the service
            // to play the indexed track
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            intent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", listIndex);
            startService(intent);

            trackTitleView = null;
            
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to the service and the local list, updates the icon and stores the mode
     * name under REPEAT_MODE in the shared preferences, where loadRepeatMode and the menus read
     * it; a null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // save the repeat mode for later app runs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Both active modes use the primary color and OFF the dimmed secondary color; ONE_TRACK alone
     * gets the repeat-one icon.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the local list and the service list, shuffling when switching to
     * SHUFFLE. The service list is shuffled separately only when there is no local list or its
     * order differs from the local one after that shuffle, so lists already in the same order are
     * not shuffled again. The mode is stored under PLAYLIST_MODE for loadShuffleMode.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // save the playlist mode for later app (or service) runs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable and takes the primary color; SEQUENTIAL and any other
     * value reset the shuffle icon in the secondary color.
     */
    private void updateShuffleIcon(PlaylistMode mode) {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button is shown only while playing and while the service plays this list; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A stream whose uri equals lastErrorHtml skips the metadata fetch, and a null uri never
     * fetches.
     */
    private boolean shouldFetchShoutcastInfo(String uri) {
        return (uri != null && !uri.equals(lastErrorHtml));
    }

    /**
     * statusText is updated even before the view exists, so later checks against no_track see the
     * intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rewinds the seek bar and the elapsed time to zero, looking the seek bar up again if onStop
     * cleared it.
     */
    private void resetPlaybackProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

}
