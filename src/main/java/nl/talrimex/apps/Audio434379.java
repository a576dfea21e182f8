/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and keeps
 * per-track download state in step through a bound AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the playlist when it is expandable,
 * unbinds and unregisters everything, and drops cached views. The playlist is either built
 * directly from resource arrays in onCreate or loaded or expanded by the
 * Audio434379_PlaylistManager service. That service hands the result back through its static
 * current playlist and a broadcast, which PlaylistManagerReceiver turns into a list update and a
 * service sync. Player broadcasts update the seek bar, time labels, status text and play/pause
 * buttons, while the row context menu runs permission flows for sound types and opens the track
 * info dialogs.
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

/**
 * Acts as the click listener for the player buttons and receives row clicks and row context menu
 * creation from AudioListAdapter; the hooks it overrides from the base activity supply its title,
 * layout, feature check and theme colours.
 */
public class Audio434379
  extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
  /**
   * Managed dialog id for the finished track info view; it is shown only after setTrackInfo or a
   * tag read has filled the trackInfo fields.
   */
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Managed dialog id for the indeterminate progress dialog; preparing it is what starts the tag
   * or stream info task for trackInfoItem.
   */
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;
  private static boolean sEnabled = true;
  /**
   * Consulted by isFeatureEnabled with the key "none".
   */
  private static AndromoActivity.FeatureFlag featureFlag = new AndromoActivity.FeatureFlag();
  private int musicControlsBackgroundColor;
  private String statusText;
  /**
   * Taken from the binder in onServiceConnected and set to null only in onDestroy, so the methods
   * that use it check it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean audioCacheServiceBound;
  /**
   * Taken from the binder on connection; several context menu actions fall back to starting the
   * service with an intent when this is null.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Started on every cache service connection and cancelled in onStop; onPostExecute redraws the
   * rows only if it was not cancelled.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields below hold the content and scroll position of the track info dialog;
   * onSaveInstanceState writes them to the bundle and onCreate reads them back, so the dialog can
   * be rebuilt after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null only while the progress dialog's task is
   * running, and saved as a parcelable so a recreated screen knows a fetch was pending.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Compared with a live stream's URI by shouldFetchShoutcastInfo; a match skips the stream info
   * request and shows empty info instead. Kept across recreation under the key "LastBad7Html".
   */
  volatile String lastErrorHtml;
  /**
   * True when the track arrays need the playlist manager to load or expand them; it enables the
   * refresh menu item, the reload in onRestart and the save in onStop.
   */
  private boolean playlistIsExpandable;
  private boolean autoPlayFirstTrack;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when refresh progress is requested before the refresh menu item exists;
   * onCreateOptionsMenu sees it and shows the progress once the item is there.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; saved and restored
   * with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
   * clear it, and onPrepareDialog fills the view only when it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheApi.StatusListener cacheObserver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means the app name resource has not been looked up yet; onCreate fills it once through
   * AppName.getResId.
   */
  int appNameResId = -1;
  /**
   * Holds the menu sound type (1 ringtone, 2 notification, 3 alarm) while a permission prompt or
   * the system settings screen is open; -1 means nothing is pending.
   */
  private int pendingSoundType = -1;
  /**
   * Row index paired with pendingSoundType; both are reset to -1 together whenever the request
   * ends, is cancelled or is denied.
   */
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlaybackMode playbackMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Start values only; applyControlColor replaces both colours from onCreate and again from
   * applyThemeColors.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  private boolean audioServiceBound = false;
  /**
   * Set just before bindService and cleared only in onStop; while either this or audioServiceBound
   * is true onStart skips a second bind, and onStop unbinds if either is set.
   */
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareEnabled = true;
  private boolean timeVisible = false;
  /**
   * Created with the activity, so posted runnables run on the thread that created it; task
   * callbacks use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Row index from the launching intent's "AutoPlayTrack" extra; it is used once, by the service
   * connection or by updateList, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service; the cast assumes AudioService binds with a
      // LocalBinder.
      Audio434379.this.audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
      Audio434379.this.audioServiceBound = true;
      // The controls are refreshed first so the seek bar and status reflect the service before the
      // playlists are reconciled below.
      Audio434379.this.updatePlayerControls();
      // A service that is paused on this screen's playlist makes the current time label blink
      // straight away.
      if ((Audio434379.this.audioService != null) && (Audio434379.this.isPlayingOurPlaylist()) && (Audio434379.this.audioService.getState() == AudioService.State.Paused))
        Audio434379.this.startTimeBlink();
      // Reconciles playlists: when the service holds a non-empty playlist with the same id, this
      // screen adopts the service's object so both share one current index; when the service holds
      // nothing, it is given this screen's playlist; a non-empty playlist with another id is left
      // playing untouched.
      if ((Audio434379.this.playlist != null) && (Audio434379.this.audioService != null))
      {
        Playlist servicePlaylist = Audio434379.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio434379.this.playlist.hasSameId(servicePlaylist))
          {
            Audio434379.this.playlist = servicePlaylist;
            Audio434379.this.audioService.errorCount = 0;
            Audio434379.this.audioService.setPlayWhenReady(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio434379.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          Audio434379.this.audioService.setPlaylist(Audio434379.this.playlist);
          Audio434379.this.audioService.errorCount = 0;
          Audio434379.this.audioService.setPlayWhenReady(false);
        }
        // An explicit track from the launch intent wins over playing the first track; both
        // requests are cleared so auto-play happens at most once per launch.
        if (Audio434379.this.autoPlayTrack >= 0)
        {
          Audio434379.this.playTrack(Audio434379.this.autoPlayTrack);
          Audio434379.this.autoPlayTrack = -1;
          Audio434379.this.autoPlayFirstTrack = false;
        }
        else if (Audio434379.this.autoPlayFirstTrack)
        {
          Audio434379.this.playTrack(0);
          Audio434379.this.autoPlayFirstTrack = false;
        }
      }
      Audio434379.this.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the bound flag is cleared; the audioService reference stays until onDestroy.
      Audio434379.this.audioServiceBound = false;
    }
  };
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same LocalBinder contract as the player service connection.
      Audio434379.this.audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
      Audio434379.this.audioCacheServiceBound = true;
      // switchFile and mergeCache are called in this order on every connection, and the sync task
      // is started after both so it works on the merged cache state.
      Audio434379.this.audioCacheService.switchFile("audio_cache.dat");
      Audio434379.this.audioCacheService.mergeCache("Audio434379_cache.dat");
      Audio434379.this.cacheSyncTask = new CacheSyncTask();
      Audio434379.this.cacheSyncTask.activity = Audio434379.this;
      Audio434379.this.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio434379.this.audioCacheServiceBound = false;
      // The cache observer is dropped with the binding.
      Audio434379.this.cacheObserver = null;
    }
  };
  // Blinks the current time while playback is paused.
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio434379.this.timeCurrentView != null)
      {
        if (Audio434379.this.timeVisible)
          Audio434379.this.timeCurrentView.setVisibility(View.VISIBLE);
        else
          Audio434379.this.timeCurrentView.setVisibility(View.INVISIBLE);
        Audio434379.this.timeVisible = !Audio434379.this.timeVisible;
      }
    }
  });
  /**
   * Reschedules itself every 1000 ms only while the service reports it is playing, so pausing or
   * stopping ends the loop; updatePlayerControls restarts it.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio434379.this.audioService != null)
      {
        if (Audio434379.this.seekBar != null)
        {
          int position = Audio434379.this.audioService.getCurrentPosition();
          // A position of -1 means the player has none to report; the label then reads 0:00.
          if (position != -1)
          {
            Audio434379.this.seekBar.setProgress(position);
            Audio434379.this.setTimeCurrent(TimeFormat.format(position));
          }
          else
          {
            Audio434379.this.seekBar.setProgress(position);
            Audio434379.this.setTimeCurrent("0:00");
          }
          if (Audio434379.this.audioService.isPlaying())
            Audio434379.this.seekBar.postDelayed(Audio434379.this.seekBarUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds share text as title plus a bracketed detail list, for example title "Song", artist "A",
   * album "B", year "1999" gives "Song (A, B, 1999)"; with only an album it is "Song (B)", with
   * only a year "Song (1999)". A web URI is appended after a space, and an item with no title
   * falls back to its URI alone.
   */
  private String getListeningToText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              details = details + year;
          }
          else
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          title = details + ")";
        }
        // title is non-empty here, so a web URI always gets a separating space: "Song (A) "
        // followed by the URI.
        text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0))
          text = item.uri;
      }
    }
    // Even for a null item or empty text the result is the formatted listening_to string, never an
    // empty string.
    return getString(R.string.listening_to, text);
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing the age limit it
   * should apply; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
   * handled by PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("nl.talrimex.apps.Audio434379.PlaylistManager.action.LOAD", null, this, Audio434379_PlaylistManager.class);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio434379_playlist.json");
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Both buttons share one listener, so callers switch on the button id; the cancel listener
   * covers back or a touch outside, where no button fires.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Fills the track info fields for a stream or an item without tags; artist, album and year are
   * cleared because only tag reading supplies them.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info)
  {
    String shoutcast;
    // ShoutcastInfo.empty() is compared by reference, so showing the empty info takes the plain
    // branch below.
    if ((info != null) && (info != ShoutcastInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      // With a current song the title becomes the item title, a blank line, then the song title,
      // for example "Radio One", empty line, "Some Song".
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Five lines: online or offline status, current and unique listeners, peak, maximum and
      // bitrate, joined with the platform line separator.
      shoutcast = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcast = "";
    }
    this.trackInfoShoutcast = shoutcast;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }

  /**
   * Called when stream info arrives; it clears the task fields first so onSaveInstanceState no
   * longer records a pending fetch, then swaps the progress dialog for the info dialog on the
   * handler's thread.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null)
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismissDialog, so the progress dialog is rebuilt and its
          // onPrepareDialog runs again for the next request.
          Audio434379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          Audio434379.this.setTrackInfo(item, info);
          Audio434379.this.trackInfoScrollY = 0;
          Audio434379.this.showingTrackInfo = true;
          Audio434379.this.showDialog(DIALOG_TRACK_INFO);
        }
      });
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dim indicator colour and SHUFFLE tints it with the
   * control colour; any other mode is drawn dimmed and returns early.
   */
  private void updateShuffleIndicator(Playlist.PlaylistMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.indicatorColor;
          break;
        case SHUFFLE:
          color = this.controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's playlist and to the service's playlist, updates the icon,
   * stores the mode name under PLAYLIST_MODE and shows the optional toast.
   */
  private void setPlaylistMode(Playlist.PlaylistMode mode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.playlistMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    else
      servicePlaylist = null;
    if (servicePlaylist != null)
    {
      servicePlaylist.playlistMode = mode;
      // When the service holds the very same playlist object it already has the new order after
      // the shuffle above, so hasSameOrder is true and it is not shuffled a second time.
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so getPlaylistMode reads the new value straight after this
        // call.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the plain
   * icon, both in the control colour; the SRC_IN filter set after the switch is the one left on
   * the view.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          color = this.controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the mode on the service and on the local playlist, then updates the icon, persists
   * REPEAT_MODE and shows the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(mode);
    if (this.playlist != null)
      this.playlist.repeatMode = mode;
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * The pause button is visible only while playing and the service's playlist is this screen's; in
   * every other case only the play button shows. Buttons are looked up once and kept in fields.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingOurPlaylist();
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean shouldFetchShoutcastInfo(String uri)
  {
    // Null URIs never fetch, and the URI recorded in lastErrorHtml is skipped.
    return (uri != null) && (!uri.equals(this.lastErrorHtml));
  }

  /**
   * True only when the cache service is bound and the copy kept for the track with this URI exists.
   */
  private boolean isCachedFileAvailable(String path)
  {
    return (this.audioCacheService != null) && (path != null) && (path.length() > 0) && (new File(this.audioCacheService.getPath(path)).exists());
  }

  /**
   * Records the request, then makes sure external storage write access is granted. If the system
   * asks for a rationale a confirm dialog comes first; the permission request uses the menu sound
   * type as its request code so onRequestPermissionsResult knows which sound to set. With access
   * already granted the sound is set at once.
   */
  private void requestSound(int soundType, int trackIndex)
  {
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingSoundType still holds the sound type recorded above, so it serves as the
                // request code.
                ActivityCompat.requestPermissions(Audio434379.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio434379.this.pendingSoundType);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                Audio434379.this.pendingSoundType = -1;
                Audio434379.this.pendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio434379.this.pendingSoundType = -1;
            Audio434379.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Returns without setting anything; onRequestPermissionsResult continues the work with
      // pendingTrackIndex.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
      return;
    }
    // Menu types 1, 2 and 3 map to the ringtone, notification and alarm sound types for setSound.
    switch (soundType)
    {
      case 1:
        setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // Cleared after a direct set so a later permission callback cannot reuse this request.
    this.pendingSoundType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the one on
   * screen instead of queueing another.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service without losing its place. When the
   * service's playlist differs from the old one but has the same id, the current index is carried
   * over: kept if the service's item at that index is still its current item, otherwise found in
   * the new list by item and then by URI. A playlist with another id leaves the service untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.verify();
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.hasSameId(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // For example a service at index -1, or whose item at index 4 is no longer the playing
          // item, has its current item searched for in the new list; if it is found at 5, the new
          // list's current index becomes 5.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The player state is copied so saveListState records the service's state with the new
        // playlist.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.errorCount = 0;
    }
  }

  /**
   * Needed when canWriteSettings is false; the positive button opens the system write settings
   * screen for this package, and onActivityResult resumes the request if the permission was
   * granted there.
   */
  private void requestWriteSettings(int soundType, int trackIndex)
  {
    this.pendingSoundType = soundType;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:nl.talrimex.apps"));
            // The result arrives in onActivityResult with request code 50.
            Audio434379.this.startActivityForResult(intent, 50);
            return;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            Audio434379.this.pendingSoundType = -1;
            Audio434379.this.pendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio434379.this.pendingSoundType = -1;
        Audio434379.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * The label is looked up once and kept; onStop does not clear it.
   */
  private void setTimeTotal(String text)
  {
    if (this.timeTotalView == null)
      this.timeTotalView = (TextView)findViewById(R.id.time_total);
    if (this.timeTotalView != null)
      this.timeTotalView.setText(text);
  }

  /**
   * -1 means no explicit colour: the control colour then comes from the text colour of the toolbar
   * theme, if there is one. The indicator colour is an inactive variant of the control colour, and
   * every control in the music bar is tinted with one of the two.
   */
  private void applyControlColor(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
        this.controlColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, toolbarTheme));
    }
    else
    {
      this.controlColor = color;
    }
    this.indicatorColor = this.controlColor;
    int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapContext(this, themeId), this.controlColor);
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null)
      titleView.setTextColor(this.controlColor);
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null)
      currentView.setTextColor(this.controlColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null)
      totalView.setTextColor(this.controlColor);
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and telephony exists for a ringtone; each failure shows its own
   * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the RingtoneManager
   * type.
   */
  private void setSound(int trackIndex, int soundType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(trackIndex))
          item = this.playlist.getItem(trackIndex);
        else
          item = null;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("nl.talrimex.apps.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("nl.talrimex.apps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("nl.talrimex.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  private void setTimeCurrent(String text)
  {
    if (this.timeCurrentView == null)
      this.timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (this.timeCurrentView != null)
      this.timeCurrentView.setText(text);
  }

  /**
   * Makes index current, and when the adapter has a row there and the service is known, gives the
   * service the playlist and starts it with the play action and that index. If the service is not
   * bound it is bound with the same intent, and onServiceConnected refreshes the controls.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.errorCount = 0;
      this.audioService.setPlayWhenReady(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropped so the next setStatusText looks the view up again.
      this.trackTitleView = null;
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerControls();
    }
  }

  /**
   * statusText is kept even when the view is missing; updatePlayerControls checks it to decide
   * whether to overwrite the text.
   */
  private void setStatusText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null)
      this.trackTitleView = (TextView)findViewById(R.id.track_title);
    if (this.trackTitleView != null)
      this.trackTitleView.setText(text);
  }

  /**
   * Accepts the ringtone, notification and alarm sound types only; any other value throws.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Builds a playlist shell from the stored modes, stores it as the manager's current playlist and
   * starts the manager with the track resource arrays and the JSON file name. The manager is asked
   * to save once expanded; the result comes back as PLAYLIST_EXPANDED or ERROR, both of which end
   * the refresh progress.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("nl.talrimex.apps.Audio434379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio434379_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio434379/playlist_859924_266178_434379";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.playlistMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.id = getClass().getName();
    Audio434379_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio434379_track_files);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio434379_track_titles);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio434379_track_descriptions);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio434379_track_types);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio434379_playlist.json");
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use or gives it the current playlist, then scrolls to the row
   * saved by saveListState.
   */
  private void updateList()
  {
    if (this.recyclerView == null)
      return;
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio434379));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }
    // Auto-play starts only when the service is stopped, or paused on a playlist with another id,
    // so a screen opened during playback does not interrupt it. autoPlayTrack is consumed whether
    // or not it played.
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean sameAsService = this.playlist.hasSameId(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without any auto-play request there is nothing more to do.
        if (!this.autoPlayFirstTrack)
          return;
        boolean sameAsService = this.playlist.hasSameId(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService))
          playTrack(0);
      }
      this.autoPlayFirstTrack = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // The modes live in a file named for the audio activity, separate from the activity-private
    // preferences that hold the list position.
    return getSharedPreferences("nl.talrimex.apps.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads REPEAT_MODE with OFF as the default; valueOf throws for an unknown stored name, and the
   * playlist and service fallbacks are used only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.RepeatMode mode;
    if (preferences != null)
      mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.repeatMode;
      if (this.audioService != null)
        return this.audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  private void resetSeekBar()
  {
    if (this.seekBar == null)
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
      this.seekBar.setProgress(0);
    setTimeCurrent("0:00");
  }

  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.PlaylistMode getPlaylistMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    Playlist.PlaylistMode mode;
    if (preferences != null)
      mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (this.playlist != null)
        return this.playlist.playlistMode;
      if (this.audioService != null)
        return this.audioService.getPlaylistMode();
      mode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the first fully visible row (0 when none is fully visible) plus the player state and
   * current index in the activity-private preferences; updateList scrolls back to listIndex.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
        firstVisible = 0;
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void startTimeBlink()
  {
    if (this.timeBlinker != null)
      this.timeBlinker.start();
  }

  private boolean isPlayingOurPlaylist()
  {
    // Playlists are matched by id, not by object, so a reloaded copy of the same playlist still
    // counts as ours.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.hasSameId(this.audioService.getPlaylist()));
  }

  /**
   * Before Android 6.0 there is no runtime write settings permission, so writing is treated as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing telephony manager counts as telephony being present; only PHONE_TYPE_NONE disables
    // ringtones.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Puts a progress bar in the refresh item's action view; if the menu is not built yet the
   * request is remembered and onCreateOptionsMenu replays it.
   */
  private void showRefreshProgress()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, new android.widget.ProgressBar(this));
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.startProgressWhenActionReady = pending;
  }

  private void hideRefreshProgress()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
    this.startProgressWhenActionReady = false;
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Redraws the music bar from the service. For this screen's playlist it enables seeking, shows
   * position and duration once the player is prepared, keeps the seek updater running while
   * playing and installs a seek listener. Otherwise it resets everything to "no track", stops the
   * blink and redraws the rows.
   */
  private void updatePlayerControls()
  {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingOurPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.isPrepared())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The status is replaced only when nothing has been shown yet or it still reads
          // no_track, so an error message set by a broadcast stays on screen.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
            setStatusText(this.audioService.getNowPlayingText());
          int position = this.audioService.getCurrentPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormat.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setTimeCurrent(positionText);
          int duration = this.audioService.getDuration();
          setTimeTotal(duration != -1 ? TimeFormat.format(duration) : "0:00");
          if (this.audioService.isPlaying())
            this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener is set on every refresh; user drags seek the service only while it plays
        // this playlist, but the time label follows the drag either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && (Audio434379.this.audioService != null))
            {
              if (Audio434379.this.isPlayingOurPlaylist())
                Audio434379.this.audioService.seekTo(progress);
              Audio434379.this.setTimeCurrent(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setTimeCurrent("0:00");
      setTimeTotal("0:00");
      setStatusText(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist is handed over through the manager's static current playlist before the save
   * service starts, so the service writes this exact object.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("nl.talrimex.apps.Audio434379.PlaylistManager.action.SAVE", null, this, Audio434379_PlaylistManager.class);
    intent.putExtra("nl.talrimex.apps.PlaylistManager.extra.FILENAME", "Audio434379_playlist.json");
    Audio434379_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void stopTimeBlink()
  {
    // Needs the label to exist; it is left visible so a stopped blink never hides the time.
    if ((this.timeBlinker != null) && (this.timeCurrentView != null))
    {
      this.timeBlinker.stop();
      this.timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A background of -1 keeps the layout's own background; the text colour, including -1, is passed
   * on to applyControlColor.
   */
  @Override
  protected final void applyThemeColors(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      this.musicControlsBackgroundColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.musicControlsBackgroundColor);
    }
    applyControlColor(textColor);
  }

  /**
   * Encodes the action in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
   * the row position in the item id; onContextItemSelected decodes both. Nothing is added for an
   * invalid row.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneEnabled && hasTelephony())
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (this.notificationSoundEnabled)
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (this.alarmSoundEnabled)
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (this.shareTrackEnabled)
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final String[] getActivityClasses()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Audio434379_activity_title);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as a row no longer in the adapter, are ignored.
    if (position < 0)
      return;
    playTrack(position);
  }

  @Override
  protected final boolean isFeatureEnabled()
  {
    return featureFlag.isEnabled(this, "none");
  }

  @Override
  protected final void setContentLayout()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  public final void refreshAds()
  {
    super.refreshAds();
    AdHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Request code 50 is the write settings screen; with the permission granted the pending sound
   * request is replayed through requestSound, which may still ask for storage access.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingSoundType != -1) && (this.pendingTrackIndex != -1))
          requestSound(this.pendingSoundType, this.pendingTrackIndex);
      }
      else
      {
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play restarts the service on this playlist at its current index or 0; pause and stop only send
   * the action. Previous and next go to the service when it is playing this playlist, otherwise
   * they move the local index and redraw the rows.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.errorCount = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
        startService(intent);
      }
      return;
    }
    if (id == R.id.pause)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      return;
    }
    if (id == R.id.prev)
    {
      if (isPlayingOurPlaylist())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (id == R.id.next)
    {
      if (isPlayingOurPlaylist())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
    // OFF, each with a toast.
    if (id == R.id.indicator_shuffle)
    {
      if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      return;
    }
    if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          return;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          return;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          return;
        default:
          return;
      }
    }
  }

  /**
   * The group id selects the action and the item id carries the row index; an item id of -1 and
   * unknown groups go to the base class. Groups 11 to 19 drive downloads, playback, position reset
   * and cached file deletion for a row.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);
    int groupId = item.getGroupId();
    // Track info stores the item and shows the progress dialog; onPrepareDialog then starts the
    // matching reader task.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          this.trackInfoItem = audioItem;
          showDialog(DIALOG_TRACK_INFO_PROGRESS);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Sound groups go through requestSound when system settings may be written, otherwise
      // through the write settings prompt first.
      case 1:
        if (this.ringtoneEnabled)
        {
          if (canWriteSettings())
            requestSound(1, itemId);
          else
            requestWriteSettings(1, itemId);
        }
        return true;
      case 2:
        if (this.notificationSoundEnabled)
        {
          if (canWriteSettings())
            requestSound(2, itemId);
          else
            requestWriteSettings(2, itemId);
        }
        return true;
      case 3:
        if (this.alarmSoundEnabled)
        {
          if (canWriteSettings())
            requestSound(3, itemId);
          else
            requestWriteSettings(3, itemId);
        }
        return true;
      case 4:
        if (this.shareTrackEnabled)
        {
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
              String text = getListeningToText(audioItem);
              // getListeningToText always returns formatted text, so the app name fallback is used
              // only if that text comes out empty.
              String shareText = text.length() == 0 ? getString(R.string.listening_to, AppName.get(this, this.appNameResId)) : text;
              Intent intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
              startActivity(intent);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        return true;
      case 11:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          // Download and play: only cacheable items that are not live streams qualify. A
          // PendingIntent that plays the row in AudioService is built and passed with the
          // download, so playback can start once the file is ready.
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
          {
            int requestCode = RequestCode.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("nl.talrimex.apps.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("nl.talrimex.apps.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
              playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio434379_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty()))
              playIntent.putExtra("nl.talrimex.apps.extra.TITLE", title);
            Intent loadIntent = Audio434379_PlaylistManager.createLoadIntent(this, "Audio434379_playlist.json");
            // A second request code from RequestCode.next keeps this PendingIntent distinct from
            // the autoplay one, since PendingIntents with equal intents and request codes are
            // shared.
            playIntent.putExtra("nl.talrimex.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCode.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // The bound cache service is called directly; otherwise the download is requested by
            // starting the service with the DOWNLOAD action and the same extras.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("nl.talrimex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("nl.talrimex.apps.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("nl.talrimex.apps.extra.AUTOPLAY", true);
              downloadIntent.putExtra("nl.talrimex.apps.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            return true;
          }
        }
        return true;
      case 12:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          // Download only: same checks as above, with AUTOPLAY false and no play intent.
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.download(audioItem.uri);
              return true;
            }
            Intent downloadIntent = new Intent("nl.talrimex.apps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("nl.talrimex.apps.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("nl.talrimex.apps.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      case 13:
        // Cancelling needs the bound cache service; without it the item is ignored.
        if ((this.playlist != null) && (this.audioCacheService != null))
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
            this.audioCacheService.cancelDownload(audioItem.uri);
        }
        return true;
      case 14:
      // Both groups simply play the row.
      case 15:
        playTrack(itemId);
        return true;
      case 16:
        // Pause and stop act only when the row is the current track of the playlist the service is
        // playing.
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.errorCount = 0;
          this.audioService.setPlayWhenReady(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        return true;
      case 17:
        if ((this.audioService != null) && (this.playlist != null) && (this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.errorCount = 0;
          this.audioService.setPlayWhenReady(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        return true;
      // Restart: for the current track the player seeks to 0 and the saved progress is reset; for
      // any other row only the saved progress is reset, which needs the cache service. Rows are
      // redrawn only if something changed.
      case 18:
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean changed = false;
          if ((this.playlist.hasSameId(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.errorCount = 0;
            this.audioService.setPlayWhenReady(false);
            this.audioService.seekTo(0);
            if (this.audioCacheService != null)
              this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
            changed = true;
          }
          else if (this.audioCacheService != null)
          {
            this.audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        return true;
      // Deletes the cached file through the bound service, or by starting the service with the
      // DELETE action.
      case 19:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            if (this.audioCacheService != null)
            {
              this.audioCacheService.deleteCached(audioItem.uri);
              return true;
            }
            Intent deleteIntent = new Intent("nl.talrimex.apps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("nl.talrimex.apps.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the music bar, wires the buttons, sets up the list, restores dialog and progress
   * state, reads the auto-play extra and then obtains the playlist, unless the playlist manager is
   * already loading one.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setActivityTitle(R.string.Audio434379_activity_title);
    // The music bar is a ViewStub; if inflation yields no view the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // No id leaves the inflated view its own id, music_controls, so R.id.music_controls finds it.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Rows have a fixed size, so adapter updates do not re-measure the RecyclerView.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameResId == -1)
      this.appNameResId = AppName.getResId(this);
    boolean trackInfoPending;
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastErrorHtml = bundle.getString("LastBad7Html");
      this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
      // A saved in-progress fetch counts as pending info, which changes the age limit passed to
      // loadPlaylist below.
      if (this.trackInfoItem != null)
        trackInfoPending = true;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null)
        setStatusText(this.statusText);
      this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    this.autoPlayFirstTrack = false;
    // If the manager is already loading, for example after recreation, its broadcast will deliver
    // the playlist; otherwise an expandable playlist is loaded from JSON (one day age limit, or 0
    // while track info is shown or pending) and a plain one is built from the resource arrays and
    // shown at once.
    if (!Audio434379_PlaylistManager.isLoading(this))
    {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio434379_track_types, R.array.Audio434379_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio434379/playlist_859924_266178_434379";
        Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio434379_track_files, R.array.Audio434379_track_titles, R.array.Audio434379_track_descriptions, R.array.Audio434379_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.playlistMode = getPlaylistMode();
        tracks.repeatMode = getRepeatMode();
        tracks.id = getClass().getName();
        this.playlist = tracks.build();
        updateList();
      }
    }
    else
    {
      // On a fresh start during a load the expandable flags are computed here; after recreation
      // they came from the bundle.
      if (bundle == null)
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio434379_track_types, R.array.Audio434379_track_files);
      // A running expansion shows refresh progress again, or queues it until the menu exists.
      if (Audio434379_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // Volume keys control playback volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.setup(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // The display rotation is recorded once at creation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // -1 takes the control colour from the toolbar theme.
    applyControlColor(-1);
  }

  /**
   * The track info dialog is the track info view, its progress dialog the one shown while tags or stream info load.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        // OK and cancel both clear showingTrackInfo, so a recreated screen does not reopen the
        // dialog.
        return new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            Audio434379.this.showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio434379.this.showingTrackInfo = false;
          }
        }).create();
      case DIALOG_TRACK_INFO_PROGRESS:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the running reader task and forgets the item, so
        // its callbacks no longer open the info dialog.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (Audio434379.this.trackInfoTask != null)
            {
              Audio434379.this.trackInfoTask.cancel(true);
              Audio434379.this.trackInfoTask = null;
              Audio434379.this.trackInfoItem = null;
              Audio434379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is pinned to the action bar when sharing is enabled; the refresh item is kept
   * only for expandable playlists, and a queued progress request is applied now that it exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady)
        showRefreshProgress();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  @Override
  protected void onDestroy()
  {
    // The reader task is cancelled and references dropped so no callback opens a dialog on a
    // destroyed screen.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    // Items that leave handled false also reach the base class, including both shuffle items after
    // the mode has been changed here.
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The list position is saved before expanding so updateList can restore it when
        // PLAYLIST_EXPANDED arrives.
        saveListState();
        expandPlaylist();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat items are handled only when a playlist exists; otherwise they fall through to the
        // base class.
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        else
        {
          handled = false;
        }
        break;
      case R.id.share:
      {
        String text = "";
        // With a prepared player the share text is its now-playing text plus the current item's
        // web URI; otherwise it is built from the playlist's current item, and with neither it
        // names the app.
        if ((this.audioService != null) && (this.audioService.isPrepared()))
        {
          String nowPlaying = this.audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = this.audioService.getCurrentItem();
          if ((currentItem != null) && (currentItem.hasWebUri()))
          {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        }
        else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
        {
          text = getListeningToText(this.playlist.getCurrentItem());
        }
        String shareText = text.length() == 0 ? getString(R.string.listening_to, AppName.get(this, this.appNameResId)) : text;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    // Saving on pause keeps the list position even if the process ends before onStop.
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }

  /**
   * For the info dialog, each of the title, artist, album, year, stream and description sections
   * is shown only when its text is non-empty; a missing title shows track_has_no_title. For the
   * progress dialog, the reader task for trackInfoItem is started here, because this runs each
   * time the dialog is shown.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO)
    {
      if (this.showingTrackInfo && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // Restore the scroll position once the dialog has been laid out.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio434379.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        // Live streams fetch stream info unless their URI matches lastErrorHtml; in that case the
        // info dialog opens at once with empty info.
        if (item.type.isLiveStream())
        {
          if (shouldFetchShoutcastInfo(item.uri))
          {
            this.trackInfoItem = item;
            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio434379_ShoutcastInfoListener(this, item));
            this.trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        this.trackInfoItem = item;
        TagReaderTask.Listener tagListener = new TagReaderTask.Listener()
        {
          @Override
          public void onTagsRead(final String title, final String album, final String artist, final String year)
          {
            // Runs when tags have been read; task state is cleared immediately and the dialog swap
            // is posted to the handler's thread.
            Audio434379.this.trackInfoTask = null;
            Audio434379.this.trackInfoItem = null;
            if (Audio434379.this.handler != null)
              Audio434379.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio434379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                  // An empty tag title falls back to the playlist title, for example tags without
                  // TITLE still show "Track 3" from the playlist.
                  Audio434379.this.trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
                  Audio434379.this.trackInfoAlbum = album;
                  Audio434379.this.trackInfoArtist = artist;
                  Audio434379.this.trackInfoYear = year;
                  Audio434379.this.trackInfoShoutcast = "";
                  Audio434379.this.trackInfoDescription = item.description;
                  Audio434379.this.trackInfoScrollY = 0;
                  Audio434379.this.showingTrackInfo = true;
                  Audio434379.this.showDialog(DIALOG_TRACK_INFO);
                }
              });
          }
        };
        // Assets are read through a file descriptor from the app's assets; any other item is read
        // by its URI.
        if (item.isAsset())
        {
          AssetTagReaderTask assetTask = new AssetTagReaderTask(tagListener, new Audio434379_TrackInfoListener(this, item));
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are relative to the playlist folder when one is set.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the item's info is shown without tags.
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null)
              this.handler.post(new Audio434379_ShowItemInfo(this, item));
            return;
          }
        }
        TagReaderTask tagTask = new TagReaderTask(tagListener, new Audio434379_TrackInfoListener(this, item));
        this.trackInfoTask = tagTask;
        tagTask.execute(new String[] { item.uri });
        return;
      }
      // With no item, for example after recreation once the fetch has already finished, the
      // progress dialog is removed instead of being left spinning.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio434379.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored modes; a repeat mode outside ONE_TRACK and
    // ALL_TRACKS checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode mode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes are the menu types from requestSound; type 3 becomes the alarm sound type.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        // Only a grant sets the sound; a denial or empty result just clears the pending request
        // below.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingSoundType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Coming back to an expandable playlist: a status of EXPANDED expands again, SAVED reloads from
   * JSON with a one-day limit, and any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistIsExpandable)
    {
      AdHelper.resume();
      LoadStatus status = Audio434379_PlaylistManager.readStatus(this);
      if (status == LoadStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == LoadStatus.SAVED)
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Recorded for the base class; onPause clears it again.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null)
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    bundle.putString("LastBad7Html", this.lastErrorHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        // The scroll position is read from the live view here because it is not tracked while the
        // user scrolls.
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  /**
   * Binds the player service with its START action unless a bind is already in place, starts and
   * binds the cache service, registers the three receivers once each and refreshes the controls,
   * which show "no track" until the service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlaybackMode(this);
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("nl.talrimex.apps.audio.action.START", null, this, AudioService.class);
      intent.putExtra("nl.talrimex.apps.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.audioCacheServiceBound)
    {
      // Started as well as bound, so that a download goes on when the screen is gone.
      Intent cacheIntent = new Intent("nl.talrimex.apps.AudioCache.action.START", null, this, AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, this.audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      // The player receiver listens for state, now-playing text, position, track change and error
      // broadcasts.
      IntentFilter filter = new IntentFilter("nl.talrimex.apps.broadcast.STATE_CHANGED");
      filter.addAction("nl.talrimex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("nl.talrimex.apps.broadcast.POSITION_CHANGED");
      filter.addAction("nl.talrimex.apps.broadcast.TRACK_CHANGED");
      filter.addAction("nl.talrimex.apps.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("nl.talrimex.apps.SetRingtoneService.RINGTONE_SET");
      filter.addAction("nl.talrimex.apps.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
    }
    if (this.playlistManagerReceiver == null)
    {
      // Playlist manager broadcasts report a load, a missing saved playlist, a save, an expansion
      // or an error.
      IntentFilter filter = new IntentFilter("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
    updatePlayerControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless a save is already running; the rest of onStop
    // releases everything onStart acquired.
    if (this.playlistIsExpandable && !Audio434379_PlaylistManager.isSaving(this))
      savePlaylist();
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Unbinding also covers a bind still in flight, so the connection is never left registered.
    if (this.audioServiceBound || this.audioServiceBinding)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.audioCacheServiceBound)
    {
      unbindService(this.audioCacheServiceConnection);
      this.audioCacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Cached views are dropped so they are looked up again after the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    // Clears queued progress too, so a later menu rebuild shows no spinner.
    hideRefreshProgress();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies playlist manager results. A loaded or expanded playlist takes the stored repeat and
   * shuffle modes, is synced into the service, shown, and given to the service outright when the
   * service is free or already on the same playlist id. A missing saved playlist triggers an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean restoreServicePlaylist = true;
      if ("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // The service keeps its own playlist when it is missing or plays a playlist with a
        // different id.
        if ((Audio434379.this.audioService == null) || ((Audio434379.this.audioService.getPlaylist() != null) && (!Audio434379.this.audioService.getPlaylist().hasSameId(Audio434379.this.playlist))))
          restoreServicePlaylist = false;
        Playlist.RepeatMode repeatMode = Audio434379.this.getRepeatMode();
        Playlist.PlaylistMode playlistMode = Audio434379.this.getPlaylistMode();
        Playlist loadedPlaylist = Audio434379_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio434379.this.playlist = loadedPlaylist;
          Audio434379.this.playlist.repeatMode = repeatMode;
          Audio434379.this.playlist.playlistMode = playlistMode;
          Audio434379.this.syncServicePlaylist(Audio434379.this.playlist);
          Audio434379.this.updateList();
          Audio434379.this.updateModeIndicators();
          // The loaded playlist is saved straight back, storing the modes applied above.
          Audio434379.this.savePlaylist();
          if (restoreServicePlaylist)
          {
            Audio434379.this.audioService.setPlaylist(Audio434379.this.playlist);
            Audio434379.this.audioService.errorCount = 0;
          }
          Audio434379.this.updatePlayerControls();
          if ((Audio434379.this.audioService != null) && (Audio434379.this.isPlayingOurPlaylist()) && (Audio434379.this.audioService.getState() == AudioService.State.Paused))
            Audio434379.this.startTimeBlink();
        }
        return;
      }
      if ("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio434379.this.expandPlaylist();
        return;
      }
      if ("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio434379.this.audioService == null) || ((Audio434379.this.audioService.getPlaylist() != null) && (!Audio434379.this.audioService.getPlaylist().hasSameId(Audio434379.this.playlist))))
          restoreServicePlaylist = false;
        Playlist.RepeatMode repeatMode = Audio434379.this.getRepeatMode();
        Playlist.PlaylistMode playlistMode = Audio434379.this.getPlaylistMode();
        Playlist expandedPlaylist = Audio434379_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio434379.this.playlist = expandedPlaylist;
          Audio434379.this.playlist.repeatMode = repeatMode;
          Audio434379.this.playlist.playlistMode = playlistMode;
          Audio434379.this.syncServicePlaylist(Audio434379.this.playlist);
          Audio434379.this.updateList();
          Audio434379.this.updateModeIndicators();
          if (restoreServicePlaylist)
          {
            Audio434379.this.audioService.setPlaylist(Audio434379.this.playlist);
            Audio434379.this.audioService.errorCount = 0;
          }
        }
        Audio434379.this.hideRefreshProgress();
        return;
      }
      // Of the error statuses, only ERROR_EXPANDING ends the refresh progress; save and load
      // errors and saved notices change nothing here.
      if ((!"nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("nl.talrimex.apps.Audio434379.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String status = intent.getStringExtra("nl.talrimex.apps.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          switch (LoadStatus.valueOf(status))
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              Audio434379.this.hideRefreshProgress();
              return;
            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Applies player broadcasts to the music bar, but only while the service plays this screen's
   * playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio434379.this.isPlayingOurPlaylist())
        return;
      if ("nl.talrimex.apps.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("nl.talrimex.apps.extra.STATE");
        // Preparing shows the new title, the pause button and a zeroed position; Stopped resets
        // the bar and blanks the status unless it reads no_track; Playing redraws everything;
        // Paused shows play and starts the blink. Every state change also redraws the rows.
        switch (AudioService.State.valueOf(state))
        {
          case Preparing:
            if (Audio434379.this.audioService != null)
              Audio434379.this.setStatusText(Audio434379.this.audioService.getNowPlayingText());
            Audio434379.this.updatePlayPauseButtons(true);
            Audio434379.this.stopTimeBlink();
            if (Audio434379.this.seekBar != null)
              Audio434379.this.seekBar.setProgress(0);
            Audio434379.this.setTimeCurrent("0:00");
            break;
          case Stopped:
            Audio434379.this.resetSeekBar();
            Audio434379.this.updatePlayPauseButtons(false);
            Audio434379.this.stopTimeBlink();
            if ((Audio434379.this.statusText != null) && (!Audio434379.this.statusText.equals(Audio434379.this.getString(R.string.no_track))))
              Audio434379.this.setStatusText("");
            break;
          case Playing:
            Audio434379.this.updatePlayerControls();
            Audio434379.this.updatePlayPauseButtons(true);
            Audio434379.this.stopTimeBlink();
            break;
          case Paused:
            Audio434379.this.updatePlayPauseButtons(false);
            Audio434379.this.startTimeBlink();
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = Audio434379.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("nl.talrimex.apps.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio434379.this.seekBar != null)
        {
          int position = intent.getIntExtra("nl.talrimex.apps.extra.SEEK_POSITION", 0);
          Audio434379.this.seekBar.setProgress(position);
          Audio434379.this.setTimeCurrent(TimeFormat.format(position));
        }
        return;
      }
      if ("nl.talrimex.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("nl.talrimex.apps.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track; a non-empty text that arrives after playback stopped is
        // blanked unless the status already reads no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio434379.this.audioService != null) && (Audio434379.this.audioService.getState() == AudioService.State.Stopped) && (Audio434379.this.statusText != null) && (!Audio434379.this.statusText.equals(Audio434379.this.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = Audio434379.this.getString(R.string.no_track);
        }
        Audio434379.this.setStatusText(nowPlaying);
        return;
      }
      // Track changes need no work here; only errors put their message in the status line.
      if ((!"nl.talrimex.apps.broadcast.TRACK_CHANGED".equals(action)) && ("nl.talrimex.apps.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("nl.talrimex.apps.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio434379.this.setStatusText(errorMessage);
      }
    }
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * Must be set before execute; the service connection does so right after creating the task.
     */
    Audio434379 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean storageAvailable = CacheConditions.isStorageAvailable();
        boolean downloadAllowed = CacheConditions.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean isOurPlaylist = this.activity.playlist.hasSameId(this.activity.audioService.getPlaylist());
          // isCurrent is used only together with isOurPlaylist, so the empty item for another
          // playlist only serves as a placeholder.
          AudioItem currentItem = isOurPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = this.activity.playlist.size();
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (!(storageAvailable && this.activity.isCachedFileAvailable(uri)))
                  {
                    this.activity.audioCacheService.setItemCached(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                {
                  if (storageAvailable && this.activity.isCachedFileAvailable(uri))
                    this.activity.audioCacheService.setItemCached(uri, true);
                  else
                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                  changed = true;
                }
                // The state was read before the updates above, so a row just reset to NONE is
                // still judged by its earlier state.
                CacheItem.Status state = cacheItem.state;
                if (downloadAllowed && (state == CacheItem.Status.QUEUED))
                {
                  if ((audioItem.isCacheable()) && (!audioItem.type.isLiveStream()))
                    this.activity.audioCacheService.download(audioItem.uri);
                }
                else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && ((!isOurPlaylist) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setItemState(uri, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused;
              // a stopped player leaves its state alone.
              if (isOurPlaylist && isCurrent)
              {
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.STREAMING);
                  else
                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.PLAYING);
                  changed = true;
                }
                else if (this.activity.audioService.isPaused())
                {
                  this.activity.audioCacheService.setItemState(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int size = this.activity.playlist.size();
          // Without the player only the file checks run, and rows whose file state is already
          // consistent are skipped.
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.activity.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (this.activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && this.activity.isCachedFileAvailable(uri))
                    continue;
                  this.activity.audioCacheService.setItemCached(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.Status.DOWNLOADED)
                    continue;
                  if (storageAvailable && this.activity.isCachedFileAvailable(uri))
                    this.activity.audioCacheService.setItemCached(uri, true);
                  else
                    this.activity.audioCacheService.setItemState(uri, CacheItem.Status.NONE);
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Rows are redrawn on the main thread only for a finished, uncancelled run that changed
     * something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && changed && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
