/*
 * Drives the audio service's playback under Robolectric's `ShadowMediaPlayer`, where every source
 * reports a 2000 ms duration and a 10 ms preparation delay. setUp creates the service through a
 * START bind, takes the instance from the returned `LocalBinder`, and hands it a three-track
 * playlist built from the Audio454304 resource arrays. `send` calls `onStartCommand` directly and
 * then idles the main looper for 100 ms, long enough for preparation to finish. A receiver records
 * each playback broadcast as a short string in `events`, so tests can compare the exact order of
 * track, text and state changes.
 */
package nl.talrimex.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Prefix of the playback broadcast actions. The receiver strips it to get names such as
   * STATE_CHANGED.
   */
  private static final String BROADCAST = "nl.talrimex.apps.broadcast.";
  private static final String EXTRA = "nl.talrimex.apps.extra.";

  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Each entry is a broadcast name, followed by a space and its STATE or NOW_PLAYING_TEXT extra
   * when one is present.
   */
  private final List<String> events = new ArrayList<>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void startService() {
    SystemServices.freshBroadcasts();
    // Robolectric's player plays nothing by itself: each track lasts two seconds.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 10));
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
      filter.addAction(BROADCAST + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // STATE is preferred over NOW_PLAYING_TEXT. For example, a state broadcast gives
        // "STATE_CHANGED Playing", while TRACK_CHANGED with neither extra stays just
        // "TRACK_CHANGED".
        String name = intent.getAction().substring(BROADCAST.length());
        String value = intent.hasExtra(EXTRA + "STATE") ? intent.getStringExtra(EXTRA + "STATE")
          : intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
        events.add(value == null ? name : name + " " + value);
      }
    }, filter);

    // As a screen does: bind, hand over the playlist, then start the PLAY action.
    Intent bind = new Intent("nl.talrimex.apps.audio.action.START", null, context, AudioService.class);
    // `onBind` must be called on the instance built with the bind intent. Its binder's
    // `serviceRef` then yields the service the tests drive.
    AudioService created = Robolectric.buildService(AudioService.class, bind).create().get();
    service = (AudioService) ((LocalBinder<?>) created.onBind(bind)).serviceRef.get();
    // The four arrays are read in parallel: files, titles, descriptions and track types.
    playlist = new Playlist.PlaylistExpander(context).addTracks(context, R.array.Audio454304_track_files,
      R.array.Audio454304_track_titles, R.array.Audio454304_track_descriptions, R.array.Audio454304_track_types).build();
    playlist.id = "nl.talrimex.apps.Audio454304";
    playlist.folder = "Audio454304";
    service.setPlaylist(playlist);
    service.setPlayWhenReady(false);
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent("nl.talrimex.apps.audio.action." + action, null, context, AudioService.class);
    // A negative index means the intent carries no TRACK_INDEX extra, as for PAUSE, NEXT and STOP.
    if (trackIndex >= 0) {
      intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
    }
    service.onStartCommand(intent, 0, 1);
    // 100 ms of looper time covers the 10 ms preparation delay, so a PLAY has reached Playing by
    // the time `send` returns.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  @Test
  public void playPauseResumeAndStop() {
    send("PLAY", 0);
    // One PLAY from stopped gives exactly this order: the track changes, the text changes, then
    // the state moves through Preparing to Playing.
    assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED Bell, STATE_CHANGED Preparing, STATE_CHANGED Playing]", events.toString());
    assertEquals("Bell", service.getNowPlayingText());
    assertEquals(2000, service.getDuration());
    assertFalse(shadowOf(service).isForegroundStopped());
    assertEquals("Bell", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));

    send("PAUSE", -1);
    assertEquals(AudioService.State.Paused, service.getState());
    send("PLAY", 0);
    assertEquals(AudioService.State.Playing, service.getState());
    // Only one Preparing and one TRACK event in total, so resuming after PAUSE neither prepared
    // again nor changed track.
    assertEquals(2, events.stream().filter(e -> e.equals("STATE_CHANGED Preparing") || e.startsWith("TRACK")).count());
    send("STOP", -1);
    assertTrue(service.isStopped());
    // Once stopped, the position reads -1.
    assertEquals(-1, service.getCurrentPosition());
  }

  @Test
  public void nextAndPreviousMoveThroughThePlaylist() {
    send("PLAY", 0);
    send("NEXT", -1);
    send("NEXT", -1);
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals("Live radio", service.getNowPlayingText());
    send("NEXT", -1);
    // With three tracks and no repeat set, NEXT at index 2 stays there.
    assertEquals(2, playlist.getCurrentIndex());
    send("PREVIOUS", -1);
    assertEquals(1, playlist.getCurrentIndex());
    send("PREVIOUS", -1);
    send("PREVIOUS", -1);
    // Three PREVIOUS from index 2 go to 1, then 0, then stay at 0.
    assertEquals(0, playlist.getCurrentIndex());
    // Preparing is accepted as well, since the last move may still be preparing.
    assertTrue(service.isPlaying() || service.getState() == AudioService.State.Preparing);
  }

  @Test
  public void completionFollowsTheRepeatMode() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send("PLAY", 1);
    // 2100 ms is just past the 2000 ms track length, so completion fires once. ONE_TRACK keeps
    // index 1.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(1, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    send("PLAY", 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    // ALL_TRACKS wraps from the last track, index 2, to index 0.
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    send("PLAY", 2);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals(2, playlist.getCurrentIndex());
    // With repeat OFF, completing the last track stops playback and leaves the index at 2.
    assertTrue(service.isStopped());
  }

  @Test
  public void playerErrorIsReportedAndSkipped() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
      // Only the source at remote.wav fails, 50 ms in. With PLAY at index 1, the service reports
      // one ERROR and goes on playing index 2.
      if (source.equals(DataSource.toDataSource("http://localhost:8765/remote.wav"))) {
        info.scheduleErrorAtOffset(50, 1, -1004);
      }
      return info;
    });
    send("PLAY", 1);
    assertTrue(events.toString(), events.contains("ERROR"));
    assertEquals(1, events.stream().filter(e -> e.equals("ERROR")).count());
    assertEquals(2, playlist.getCurrentIndex());
    assertEquals(AudioService.State.Playing, service.getState());
    assertEquals(1, service.errorCount);

    // When every track fails in a row the service gives up.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 10);
      info.scheduleErrorAtOffset(50, 1, -1004);
      return info;
    });
    // ALL_TRACKS is set on the playlist field itself, so the playlist would keep wrapping. Only
    // the service giving up can stop it.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    send("PLAY", 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(service.isStopped());
    // It stops with `errorCount` at 3, the number of tracks in this playlist.
    assertEquals(3, service.errorCount);
  }

  @Test
  public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws Exception {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    expander.id = "nl.talrimex.apps.Audio434379";
    expander.name = "Audio434379/playlist";
    Playlist saved = expander.addTracks(context, R.array.Audio434379_track_files, R.array.Audio434379_track_titles,
      R.array.Audio434379_track_descriptions, R.array.Audio434379_track_types).build();
    // Saves a different playlist to the file the LOAD below reads. The service still holds the
    // Audio454304 one.
    new Playlist.PlaylistLoader(saved).save(context, "Audio434379_playlist.json");

    Intent play = new Intent("nl.talrimex.apps.audio.action.PLAY", null, context, AudioService.class);
    play.putExtra(EXTRA + "TRACK_INDEX", 0);
    // The playlist id differs from the one the service holds. The manager prefix and a pending
    // LOAD intent tell the service where to get it.
    play.putExtra(EXTRA + "PLAYLIST_ID", "nl.talrimex.apps.Audio434379");
    play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio434379_PlaylistManager.getActionPrefix());
    play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(context, 1,
      Audio434379_PlaylistManager.createLoadIntent(context, "Audio434379_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE));
    // No looper idle follows here. The LOAD only takes effect once the manager has handled it
    // below.
    service.onStartCommand(play, 0, 1);

    // The system's part: the pending LOAD reaches the manager.
    Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    Robolectric.buildService(Audio434379_PlaylistManager.class).create().get().onHandleIntent(load);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertEquals("nl.talrimex.apps.Audio434379", service.getPlaylist().id);
    // The service's playlist is the same object as the one `AudioService` exposes statically.
    assertSame(service.getPlaylist(), AudioService.getCurrentPlaylist());
    // Track 0 of the loaded playlist plays, so the text is its first title.
    assertEquals("Chime", service.getNowPlayingText());
    assertTrue(service.isPlaying());
  }
}
