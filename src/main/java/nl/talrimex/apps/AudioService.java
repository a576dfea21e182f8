/*
 * Plays Playlist tracks one at a time on a single MediaPlayer, which is released and rebuilt for
 * each track. Start commands carry the actions: onPlay works out which playlist and track to play,
 * play prepares the track asynchronously, and onPrepared, onCompletion and onError decide the next
 * step. Every state change goes through setState, which copies it into the playlist, broadcasts it
 * and moves the service into or out of the foreground. The static currentPlaylist links the
 * service to the playlist managers: a PLAY for a playlist the service does not hold sends the
 * manager's load intent and waits for its PLAYLIST_LOADED broadcast.
 */
package nl.talrimex.apps;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists in the background with a MediaPlayer. The screens bind it to read
 * its state and start it with the actions its getters return; it tells them what happens through
 * local broadcasts, and stays in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
  MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Preparing lasts from play until onPrepared; the service starts in Stopped and returns there
   * after the last track, after stop, or when errors run out.
   */
  public enum State { Preparing, Stopped, Playing, Paused }

  private static final String ACTION_PREFIX = "nl.talrimex.apps.audio.action.";
  private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
  private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
  private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
  private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
  private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

  private static final String EXTRA_PREFIX = "nl.talrimex.apps.extra.";
  private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
  /**
   * The key of the playlist id in the manager's PLAYLIST_LOADED broadcast, which the load receiver
   * compares with the id it waits for.
   */
  private static final String MANAGER_EXTRA_PLAYLIST_ID = "nl.talrimex.apps.PlaylistManager.extra.PLAYLIST_ID";

  private static final String BROADCAST_PREFIX = "nl.talrimex.apps.broadcast.";
  private static final String CHANNEL_ID = "audio";
  private static final int NOTIFICATION_ID = 1;

  /**
   * The playlist a playlist manager loaded last; a PLAY for a playlist the service does not hold
   * takes it from here.
   */
  private static volatile Playlist currentPlaylist;

  /** Player errors since a track last played to its end; at one for each track it stops trying. */
  public int errorCount;
  private Playlist playlist;
  private MediaPlayer player;
  private State state = State.Stopped;
  /**
   * True only between onPrepared and the next releasePlayer; position, duration, seeking and
   * resuming do nothing or return -1 while it is false.
   */
  private boolean prepared;
  /**
   * Set when PLAY arrives without tracks to play; the next setPlaylist that brings tracks starts
   * playback and clears it.
   */
  private boolean playWhenReady;
  private String nowPlayingText = "";
  private LocalBroadcastManager broadcastManager;
  private BroadcastReceiver playlistLoadReceiver;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The tracks of this playlist have been read anew: a copy of it kept here is out of date.
   */
  static void onPlaylistExpanded(Playlist playlist) {
    // Only a kept playlist with the same id is dropped, so a different one loaded later stays in
    // place.
    if (playlist != null && playlist.hasSameId(currentPlaylist)) {
      currentPlaylist = null;
    }
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent carries no action and does nothing; START_NOT_STICKY asks the system not to
    // recreate the service after it is killed.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      onPlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
      // Before the first track the current one starts again.
      playlist.previous();
      play(playlist.getCurrentIndex());
    } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
      play(playlist.getCurrentIndex());
    }
    return START_NOT_STICKY;
  }

  /**
   * Resumes a paused track, or plays the one asked for; a playlist the service does not hold is
   * loaded by its manager first.
   */
  private void onPlay(Intent intent) {
    // -1 means no track was named: a paused track then resumes, and otherwise the current track
    // plays, or the first one when the current index is below 0.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // The held playlist is replaced only when the id differs; the playlist the managers loaded
    // last is used if its id matches, and otherwise it is loaded first.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      Playlist loaded = currentPlaylist;
      if (loaded != null && playlistId.equals(loaded.id)) {
        setPlaylist(loaded);
      } else {
        loadAndPlay(intent, playlistId, index);
        return;
      }
    }
    if (playlist == null || playlist.size() == 0) {
      playWhenReady = true;
    } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
      resume();
    } else {
      play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
    }
  }

  private void loadAndPlay(Intent intent, final String playlistId, final int index) {
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    // Without both extras the playlist cannot be loaded, so the request ends with an error
    // broadcast and nothing plays.
    if (loadIntent == null || managerPrefix == null) {
      broadcastError("No playlist " + playlistId);
      return;
    }
    // Only one load is awaited at a time: a newer PLAY for a missing playlist drops the receiver
    // of the earlier one.
    if (playlistLoadReceiver != null) {
      broadcastManager.unregisterReceiver(playlistLoadReceiver);
    }
    playlistLoadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent loaded) {
        Playlist result = currentPlaylist;
        // The playlist itself is read from currentPlaylist, not from the broadcast; a broadcast
        // for another id, or one that arrives while currentPlaylist is null, is ignored and the
        // receiver keeps waiting.
        if (playlistId.equals(loaded.getStringExtra(MANAGER_EXTRA_PLAYLIST_ID)) && result != null) {
          broadcastManager.unregisterReceiver(this);
          playlistLoadReceiver = null;
          setPlaylist(result);
          // A freshly loaded playlist starts with no errors counted against it.
          errorCount = 0;
          play(index >= 0 ? index : 0);
        }
      }
    };
    // The action is built from the manager's prefix; with the prefix
    // "nl.talrimex.apps.PlaylistManager." it is
    // "nl.talrimex.apps.PlaylistManager.broadcast.PLAYLIST_LOADED".
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered before the load intent is sent, so a broadcast that answers at once is not
    // missed.
    broadcastManager.registerReceiver(playlistLoadReceiver, filter);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      broadcastError(e.toString());
    }
  }

  /**
   * Starts the track at this index from the beginning.
   */
  private void play(int index) {
    // The old player is released first, so two tracks never sound together; an index with no track
    // just stops.
    releasePlayer();
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      setState(State.Stopped);
      return;
    }
    // The index is set before the broadcasts, so receivers of TRACK_CHANGED read the new current
    // track.
    playlist.setCurrentIndex(index);
    nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
    broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText));
    // Preparing is announced before the data source is set, so a failure below moves the screens
    // on from Preparing.
    setState(State.Preparing);
    // An asset always plays from the app; a kept copy comes before the network for any other
    // track.
    String copy = keptCopy(item);
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        // The playlist folder is joined to the URI: folder "music" with URI "a.mp3" opens
        // "music/a.mp3", and a null or empty folder opens "a.mp3".
        AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        // setDataSource has finished with the descriptor by now, so it can be closed here.
        descriptor.close();
      } else if (copy != null) {
        player.setDataSource(copy);
      } else {
        player.setDataSource(this, Uri.parse(item.uri));
      }
      // Returns at once; onPrepared starts the sound, and a failure during preparation arrives in
      // onError.
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A failure while setting up counts like a player error, so it adds to errorCount and moves
      // on to the next track.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
    }
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    // Set before start, so the position and duration getters work as soon as the state turns
    // Playing.
    prepared = true;
    mediaPlayer.start();
    setState(State.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // A track that played to its end clears the run of errors, so later failures count from zero
    // again.
    errorCount = 0;
    if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
      play(playlist.getCurrentIndex());
    } else {
      stop();
    }
  }

  /**
   * Reports the error and moves on to the next track, until every track has failed in a row.
   */
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    errorCount++;
    releasePlayer();
    broadcastError("Unable to play " + nowPlayingText + " (" + what + ", " + extra + ")");
    // With 3 tracks that all fail, errors 1 and 2 move on; the third makes errorCount 3, which is
    // not below the size of 3, so playback stops. It also stops when next declines to advance.
    if (playlist != null && errorCount < playlist.size() && playlist.next(Playlist.AdvanceReason.ERROR)) {
      play(playlist.getCurrentIndex());
    } else {
      setState(State.Stopped);
    }
    // Returning true marks the error as handled, so MediaPlayer does not call onCompletion after
    // it.
    return true;
  }

  private void resume() {
    if (player != null && prepared) {
      player.start();
      setState(State.Playing);
    }
  }

  private void pause() {
    // Only a playing track pauses; a PAUSE during Preparing is ignored, and that track still
    // starts once it is prepared.
    if (state == State.Playing) {
      player.pause();
      setState(State.Paused);
      // The position is sent because it no longer moves, so the screens can show where playback
      // halted.
      broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
    }
  }

  private void stop() {
    // Clears any pending start, so a later setPlaylist does not begin playing on its own.
    playWhenReady = false;
    releasePlayer();
    setState(State.Stopped);
  }

  private void releasePlayer() {
    // Cleared before the release, so the getters never touch a released player.
    prepared = false;
    if (player != null) {
      player.release();
      player = null;
    }
  }

  public void seekTo(int position) {
    if (player != null && prepared) {
      player.seekTo(position);
      // Broadcasts the position that was asked for, not one read back from the player.
      broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
    }
  }

  /**
   * Takes the playlist to play from; with a start pending it starts playing at its current track.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playWhenReady && playlist != null && playlist.size() > 0) {
      playWhenReady = false;
      play(Math.max(playlist.getCurrentIndex(), 0));
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public AudioItem getCurrentItem() {
    return playlist != null ? playlist.getCurrentItem() : null;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public State getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == State.Playing;
  }

  public boolean isPaused() {
    return state == State.Paused;
  }

  public boolean isStopped() {
    return state == State.Stopped;
  }

  public boolean isPrepared() {
    return prepared;
  }

  /**
   * True while what plays comes over the network rather than from the app or a file.
   */
  public boolean isStreaming() {
    AudioItem item = getCurrentItem();
    return item != null && item.hasWebUri() && keptCopy(item) == null;
  }

  /**
   * The file of the track's offline copy, or null when the cache keeps none on storage.
   */
  static String keptCopy(AudioItem item) {
    // Reads only the map registered as "audio_cache.dat"; until that map is in AudioCacheService,
    // every web track counts as streamed.
    AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
    String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
    // A track marked as cached whose file is gone gets null, so play falls back to the network.
    return path != null && new File(path).exists() ? path : null;
  }

  public int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  public Playlist.RepeatMode getRepeatMode() {
    if (playlist != null) {
      return playlist.repeatMode;
    }
    // Without a playlist, the modes come from the screen's saved preferences and default to OFF
    // and SEQUENTIAL.
    return Playlist.RepeatMode.valueOf(getSharedPreferences("nl.talrimex.apps.AudioActivity", 0)
      .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    // Without a playlist the mode is not stored anywhere.
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.PlaylistMode getPlaylistMode() {
    if (playlist != null) {
      return playlist.playlistMode;
    }
    return Playlist.PlaylistMode.valueOf(getSharedPreferences("nl.talrimex.apps.AudioActivity", 0)
      .getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      // Copied into the playlist so AudioListAdapter can draw the current row's icon from it.
      playlist.playerState = newState;
    }
    broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name())
      .putExtra(EXTRA_PLAYER_TYPE, 0));
    if (newState == State.Playing) {
      // Each change to Playing posts the notification again, so it shows the current
      // nowPlayingText.
      startForeground(NOTIFICATION_ID, buildNotification());
    } else if (newState == State.Paused) {
      // Paused keeps the notification but leaves the foreground; Stopped also removes the
      // notification.
      stopForeground(false);
    } else if (newState == State.Stopped) {
      stopForeground(true);
    }
  }

  /**
   * Shows what plays; a tap reopens the screen whose playlist it is.
   */
  private android.app.Notification buildNotification() {
    // Creating a channel that already exists with this id updates it instead of adding another.
    if (Build.VERSION.SDK_INT >= 26) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
        new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    }
    // The playlist id serves as the screen's class name; SINGLE_TOP reuses that screen when it is
    // already on top instead of stacking a new one.
    Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(nowPlayingText)
      .setOngoing(true)
      .setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
      .build();
  }

  private void broadcastError(String message) {
    broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
  }

  private void broadcast(Intent intent) {
    broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
  }

  @Override
  public void onDestroy() {
    // A load still being awaited is unregistered, so its receiver does not outlive the service.
    if (playlistLoadReceiver != null) {
      broadcastManager.unregisterReceiver(playlistLoadReceiver);
    }
    releasePlayer();
    super.onDestroy();
  }
}
